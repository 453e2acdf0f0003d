/*
 * Builds chat components from a fixed set of message keys, each with a built-in MiniMessage
 * default. load reads a YAML file once and overrides only those default keys that have a non-blank
 * string, while defaults skips the file entirely. The resulting instance is immutable, and
 * component prepends the shared prefix to the chosen text before parsing the two together.
 */
package com.fenrorel.bank.message;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.configuration.file.YamlConfiguration;

/** Loads and renders operator-editable bank messages; blank or missing values fall back to the defaults. */
public final class BankMessages {

    /**
     * The thirteen known keys: only these can be overridden or rendered, so a new message needs an
     * entry here first.
     */
    private static final Map<String, String> DEFAULTS = Map.ofEntries(
        Map.entry("no-permission", "<red>You do not have permission to use that bank feature.</red>"),
        Map.entry("no-admin-permission", "<red>You do not have permission to use that bank admin feature.</red>"),
        Map.entry("player-only", "<red>This command can only be used by a player.</red>"),
        Map.entry("bank-unavailable", "<red>Banking is temporarily unavailable. Please contact staff.</red>"),
        Map.entry("invalid-amount", "<red>Enter a valid amount or use all.</red>"),
        Map.entry("prompt-open", "<yellow>You already have a bank amount prompt open. Type cancel first.</yellow>"),
        Map.entry("prompt-deposit", "<gold>Type the amount to deposit, all, or cancel.</gold>"),
        Map.entry("prompt-withdraw", "<gold>Type the amount to withdraw, all, or cancel.</gold>"),
        Map.entry("prompt-cancelled", "<yellow>Bank amount entry cancelled.</yellow>"),
        Map.entry("prompt-invalid", "<red>Enter a valid amount, all, or cancel.</red>"),
        Map.entry("recovery-selector", "<red>Use the recovery number shown by /bankadmin recovery list.</red>"),
        Map.entry("admin-usage", "<yellow>Bank admin: balance, history, set, add, remove, recovery, status</yellow>"),
        Map.entry("recovery-usage", "<yellow>Usage: /bankadmin recovery <list|inspect|review> [number]</yellow>")
    );

    private final String prefix;
    private final Map<String, String> values;
    private final MiniMessage miniMessage;

    private BankMessages(String prefix, Map<String, String> values) {
        // A null prefix becomes empty text, so component never prints the word null in front of a
        // message.
        this.prefix = prefix == null ? "" : prefix;
        this.values = Map.copyOf(values);
        this.miniMessage = MiniMessage.miniMessage();
    }

    public static BankMessages load(File file) {
        Objects.requireNonNull(file, "file");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        Map<String, String> values = new LinkedHashMap<>(DEFAULTS);
        // Keys in the file that are not defaults are ignored, and a blank or whitespace-only value
        // keeps the default instead of showing an empty line.
        for (String key : DEFAULTS.keySet()) {
            String configured = yaml.getString(key);
            if (configured != null && !configured.isBlank()) values.put(key, configured);
        }
        // Unlike the messages, a prefix present in the file is used even when blank, which removes
        // the prefix; only an absent key gives the default.
        return new BankMessages(yaml.getString("prefix", "<gold>Northwind Bank</gold> <dark_gray>»</dark_gray> "), values);
    }

    public static BankMessages defaults() {
        return new BankMessages("<gold>Northwind Bank</gold> <dark_gray>»</dark_gray> ", DEFAULTS);
    }

    /**
     * Throws IllegalArgumentException for keys outside the defaults. The prefix and message are
     * parsed as one string, so a tag left open in the prefix also styles the message.
     */
    public Component component(String key) {
        String value = values.get(key);
        if (value == null) throw new IllegalArgumentException("Unknown bank message key: " + key);
        return miniMessage.deserialize(prefix + value);
    }
}
