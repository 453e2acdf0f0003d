// Stand-in for Paper's org.bukkit.command.PluginCommand: a plugin.yml command with its executor and completer.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    // Public here so that the stand-in server, in another package, can create the plugin.yml commands.
    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        return executor != null && executor.onCommand(sender, this, commandLabel, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> completions = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        return completions == null ? List.of() : completions;
    }
}
