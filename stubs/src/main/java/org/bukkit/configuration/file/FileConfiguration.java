/* Stand-in for Paper's FileConfiguration: a root configuration section that a file backs. */
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
}
