/*
 * Keeps at most one pending amount prompt per player, each with a scheduled timeout task, in a
 * concurrent map shared by the main and chat threads. open stores the prompt and its timeout.
 * onChat hides the answer from chat and hands it to answer on the main thread. answer accepts
 * cancel, all or a positive decimal, then removes the prompt and runs a command line such as "bank
 * deposit 25". Whichever of the timeout and an answer removes the prompt first is the one that
 * acts.
 */
package com.fenrorel.bank.gui;

import com.fenrorel.bank.message.BankMessages;
import com.fenrorel.bank.transfer.TransferDirection;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/** Asks a player in chat for the amount of a bank transfer, then runs the matching bank command. */
public final class BankPromptManager implements Listener {

    private final JavaPlugin plugin;
    private final long timeoutTicks;
    private final BiConsumer<Player, String> commandRunner;
    private final BankMessages messages;
    private final Map<UUID, Prompt> prompts = new ConcurrentHashMap<>();

    public BankPromptManager(JavaPlugin plugin,
                             long timeoutTicks,
                             BiConsumer<Player, String> commandRunner,
                             BankMessages messages) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.timeoutTicks = timeoutTicks;
        this.commandRunner = Objects.requireNonNull(commandRunner, "commandRunner");
        this.messages = Objects.requireNonNull(messages, "messages");
    }

    public void open(Player player, TransferDirection direction) {
        UUID playerId = player.getUniqueId();
        // A second open while one prompt is pending is refused, and the first prompt keeps its
        // timeout.
        if (prompts.containsKey(playerId)) {
            player.sendMessage(messages.component("prompt-open"));
            return;
        }
        // The timeout sends its message only if it removes the prompt itself. If an answer removed
        // it first, remove returns null and nothing is sent.
        BukkitTask timeout = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (prompts.remove(playerId) != null) {
                player.sendMessage(messages.component("prompt-cancelled"));
            }
        }, timeoutTicks);
        // timeoutTicks counts server ticks: 600 ticks is 30 seconds at 20 ticks a second.
        prompts.put(playerId, new Prompt(direction, timeout));
        player.sendMessage(messages.component(
                direction == TransferDirection.DEPOSIT ? "prompt-deposit" : "prompt-withdraw"));
    }

    // Chat arrives off the main thread: the answer is handled on the next server tick.
    @EventHandler
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        if (!prompts.containsKey(player.getUniqueId())) {
            return;
        }
        event.setCancelled(true);
        // Formatting is dropped and spaces trimmed, so " 25 " arrives as "25".
        String answer = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
        // answer looks the prompt up again, since it may time out or be closed before the next
        // tick runs.
        plugin.getServer().getScheduler().runTask(plugin, () -> answer(player, answer));
    }

    /**
     * Cancels every pending timeout so that none fires later; players are sent no message.
     */
    public void shutdown() {
        prompts.values().forEach(prompt -> prompt.timeout().cancel());
        prompts.clear();
    }

    private void answer(Player player, String answer) {
        Prompt prompt = prompts.get(player.getUniqueId());
        if (prompt == null) {
            return;
        }
        if (answer.equalsIgnoreCase("cancel")) {
            close(player);
            player.sendMessage(messages.component("prompt-cancelled"));
            return;
        }
        // An invalid answer leaves the prompt and its timeout in place, so the player can try
        // again. "all" passes through as typed, in any case.
        if (!answer.equalsIgnoreCase("all") && !isPositiveAmount(answer)) {
            player.sendMessage(messages.component("prompt-invalid"));
            return;
        }
        // The prompt is removed before the command runs, so an exception from the runner cannot
        // leave it pending.
        close(player);
        commandRunner.accept(player,
                "bank " + prompt.direction().name().toLowerCase(Locale.ROOT) + " " + answer);
    }

    private void close(Player player) {
        Prompt prompt = prompts.remove(player.getUniqueId());
        if (prompt != null) {
            prompt.timeout().cancel();
        }
    }

    /**
     * BigDecimal also accepts forms such as 1e3 and .5. For example, "-5" and "0" give false, and
     * "ten" throws and gives false.
     */
    private static boolean isPositiveAmount(String answer) {
        try {
            return new BigDecimal(answer).signum() > 0;
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    private record Prompt(TransferDirection direction, BukkitTask timeout) {}
}
