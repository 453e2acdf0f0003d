/*
 * Runs a StandInServer with the bank plugin in a given directory and feeds it console lines,
 * collecting all server and console output in one in-memory buffer. run returns only the text its
 * own lines added, so tests can compare exact output. The static helpers read, write and seed
 * files before a server starts, and close stops the server.
 */
package com.fenrorel.bank;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import standin.StandInConsole;
import standin.StandInServer;

/** The stand-in server with DratariaBank, driven by console lines as a user types them. */
final class StandInRun implements AutoCloseable {
    private final Path directory;
    /**
     * The server and the console share this buffer through one auto-flushing UTF-8 PrintStream, so
     * their output interleaves in the order it was written.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final StandInServer server;
    private final StandInConsole console;

    StandInRun(Path directory) {
        this.directory = directory;
        PrintStream out = new PrintStream(printed, true, StandardCharsets.UTF_8);
        this.server = new StandInServer(directory, out);
        this.console = new StandInConsole(server, out);
        // The server starts inside the constructor, so the start-up log is already in the buffer
        // when a test first calls printed or run.
        server.start();
    }

    /** What these console lines printed. */
    String run(String... lines) {
        // Records the buffer length before the lines run and returns only what came after it.
        int start = printed().length();
        for (String line : lines) {
            console.execute(line);
        }
        return printed().substring(start);
    }

    /** Everything printed since the start, the start's log included. */
    String printed() {
        return printed.toString(StandardCharsets.UTF_8);
    }

    boolean bankEnabled() {
        return server.isPluginEnabled("DratariaBank");
    }

    String file(String name) {
        return read(directory.resolve("plugins/DratariaBank").resolve(name));
    }

    @Override
    public void close() {
        server.stop();
    }

    static UUID uuid(String name) {
        // Builds the name-based UUID of "OfflinePlayer:" plus the name. The tests rely on this
        // being the id the server gives that player, so seeded YAML and commands refer to the same
        // account.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static void write(Path file, String text) {
        try {
            // Creates missing parent folders so a config file can be written before the plugin
            // makes its folder. I/O failures are rethrown unchecked.
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Leaves what a crash leaves: each player's deposit of 10 from a wallet of 100 journaled in {@code state},
     * with the wallet now at the given balance and the bank still at 0.
     */
    static void seedCrash(Path directory, String state, String... playersAndWallets) {
        StringBuilder wallets = new StringBuilder();
        StringBuilder journals = new StringBuilder("schema-version: 2\njournals:\n");
        // The arguments come in name and wallet pairs, and an odd count makes the index + 1 lookup
        // throw. Each journal key is derived from the player's id, so every player gets one fixed
        // transaction id.
        for (int index = 0; index < playersAndWallets.length; index += 2) {
            UUID player = uuid(playersAndWallets[index]);
            wallets.append(player).append(": ").append(playersAndWallets[index + 1]).append('\n');
            journals.append("  ").append(UUID.nameUUIDFromBytes(player.toString().getBytes(StandardCharsets.UTF_8)))
                    .append(":\n    player: ").append(player)
                    .append("\n    player-name: ").append(playersAndWallets[index])
                    .append("\n    direction: DEPOSIT\n    amount: '10.00'\n    bank-before: '0.00'\n    bank-after: '10.00'")
                    .append("\n    wallet-before: '100.00'\n    wallet-after-expected: '90.00'\n    state: ").append(state)
                    .append("\n    created-at: ").append(index + 1).append("\n    updated-at: ").append(index + 1).append('\n');
        }
        // wallets.yml sits at the server directory root, apart from the plugin's bank-data.yml.
        write(directory.resolve("wallets.yml"), wallets.toString());
        write(directory.resolve("plugins/DratariaBank/bank-data.yml"), journals.toString());
    }
}
