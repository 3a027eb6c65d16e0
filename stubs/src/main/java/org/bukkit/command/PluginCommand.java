/*
 * Stand-in for Paper's PluginCommand: a command declared in a plug-in's plugin.yml, with the
 * permission it asks for and the executor and tab completer the plug-in sets on it.
 */
package org.bukkit.command;

import java.util.List;

public class PluginCommand extends Command {

    private final String permission;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String permission) {
        super(name);
        this.permission = permission;
    }

    public String getPermission() {
        return permission;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        return completer == null ? List.of() : completer.onTabComplete(sender, this, label, args);
    }
}
