/* Stand-in for Paper's PluginDescriptionFile: what a plug-in's plugin.yml says of it. */
package org.bukkit.plugin;

import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final Map<String, String> commandPermissions = new LinkedHashMap<>();

    public PluginDescriptionFile(Reader reader) {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(reader);
        // A missing name, version or main becomes null here, while Bukkit's constructor throws
        // InvalidDescriptionException for each of them.
        name = yaml.getString("name", null);
        version = yaml.getString("version", null);
        main = yaml.getString("main", null);
        ConfigurationSection commands = yaml.getConfigurationSection("commands");
        if (commands != null) {
            for (String command : commands.getKeys(false)) {
                commandPermissions.put(command, commands.getString(command + ".permission", null));
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /** Each declared command and the permission it asks for (null for none). */
    public Map<String, String> getCommandPermissions() {
        return commandPermissions;
    }
}
