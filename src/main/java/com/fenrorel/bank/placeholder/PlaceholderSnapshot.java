/*
 * Holds placeholder values in one immutable State that is swapped whole through a volatile field,
 * so a lookup on any thread sees a matching global and per-player pair.
 */
package com.fenrorel.bank.placeholder;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Publishes immutable placeholder data so callers never read mutable state directly. */
public final class PlaceholderSnapshot {

    private record State(Map<String, String> global, Map<UUID, Map<String, String>> players) {}

    private final Set<String> keys;
    private volatile State current = new State(Map.of(), Map.of());

    public PlaceholderSnapshot(Set<String> keys) {
        this.keys = Set.copyOf(keys);
    }

    public void replace(Map<String, String> global, Map<UUID, Map<String, String>> players) {
        Map<UUID, Map<String, String>> frozen = new HashMap<>();
        for (Map.Entry<UUID, Map<String, String>> entry : players.entrySet()) {
            frozen.put(entry.getKey(), Map.copyOf(entry.getValue()));
        }
        // Map.copyOf rejects null keys and values, so a null anywhere makes replace throw and
        // leaves the old state in place.
        this.current = new State(Map.copyOf(global), Map.copyOf(frozen));
    }

    public String lookup(UUID playerId, String identifier) {
        if (identifier == null) return null;
        // Keys are matched in lower case, so an upper-case entry in keys can never be found, and
        // unknown keys give null. For example, Balance finds balance, taking the player's value
        // first, then the global one, then an empty string.
        String key = identifier.toLowerCase(Locale.ROOT);
        if (!keys.contains(key)) return null;
        State state = current;
        if (playerId != null) {
            String value = state.players().getOrDefault(playerId, Map.of()).get(key);
            if (value != null) return value;
        }
        return state.global().getOrDefault(key, "");
    }

    public void clear() {
        this.current = new State(Map.of(), Map.of());
    }
}
