// Stand-in for a Paper 1.21 server: loads the plug-in of plugin.yml beside Vault and PlaceholderAPI stand-ins,
// and gives them commands, permissions, events, services, a tick scheduler, players and inventories.
package standin;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * One object serves as server, plug-in manager, services manager and scheduler, so
 * getPluginManager, getServicesManager and getScheduler return it. The constructor installs it as
 * the Bukkit server and clears all listeners. start adds Vault, PlaceholderAPI and then the
 * plugin.yml plug-in, records that file's commands and permission defaults, and enables them in
 * that order. Players are kept by lower-cased name and are created on their first lookup. Time
 * moves only when tick is called; commands, chat and clicks come in through dispatch, chat and
 * click.
 */
public final class StandInServer implements Server, PluginManager, ServicesManager, BukkitScheduler {
    private final Path directory;
    private final PrintStream out;
    private final Logger logger = new Logger("Server", null) {
    };
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print(getName(), message);
        }
    };
    private long currentTick;

    public StandInServer(Path directory, PrintStream out) {
        this.directory = directory;
        this.out = out;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel().getName() + ": ";
                String thrown = record.getThrown() == null ? "" : " (" + record.getThrown() + ")";
                out.println("[" + record.getLoggerName() + "] " + level + record.getMessage() + thrown);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Bukkit.setServer(this);
        HandlerList.unregisterAll();
    }

    /** Enables Vault, PlaceholderAPI, then the plug-in that plugin.yml on the classpath names. */
    public void start() {
        add(new VaultPlugin(directory.resolve("wallets.yml")), "Vault", "1.7.3");
        add(new PlaceholderApiPlugin(), "PlaceholderAPI", "2.11.6");
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot create the main class of plugin.yml", exception);
        }
        add(plugin, (String) description.get("name"), String.valueOf(description.get("version")));
        ((Map<?, ?>) description.getOrDefault("commands", Map.of())).keySet().forEach(name ->
                commands.put(name.toString().toLowerCase(Locale.ROOT), new PluginCommand(name.toString(), plugin)));
        ((Map<?, ?>) description.getOrDefault("permissions", Map.of())).forEach((name, permission) ->
                permissionDefaults.put(name.toString().toLowerCase(Locale.ROOT),
                        String.valueOf(((Map<?, ?>) permission).get("default"))));
        plugins.values().forEach(this::enablePlugin);
    }

    /** Disables every plug-in, the last enabled first. */
    public void stop() {
        List<JavaPlugin> order = new ArrayList<>(plugins.values());
        for (int index = order.size() - 1; index >= 0; index--) {
            disablePlugin(order.get(index));
        }
    }

    private void add(JavaPlugin plugin, String name, String version) {
        PluginMeta meta = new Meta(name, version);
        plugin.init(this, meta, directory.resolve("plugins").resolve(name).toFile());
        plugins.put(name, plugin);
    }

    // Players

    /** The player of that name, online or not; offline-mode UUIDs, as a server without accounts gives. */
    public StandInPlayer player(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new StandInPlayer(this, name,
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8))));
    }

    public CommandSender console() {
        return console;
    }

    void print(String name, Component message) {
        out.println("[" + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    boolean hasPermission(String permission, boolean op) {
        String value = permissionDefaults.get(permission.toLowerCase(Locale.ROOT));
        if (value == null) {
            return op;
        }
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(player -> player.online).toList();
    }

    @Override
    public Player getPlayerExact(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.online ? player : null;
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return players.values().toArray(OfflinePlayer[]::new);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return players.values().stream()
                .filter(player -> player.getUniqueId().equals(id))
                .findFirst()
                .orElseGet(() -> new StandInPlayer(this, null, id));
    }

    // Commands, chat and clicks

    /** Runs a command line without its slash, as the server does for a player or the console. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        if (!command.getPlugin().isEnabled()) {
            sender.sendMessage(Component.text("Cannot execute command '" + words[0] + "': the plug-in is disabled."));
            return false;
        }
        try {
            return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException exception) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "'", exception);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
            return false;
        }
    }

    /** Tab completion of a command line without its slash; the last word may be empty. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (words.length == 1 || command == null || !command.getPlugin().isEnabled()) {
            return List.of();
        }
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** A chat line: listeners see it first, and it is shown to all unless one cancels it. */
    public void chat(Player player, String text) {
        // The event is fired on the calling thread, whereas Paper fires AsyncChatEvent off the
        // main server thread.
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
        callEvent(event);
        if (!event.isCancelled()) {
            out.println("[chat] <" + player.getName() + "> " + text);
        }
    }

    /** A click on a raw slot of the player's open menu; an uncancelled click takes the item out. */
    public void click(StandInPlayer player, int slot) {
        if (player.openView == null) {
            out.println("[server] " + player.getName() + " has no open menu.");
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(player.openView, slot);
        callEvent(event);
        Inventory top = player.openView == null ? null : player.openView.getTopInventory();
        if (!event.isCancelled() && top != null && slot >= 0 && slot < top.getSize() && top.getItem(slot) != null) {
            top.setItem(slot, null);
            out.println("[server] " + player.getName() + " took the item in slot " + slot + ".");
        }
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new StandInInventory(owner, size, title);
    }

    // Plug-ins and events

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        logger.info("Enabling " + plugin.getName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (RuntimeException | LinkageError exception) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), exception);
            disablePlugin(plugin);
        }
        if (plugin.isEnabled()) {
            callEvent(new PluginEnableEvent(plugin));
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        logger.info("Disabling " + plugin.getName());
        callEvent(new PluginDisableEvent(plugin));
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (RuntimeException exception) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), exception);
        }
        cancelTasks(plugin);
        unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        HandlerList.register(listener, plugin);
    }

    /** Hands the event to each registered {@link EventHandler} method whose parameter accepts it. */
    @Override
    public void callEvent(Event event) {
        for (Listener listener : HandlerList.listeners()) {
            // getMethods finds only public methods, and handlers run in listener order with
            // EventPriority and ignoreCancelled left unread. Bukkit also registers non-public
            // handler methods, orders handlers by priority and skips cancelled events where a
            // handler asks.
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException exception) {
                        logger.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                                + " to " + listener.getClass().getSimpleName(), exception.getCause());
                    } catch (IllegalAccessException exception) {
                        throw new IllegalStateException(exception);
                    }
                }
            }
        }
    }

    // Services

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Only one provider is kept per service, and the latest registration replaces it whatever
        // its priority. Bukkit keeps every provider, and getRegistration returns the one with the
        // highest priority.
        services.put(service, new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @Override
    public void unregisterAll(Plugin plugin) {
        services.values().removeIf(registration -> registration.getPlugin() == plugin);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }

    // Scheduler

    /** One server tick: runs every task that is due. */
    public void tick() {
        currentTick++;
        for (Task task : List.copyOf(tasks)) {
            if (task.cancelled || task.nextRun > currentTick) {
                continue;
            }
            try {
                task.runnable.run();
            } catch (RuntimeException exception) {
                logger.log(Level.SEVERE, "A task of " + task.plugin.getName() + " failed", exception);
            }
            // A period of 0 makes the task run once here, whereas CraftBukkit's scheduler treats a
            // period of 0 as one tick and repeats the task.
            if (task.period > 0) {
                task.nextRun = currentTick + task.period;
            } else {
                task.cancel();
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable runnable) {
        return runTaskTimer(plugin, runnable, 1L, -1L);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable runnable, long delay) {
        return runTaskTimer(plugin, runnable, delay, -1L);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(plugin, runnable, currentTick + Math.max(1L, delay), period);
        tasks.add(task);
        return task;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        tasks.stream().filter(task -> task.plugin == plugin).forEach(Task::cancel);
    }

    private static final class Task implements BukkitTask {
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long nextRun;
        private boolean cancelled;

        private Task(Plugin plugin, Runnable runnable, long nextRun, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private record Meta(String getName, String getVersion) implements PluginMeta {
    }
}
