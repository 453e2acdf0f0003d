/*
 * Bukkit plugin entry point that runs a bank on top of a Vault economy. On enable it reads the
 * config, loads YAML account data, builds the service and recovers pending transfers. It then
 * registers the bank and bankadmin commands, with an optional GUI, and starts an optional
 * placeholder integration. Any runtime or linkage error during startup disables the plugin. On
 * disable it stops placeholders, shuts down prompts and flushes the repository, and each step is
 * guarded so it also works after a failed startup.
 */
package com.fenrorel.bank;

import com.fenrorel.bank.command.BankAdminCommand;
import com.fenrorel.bank.command.BankCommand;
import com.fenrorel.bank.config.BankLimits;
import com.fenrorel.bank.domain.BankAccount;
import com.fenrorel.bank.domain.MoneyRules;
import com.fenrorel.bank.economy.VaultWalletGateway;
import com.fenrorel.bank.format.MoneyFormatter;
import com.fenrorel.bank.gui.BankGui;
import com.fenrorel.bank.gui.BankPromptManager;
import com.fenrorel.bank.message.BankMessages;
import com.fenrorel.bank.placeholder.CompactMoney;
import com.fenrorel.bank.placeholder.OptionalPlaceholderIntegration;
import com.fenrorel.bank.service.BankService;
import com.fenrorel.bank.service.RecoverySummary;
import com.fenrorel.bank.storage.BankRepository;
import com.fenrorel.bank.storage.YamlBankRepository;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class DratariaBankPlugin extends JavaPlugin {
    /**
     * Starts as a no-op so onDisable can always run it, even when startup returned before the
     * placeholder integration began.
     */
    private Runnable placeholderShutdown = () -> {
    };

    private Economy economy;
    private MoneyRules moneyRules;
    private BankRepository bankRepository;
    private BankService bankService;
    private BankPromptManager promptManager;
    /**
     * Read by the placeholder callbacks; it is set only near the end of a successful startup,
     * before those callbacks are registered.
     */
    private MoneyFormatter placeholderMoneyFormatter;

    @Override
    public void onEnable() {
        // The default config and messages files are written before anything reads them, so first
        // runs get the bundled defaults.
        saveDefaultConfig();
        saveMessagesIfMissing();

        try {
            RegisteredServiceProvider<Economy> registration = getServer().getServicesManager()
                .getRegistration(Economy.class);
            // With no Economy provider the plugin disables itself; onDisable then finds null
            // fields and skips prompt shutdown and flushing.
            if (registration == null || registration.getProvider() == null) {
                getLogger().severe("No Vault-compatible Economy service is registered. DratariaBank will remain disabled.");
                getServer().getPluginManager().disablePlugin(this);
                return;
            }

            Economy detectedEconomy = registration.getProvider();
            MoneyRules rules = new MoneyRules(getConfig().getInt("money.decimal-places", 2));
            // Retention is clamped to at least one backup, so a configured 0 or negative value
            // becomes 1.
            int backupRetention = Math.max(1, getConfig().getInt("storage.backup-retention", 5));
            Path dataFile = getDataFolder().toPath().resolve("bank-data.yml");
            YamlBankRepository repository = new YamlBankRepository(dataFile, rules, backupRetention);
            // Data must be loaded before the service is built, because transfer recovery reads the
            // repository.
            repository.load();

            VaultWalletGateway walletGateway = new VaultWalletGateway(getServer(), detectedEconomy, rules);
            // Each limit goes through configMoney, so an unparsable value aborts startup with the
            // config path in the error.
            BankLimits limits = new BankLimits(
                configMoney("money.minimum-transaction", "0.01", rules),
                configMoney("money.maximum-transaction", "0.0", rules),
                configMoney("money.maximum-bank-balance", "0.0", rules));

            BankMessages messages = BankMessages.load(new File(getDataFolder(), "messages.yml"));
            MoneyFormatter formatter = new MoneyFormatter(
                getConfig().getString("formatting.currency-symbol", "$"),
                getConfig().getBoolean("formatting.grouping", true),
                getConfig().getBoolean("formatting.space-after-symbol", false),
                rules.scale());
            BankService service = new BankService(repository, walletGateway, rules, limits);
            // Recovery runs before any command is registered, so no player command can act on
            // accounts with unrecovered transfer journals.
            RecoverySummary recovery = service.recoverPendingTransfers();

            // Fields are assigned only after loading and recovery succeed; if those fail, the
            // getters return null.
            economy = detectedEconomy;
            moneyRules = rules;
            bankRepository = repository;
            bankService = service;

            PluginCommand playerBankCommand = getCommand("bank");
            if (playerBankCommand == null) {
                throw new IllegalStateException("The bank command is missing from plugin.yml");
            }

            BankCommand bankExecutor;
            if (getConfig().getBoolean("gui.enabled", true)) {
                // The timeout is clamped to at least 5 seconds; for example 2 becomes 5, which is
                // 100 ticks, and the default 30 is 600 ticks.
                long timeoutSeconds = Math.max(5L, getConfig().getLong("gui.prompt-timeout-seconds", 30L));
                // Prompt timeout is passed in server ticks (20 per second)
                BankPromptManager prompts = new BankPromptManager(
                    this,
                    timeoutSeconds * 20L,
                    (player, command) -> player.performCommand(command),
                    messages);
                BankGui bankGui = new BankGui(
                    service,
                    prompts,
                    getConfig().getString("gui.title", "Drataria Bank"),
                    formatter,
                    messages);
                // Both objects listen for events; promptManager is kept so onDisable can shut the
                // prompts down.
                getServer().getPluginManager().registerEvents(prompts, this);
                getServer().getPluginManager().registerEvents(bankGui, this);
                promptManager = prompts;
                bankExecutor = new BankCommand(service, bankGui::open, formatter, messages);
            } else {
                // With the GUI disabled no opener is passed, and no listeners or prompt manager
                // are created.
                bankExecutor = new BankCommand(service, null, formatter, messages);
            }

            // The same object handles both execution and tab completion.
            playerBankCommand.setExecutor(bankExecutor);
            playerBankCommand.setTabCompleter(bankExecutor);

            PluginCommand adminBankCommand = getCommand("bankadmin");
            if (adminBankCommand == null) {
                throw new IllegalStateException("The bankadmin command is missing from plugin.yml");
            }
            BankAdminCommand adminExecutor = new BankAdminCommand(getServer(), service, formatter, messages);
            adminBankCommand.setExecutor(adminExecutor);
            adminBankCommand.setTabCompleter(adminExecutor);

            placeholderMoneyFormatter = formatter;

            getLogger().info("Economy provider detected: " + economy.getName());
            getLogger().info("Loaded " + bankRepository.accounts().size()
                + " bank account(s), " + bankRepository.quarantinedRecords().size()
                + " quarantined record(s), and inspected " + recovery.inspected()
                + " pending transfer journal(s).");
            // The warning is logged only when at least one transfer needs staff review.
            if (recovery.recoveryRequired() > 0) {
                getLogger().warning(recovery.recoveryRequired()
                    + " bank transfer(s) require staff recovery review. Affected accounts are blocked from new transfers.");
            }
        } catch (RuntimeException | LinkageError exception) {
            getLogger().log(Level.SEVERE, "DratariaBank could not start safely", exception);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        getLogger().info("DratariaBank Free " + getPluginMeta().getVersion() + " enabled.");

        // The nine keys are the three prefixes written by putMoneyPlaceholders, each with its
        // plain, _formatted and _compact form; the returned Runnable is kept for shutdown.
        placeholderShutdown = OptionalPlaceholderIntegration.start(
            this,
            this::placeholderValues,
            "dratariabank",
            Set.of(
                "balance", "balance_formatted", "balance_compact",
                "wallet", "wallet_formatted", "wallet_compact",
                "total", "total_formatted", "total_compact"),
            this::offlinePlaceholderValues);
    }

    @Override
    public void onDisable() {
        // After running it, the field is reset to a no-op so a second disable does not stop the
        // integration twice.
        placeholderShutdown.run();
        placeholderShutdown = () -> {
        };
        if (promptManager != null) {
            promptManager.shutdown();
        }
        // Flush failures are logged and not rethrown, so shutdown still completes and logs the
        // disabled message.
        if (bankRepository != null) {
            try {
                bankRepository.flush();
            } catch (RuntimeException exception) {
                getLogger().log(Level.SEVERE, "DratariaBank could not flush bank data during shutdown", exception);
            }
        }
        getLogger().info("DratariaBank disabled.");
    }

    public Economy economy() {
        return economy;
    }

    public MoneyRules moneyRules() {
        return moneyRules;
    }

    public BankRepository bankRepository() {
        return bankRepository;
    }

    public BankService bankService() {
        return bankService;
    }

    /**
     * Reads the string with its fallback and parses it with the money rules; a parse failure is
     * wrapped with the path and raw text, and onEnable's catch then disables the plugin.
     */
    private BigDecimal configMoney(String path, String fallback, MoneyRules rules) {
        String raw = getConfig().getString(path, fallback);
        try {
            return rules.parseBalance(raw);
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("Invalid configured money value at " + path + ": " + raw, exception);
        }
    }

    /**
     * The bundled messages.yml is copied only when absent, so files edited on the server are never
     * overwritten.
     */
    private void saveMessagesIfMissing() {
        File messages = new File(getDataFolder(), "messages.yml");
        if (!messages.exists()) {
            saveResource("messages.yml", false);
        }
    }

    /**
     * Online values: a null player gets an empty map, a player with no account counts as a zero
     * balance, and total is bank plus wallet, e.g. 10.50 + 4.25 = 14.75.
     */
    private Map<String, String> placeholderValues(Player player) {
        Map<String, String> values = new HashMap<>();
        if (player == null) {
            return values;
        }

        BigDecimal balance = bankRepository.findAccount(player.getUniqueId())
            .map(BankAccount::balance)
            .orElse(BigDecimal.ZERO);
        putMoneyPlaceholders(values, "balance", balance);

        BigDecimal wallet = bankService.walletBalance(player.getUniqueId());
        putMoneyPlaceholders(values, "wallet", wallet);
        putMoneyPlaceholders(values, "total", balance.add(wallet));
        return values;
    }

    /**
     * Offline values include only the balance keys, for accounts the repository holds, and each
     * per-player map is an unmodifiable copy.
     */
    private Map<UUID, Map<String, String>> offlinePlaceholderValues() {
        Map<UUID, Map<String, String>> values = new HashMap<>();
        for (BankAccount account : bankRepository.accounts()) {
            Map<String, String> balances = new HashMap<>();
            putMoneyPlaceholders(balances, "balance", account.balance());
            values.put(account.playerId(), Map.copyOf(balances));
        }
        return values;
    }

    /**
     * Writes three entries per key, e.g. "wallet", "wallet_formatted" and "wallet_compact";
     * toPlainString avoids exponent notation, so 1E+3 is written as "1000".
     */
    private void putMoneyPlaceholders(Map<String, String> values, String key, BigDecimal amount) {
        values.put(key, amount.toPlainString());
        values.put(key + "_formatted", placeholderMoneyFormatter.format(amount));
        values.put(key + "_compact", CompactMoney.format(amount));
    }
}
