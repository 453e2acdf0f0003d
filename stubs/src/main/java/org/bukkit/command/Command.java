// Stand-in for Paper's org.bukkit.command.Command.
package org.bukkit.command;

public abstract class Command {
    /**
     * The name is dropped here; Bukkit's Command keeps it for getName.
     */
    protected Command(String name) {
    }
}
