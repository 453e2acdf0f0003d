// The start of the stand-in server: reads one console line a command from standard input, then runs one tick.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class StandInConsole {
    private static final Pattern PLAYER_LINE = Pattern.compile("(\\w{1,16}): (.*)");

    private final StandInServer server;
    private final PrintStream out;

    public StandInConsole(StandInServer server, PrintStream out) {
        this.server = server;
        this.out = out;
    }

    /** The server folder is the first argument, {@code server} by default. */
    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Path.of(args.length > 0 ? args[0] : "server"), System.out);
        server.start();
        StandInConsole console = new StandInConsole(server, System.out);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && console.execute(line)) {
            System.out.flush();
        }
        server.stop();
    }

    /** Runs one console line, then one server tick; false for {@code stop}. */
    public boolean execute(String line) {
        String text = line.strip();
        if (text.equals("stop")) {
            return false;
        }
        Matcher playerLine = PLAYER_LINE.matcher(text);
        if (text.startsWith("/")) {
            server.dispatch(server.console(), text.substring(1));
        } else if (playerLine.matches()) {
            StandInPlayer player = online(playerLine.group(1));
            String said = playerLine.group(2);
            if (player != null && said.startsWith("/")) {
                player.performCommand(said.substring(1));
            } else if (player != null) {
                server.chat(player, said);
            }
        } else if (!text.isEmpty()) {
            command(line.stripLeading().split(" +", 3)); // a tab line keeps its last, maybe empty, word
        }
        // Unlike a real Paper server, which ticks on its own about twenty times a second, this
        // console advances time only here, one tick per line. Delayed tasks such as prompt
        // timeouts therefore fire only as lines arrive, and "tick 5" runs four extra ticks before
        // this one.
        server.tick();
        return true;
    }

    private void command(String[] words) {
        try {
            switch (words[0]) {
                case "join" -> {
                    server.player(words[1]).online = true;
                    say(words[1] + " joined the game.");
                }
                case "quit" -> {
                    StandInPlayer player = server.player(words[1]);
                    player.online = false;
                    player.openView = null;
                    say(words[1] + " left the game.");
                }
                case "op" -> {
                    server.player(words[1]).op = true;
                    say(words[1] + " is now an operator.");
                }
                case "click" -> {
                    StandInPlayer player = online(words[1]);
                    if (player != null) {
                        server.click(player, Integer.parseInt(words[2]));
                    }
                }
                case "tab" -> {
                    CommandSender sender = words[1].equalsIgnoreCase("console") ? server.console() : online(words[1]);
                    if (sender != null) {
                        String completions = String.join(", ", server.tabComplete(sender, words[2].replaceFirst("^/", "")));
                        say("completions: " + (completions.isEmpty() ? "(none)" : completions));
                    }
                }
                case "eco" -> economy(words);
                case "papi" -> say(PlaceholderAPI.setPlaceholders(server.player(words[1]), words[2]));
                case "enable", "disable" -> {
                    Plugin plugin = server.getPlugin(words[1]);
                    if (plugin == null) {
                        say("No plug-in is named " + words[1] + ".");
                    } else if (words[0].equals("enable")) {
                        server.enablePlugin(plugin);
                    } else {
                        server.disablePlugin(plugin);
                    }
                }
                case "tick" -> {
                    for (int tick = 1; tick < Integer.parseInt(words[1]); tick++) {
                        server.tick();
                    }
                }
                default -> usage();
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
            usage();
        }
    }

    private void economy(String[] words) {
        RegisteredServiceProvider<Economy> registration = server.getRegistration(Economy.class);
        if (registration == null) {
            say("No economy is registered.");
            return;
        }
        Economy economy = registration.getProvider();
        String[] target = words[2].split(" +");
        StandInPlayer player = server.player(target[0]);
        double amount = Double.parseDouble(target[1]);
        EconomyResponse response = switch (words[1]) {
            case "set" -> ((StandInEconomy) economy).set(player, amount);
            case "give" -> economy.depositPlayer(player, amount);
            case "take" -> economy.withdrawPlayer(player, amount);
            default -> throw new NumberFormatException(words[1]);
        };
        say(player.getName() + "'s wallet: " + economy.getBalance(player)
                + (response.transactionSuccess() ? "" : " (" + response.errorMessage + ")"));
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = (StandInPlayer) server.getPlayerExact(name);
        if (player == null) {
            say(name + " is not online.");
        }
        return player;
    }

    private void usage() {
        say("Lines: join|quit|op <name>, <name>: /<command>, <name>: <chat>, /<command>, click <name> <slot>,"
                + " tab <name|console> <command line>, eco set|give|take <name> <amount>, papi <name> <text>,"
                + " enable|disable <plugin>, tick <n>, stop");
    }

    private void say(String text) {
        out.println("[server] " + text);
    }
}
