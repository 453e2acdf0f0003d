// Stand-in for Paper's org.bukkit.event.Event; the stand-in server hands events to listeners by reflection.
package org.bukkit.event;

/**
 * Bukkit's Event has getHandlers and an async flag; this stub has neither.
 */
public abstract class Event {
}
