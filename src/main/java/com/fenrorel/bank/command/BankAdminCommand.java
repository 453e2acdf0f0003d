/*
 * Runs the staff bank command and its tab completion on a Bukkit server. Every call first needs
 * the top-level admin permission. It then branches on the first argument to a handler, which
 * checks its own narrower permission and argument count before calling the bank service. Player
 * arguments are looked up among online players first, then by the last known names on bank
 * accounts, then in the server's offline player list. Recovery records are picked by their 1-based
 * position in the queue as it stands at that moment, so a number shown by list can point to
 * another record if the queue changes between commands.
 */
package com.fenrorel.bank.command;

import com.fenrorel.bank.domain.BankAccount;
import com.fenrorel.bank.domain.BankTransaction;
import com.fenrorel.bank.format.MoneyFormatter;
import com.fenrorel.bank.message.BankMessages;
import com.fenrorel.bank.service.BankAdminResult;
import com.fenrorel.bank.service.BankAdminStatus;
import com.fenrorel.bank.service.BankService;
import com.fenrorel.bank.service.RecoveryInspection;
import com.fenrorel.bank.service.RecoveryReviewResult;
import com.fenrorel.bank.transfer.TransferJournalEntry;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Acts as both executor and completer. Completion applies the same permission checks as execution,
 * so staff are only offered subcommands they are allowed to run.
 */
public final class BankAdminCommand implements CommandExecutor, TabCompleter {

    /**
     * Every subcommand needs both this node and its own narrower node below; lacking either ends
     * the command with the no-permission message.
     */
    public static final String ADMIN_PERMISSION = "dratariabank.admin";
    public static final String BALANCE_PERMISSION = "dratariabank.admin.balance";
    public static final String HISTORY_PERMISSION = "dratariabank.admin.history";
    public static final String MODIFY_PERMISSION = "dratariabank.admin.modify";
    public static final String RECOVERY_PERMISSION = "dratariabank.admin.recovery";
    public static final String STATUS_PERMISSION = "dratariabank.admin.status";

    /**
     * Shared by the history lookup, the page count in the header and the page-number completion,
     * so the three always agree on where page boundaries fall.
     */
    private static final int HISTORY_PAGE_SIZE = 8;

    private final Server server;
    private final BankService bank;
    private final MoneyFormatter formatter;
    private final BankMessages messages;

    /**
     * The shorter constructors fill in the standard formatter and the default message catalogue,
     * then delegate to the full one.
     */
    public BankAdminCommand(Server server, BankService bank) {
        this(server, bank, MoneyFormatter.standard(), BankMessages.defaults());
    }

    public BankAdminCommand(Server server, BankService bank, MoneyFormatter formatter) {
        this(server, bank, formatter, BankMessages.defaults());
    }

    public BankAdminCommand(
            Server server,
            BankService bank,
            MoneyFormatter formatter,
            BankMessages messages
    ) {
        // Null arguments fail here, when the command is built, instead of on the first command
        // that uses them.
        this.server = Objects.requireNonNull(server, "server");
        this.bank = Objects.requireNonNull(bank, "bank");
        this.formatter = Objects.requireNonNull(formatter, "formatter");
        this.messages = Objects.requireNonNull(messages, "messages");
    }

    /**
     * Always returns true, including on bad input, so Bukkit never prints a registered usage
     * string; each failure path sends its own reply.
     */
    @Override
    public boolean onCommand(
            CommandSender sender,
            Command command,
            String label,
            String[] arguments
    ) {
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            sender.sendMessage(noPermission());
            return true;
        }

        if (arguments.length == 0) {
            sendUsage(sender);
            return true;
        }

        // Lowercasing with Locale.ROOT keeps matching of "BALANCE" or "Status" the same whatever
        // the server's default locale is.
        return switch (arguments[0].toLowerCase(Locale.ROOT)) {
            case "balance" -> handleBalance(sender, arguments);
            case "history" -> handleHistory(sender, arguments);
            case "set" -> handleModify(sender, arguments, ModifyAction.SET);
            case "add" -> handleModify(sender, arguments, ModifyAction.ADD);
            case "remove" -> handleModify(sender, arguments, ModifyAction.REMOVE);
            case "recovery" -> handleRecovery(sender, arguments);
            case "status" -> handleStatus(sender, arguments);
            default -> {
                sendUsage(sender);
                yield true;
            }
        };
    }

    /**
     * Replies with two lines: the bank balance from the account record, then the wallet balance
     * from the service's wallet lookup.
     */
    private boolean handleBalance(CommandSender sender, String[] arguments) {
        if (!sender.hasPermission(BALANCE_PERMISSION)) {
            sender.sendMessage(noPermission());
            return true;
        }
        if (arguments.length != 2) {
            sender.sendMessage(
                    Component.text("Usage: /bankadmin balance <player>", NamedTextColor.YELLOW)
            );
            return true;
        }

        Target target = resolveTarget(arguments[1]);
        if (target == null) {
            sender.sendMessage(unknownPlayer(arguments[1]));
            return true;
        }

        // The resolved name is passed with the id, so the account is looked up under the name the
        // target was matched by.
        BankAccount account = bank.account(target.playerId(), target.name());
        sender.sendMessage(
                Component.text(
                        target.name() + " bank: " + money(account.balance()),
                        NamedTextColor.GOLD
                )
        );

        // A runtime failure while reading the wallet is turned into a warning line. The bank line
        // has already been sent, so the sender still sees that half.
        try {
            sender.sendMessage(
                    Component.text(
                            target.name()
                                    + " wallet: "
                                    + money(bank.walletBalance(target.playerId())),
                            NamedTextColor.GRAY
                    )
            );
        } catch (RuntimeException exception) {
            sender.sendMessage(
                    Component.text(
                            "Wallet balance is currently unavailable.",
                            NamedTextColor.YELLOW
                    )
            );
        }
        return true;
    }

    /**
     * The page argument is optional and defaults to 1. The page count is read separately from the
     * page itself to build the header.
     */
    private boolean handleHistory(CommandSender sender, String[] arguments) {
        if (!sender.hasPermission(HISTORY_PERMISSION)) {
            sender.sendMessage(noPermission());
            return true;
        }
        if (arguments.length < 2 || arguments.length > 3) {
            sender.sendMessage(
                    Component.text("Usage: /bankadmin history <player> [page]", NamedTextColor.YELLOW)
            );
            return true;
        }

        Target target = resolveTarget(arguments[1]);
        if (target == null) {
            sender.sendMessage(unknownPlayer(arguments[1]));
            return true;
        }

        int page = 1;
        if (arguments.length == 3) {
            try {
                // Anything that is not an integer, such as "2.5" or "abc", is rejected here with
                // the same message as zero or a negative number.
                page = Integer.parseInt(arguments[2]);
            } catch (NumberFormatException exception) {
                sender.sendMessage(
                        Component.text("History page must be a positive number.", NamedTextColor.RED)
                );
                return true;
            }
            if (page < 1) {
                sender.sendMessage(
                        Component.text("History page must be a positive number.", NamedTextColor.RED)
                );
                return true;
            }
        }

        // An empty page returns before the header, so staff get the "no transactions" line instead
        // of a header with nothing under it.
        List<BankTransaction> history = bank.history(target.playerId(), page, HISTORY_PAGE_SIZE);
        int totalPages = bank.historyPages(target.playerId(), HISTORY_PAGE_SIZE);
        if (history.isEmpty()) {
            sender.sendMessage(
                    Component.text("No bank transactions exist on that page.", NamedTextColor.GRAY)
            );
            return true;
        }

        // With 20 transactions and a page size of 8, asking for page 2 produces the header "page
        // 2/3".
        sender.sendMessage(
                Component.text(
                        target.name() + " bank history — page " + page + '/' + totalPages,
                        NamedTextColor.GOLD
                )
        );
        // Each line reads type, amount, balance before → balance after, then the actor label
        // stored with the transaction.
        for (BankTransaction transaction : history) {
            sender.sendMessage(
                    Component.text(
                            transaction.type().name()
                                    + ' '
                                    + money(transaction.amount())
                                    + " | "
                                    + money(transaction.balanceBefore())
                                    + " → "
                                    + money(transaction.balanceAfter())
                                    + " | actor: "
                                    + transaction.actor(),
                            NamedTextColor.GRAY
                    )
            );
        }
        return true;
    }

    /**
     * One handler serves set, add and remove. The action only changes the usage text and which
     * service call is made.
     */
    private boolean handleModify(
            CommandSender sender,
            String[] arguments,
            ModifyAction action
    ) {
        if (!sender.hasPermission(MODIFY_PERMISSION)) {
            sender.sendMessage(noPermission());
            return true;
        }
        // Exactly three arguments are expected: the subcommand, the player and the amount. The
        // usage line is built from the action name, for example "/bankadmin remove <player>
        // <amount>".
        if (arguments.length != 3) {
            sender.sendMessage(
                    Component.text(
                            "Usage: /bankadmin "
                                    + action.name().toLowerCase(Locale.ROOT)
                                    + " <player> <amount>",
                            NamedTextColor.YELLOW
                    )
            );
            return true;
        }

        Target target = resolveTarget(arguments[1]);
        if (target == null) {
            sender.sendMessage(unknownPlayer(arguments[1]));
            return true;
        }

        BigDecimal amount;
        try {
            // Only the amount's syntax is checked here; its sign and range are left to the
            // service, whose INVALID_AMOUNT status is mapped to a message further down.
            amount = parseMoney(arguments[2]);
        } catch (IllegalArgumentException exception) {
            sender.sendMessage(Component.text(exception.getMessage(), NamedTextColor.RED));
            return true;
        }

        // Any sender that is not a player, for example the console, is recorded as STAFF:CONSOLE.
        // Players are recorded under their current name.
        String actor = sender instanceof Player player
                ? "STAFF:" + player.getName()
                : "STAFF:CONSOLE";

        // This switch covers the enum with no default, so adding a new ModifyAction will not
        // compile until it gets a service call here.
        BankAdminResult result = switch (action) {
            case SET -> bank.adminSetBalance(target.playerId(), target.name(), amount, actor);
            case ADD -> bank.adminAddBalance(target.playerId(), target.name(), amount, actor);
            case REMOVE -> bank.adminRemoveBalance(target.playerId(), target.name(), amount, actor);
        };

        // On success the reply shows the balance the service reports before and after the edit,
        // for example "Alex bank: 100.00 → 150.00".
        if (result.status() == BankAdminStatus.SUCCESS) {
            sender.sendMessage(
                    Component.text(
                            target.name()
                                    + " bank: "
                                    + money(result.balanceBefore())
                                    + " → "
                                    + money(result.balanceAfter()),
                            NamedTextColor.GREEN
                    )
            );
            return true;
        }

        // Switching on the status needs an arm for every constant. The SUCCESS arm exists only to
        // complete the switch, because success has already returned above.
        String reason = switch (result.status()) {
            case INVALID_AMOUNT -> "Enter a valid non-negative amount.";
            case INSUFFICIENT_BANK -> "That account does not contain enough bank funds.";
            case RECOVERY_REQUIRED -> "That account has an unresolved transfer. Review recovery first.";
            case STORAGE_ERROR -> "The bank edit could not be saved safely.";
            case SUCCESS -> throw new IllegalStateException("Success handled above");
        };
        sender.sendMessage(Component.text(reason, NamedTextColor.RED));
        return true;
    }

    /**
     * Any argument after "status" falls back to the general usage message.
     */
    private boolean handleStatus(CommandSender sender, String[] arguments) {
        if (!sender.hasPermission(STATUS_PERMISSION)) {
            sender.sendMessage(noPermission());
            return true;
        }
        if (arguments.length != 1) {
            sendUsage(sender);
            return true;
        }

        sender.sendMessage(Component.text("DratariaBank status", NamedTextColor.GOLD));
        sender.sendMessage(
                Component.text("Economy: " + bank.economyProviderName(), NamedTextColor.GRAY)
        );
        sender.sendMessage(
                Component.text(
                        "Known bank accounts: " + bank.knownAccounts().size(),
                        NamedTextColor.GRAY
                )
        );
        sender.sendMessage(
                Component.text(
                        "Pending recovery records: " + bank.recoveryEntries().size(),
                        NamedTextColor.GRAY
                )
        );
        // The quarantine count is read twice, once for the text and once for the colour. Zero
        // shows green and anything else shows yellow.
        sender.sendMessage(
                Component.text(
                        "Quarantined storage records: " + bank.quarantinedRecordCount(),
                        bank.quarantinedRecordCount() == 0
                                ? NamedTextColor.GREEN
                                : NamedTextColor.YELLOW
                )
        );
        // Asks the plugin manager whether the named plugin is enabled and reports "enabled" or
        // "not installed".
        sender.sendMessage(
                Component.text(
                        "PlaceholderAPI: "
                                + (server.getPluginManager().isPluginEnabled("PlaceholderAPI")
                                        ? "enabled"
                                        : "not installed"),
                        NamedTextColor.GRAY
                )
        );
        return true;
    }

    /**
     * Second-level dispatch for the recovery subcommands. Each one checks its own argument count
     * and falls back to the recovery usage message, and the handler always reports the command as
     * handled.
     */
    private boolean handleRecovery(CommandSender sender, String[] arguments) {
        if (!sender.hasPermission(RECOVERY_PERMISSION)) {
            sender.sendMessage(noPermission());
            return true;
        }
        if (arguments.length < 2) {
            sendRecoveryUsage(sender);
            return true;
        }

        switch (arguments[1].toLowerCase(Locale.ROOT)) {
            case "list" -> {
                if (arguments.length != 2) {
                    sendRecoveryUsage(sender);
                } else {
                    listRecovery(sender);
                }
            }
            case "inspect" -> {
                if (arguments.length != 3) {
                    sendRecoveryUsage(sender);
                } else {
                    inspectRecovery(sender, arguments[2]);
                }
            }
            case "review" -> {
                if (arguments.length != 3) {
                    sendRecoveryUsage(sender);
                } else {
                    reviewRecovery(sender, arguments[2]);
                }
            }
            default -> sendRecoveryUsage(sender);
        }
        return true;
    }

    /**
     * The numbers printed are the list index plus one, which is the same numbering that inspect
     * and review accept.
     */
    private void listRecovery(CommandSender sender) {
        List<TransferJournalEntry> entries = bank.recoveryEntries();
        if (entries.isEmpty()) {
            sender.sendMessage(
                    Component.text("No bank transfers require recovery review.", NamedTextColor.GREEN)
            );
            return;
        }

        sender.sendMessage(
                Component.text("Bank recovery queue:", NamedTextColor.GOLD)
        );
        for (int index = 0; index < entries.size(); index++) {
            TransferJournalEntry entry = entries.get(index);
            sender.sendMessage(
                    Component.text(
                            "#"
                                    + (index + 1)
                                    + ' '
                                    + displayName(entry)
                                    + ' '
                                    + entry.direction().name()
                                    + ' '
                                    + money(entry.amount())
                                    + " — "
                                    + entry.state().name(),
                            NamedTextColor.GRAY
                    )
            );
        }
    }

    /**
     * The selector is matched against the current queue, and the inspection is then fetched by
     * transaction id. A null result means the record went away between those two reads.
     */
    private void inspectRecovery(CommandSender sender, String selector) {
        TransferJournalEntry entry = selectedRecovery(selector);
        if (entry == null) {
            sender.sendMessage(invalidRecoverySelector());
            return;
        }

        RecoveryInspection inspection = bank.inspectRecovery(entry.transactionId());
        if (inspection == null) {
            sender.sendMessage(
                    Component.text("That recovery record no longer exists.", NamedTextColor.YELLOW)
            );
            return;
        }

        // Everything shown below comes from the entry returned by the inspection, not the queue
        // entry, so it reflects the record as it was inspected.
        TransferJournalEntry current = inspection.entry();
        // The position is worked out again from a fresh queue read and shows "(resolved)" if the
        // id is no longer queued.
        sender.sendMessage(
                Component.text(
                        "Recovery "
                                + selectorLabel(current.transactionId())
                                + " — "
                                + displayName(current),
                        NamedTextColor.GOLD
                )
        );
        sender.sendMessage(
                Component.text(
                        "Direction: "
                                + current.direction().name()
                                + " | amount: "
                                + money(current.amount())
                                + " | state: "
                                + current.state().name(),
                        NamedTextColor.GRAY
                )
        );
        // Putting the current bank balance next to the expected before and after values shows
        // which side of the transfer the account is on.
        sender.sendMessage(
                Component.text(
                        "Bank: "
                                + money(inspection.currentBankBalance())
                                + " | expected before/after: "
                                + money(current.bankBefore())
                                + " / "
                                + money(current.bankAfter()),
                        NamedTextColor.GRAY
                )
        );
        // A null wallet balance means the wallet could not be read. The service's read error is
        // shown in its place, and the expected wallet values are left out.
        if (inspection.currentWalletBalance() != null) {
            sender.sendMessage(
                    Component.text(
                            "Wallet: "
                                    + money(inspection.currentWalletBalance())
                                    + " | expected before/after: "
                                    + money(current.walletBefore())
                                    + " / "
                                    + money(current.walletAfterExpected()),
                            NamedTextColor.GRAY
                    )
            );
        } else {
            sender.sendMessage(
                    Component.text(
                            "Wallet unreadable: " + inspection.walletReadError(),
                            NamedTextColor.YELLOW
                    )
            );
        }
        sender.sendMessage(
                Component.text(
                        "Transaction record present: " + inspection.transactionPresent(),
                        NamedTextColor.GRAY
                )
        );
        // The last detail line is only sent when the entry carries non-blank detail text.
        if (!current.detail().isBlank()) {
            sender.sendMessage(
                    Component.text("Last detail: " + current.detail(), NamedTextColor.YELLOW)
            );
        }
    }

    /**
     * Sends the review outcome and its detail on one line. The colour is chosen by status: green
     * for COMPLETED or ABANDONED, yellow when recovery is still required, grey when the record was
     * not found.
     */
    private void reviewRecovery(CommandSender sender, String selector) {
        TransferJournalEntry entry = selectedRecovery(selector);
        if (entry == null) {
            sender.sendMessage(invalidRecoverySelector());
            return;
        }

        RecoveryReviewResult result = bank.reviewRecovery(entry.transactionId());
        NamedTextColor color = switch (result.status()) {
            case COMPLETED, ABANDONED -> NamedTextColor.GREEN;
            case STILL_REQUIRED -> NamedTextColor.YELLOW;
            case NOT_FOUND -> NamedTextColor.GRAY;
        };
        sender.sendMessage(
                Component.text(result.status().name() + ": " + result.detail(), color)
        );
    }

    // Selectors are 1-based positions in the current recovery queue.
    private TransferJournalEntry selectedRecovery(String selector) {
        int number;
        try {
            // Text that is not a number returns null, which callers report with the
            // invalid-selector message.
            number = Integer.parseInt(selector);
        } catch (NumberFormatException exception) {
            return null;
        }
        List<TransferJournalEntry> entries = bank.recoveryEntries();
        // With three queued entries, "3" selects index 2, while "0", "-1" and "4" all return null.
        if (number < 1 || number > entries.size()) {
            return null;
        }
        return entries.get(number - 1);
    }

    /**
     * Scans a fresh copy of the queue in order and returns the first position whose transaction id
     * matches.
     */
    private String selectorLabel(UUID transactionId) {
        List<TransferJournalEntry> entries = bank.recoveryEntries();
        for (int index = 0; index < entries.size(); index++) {
            if (entries.get(index).transactionId().equals(transactionId)) {
                return "#" + (index + 1);
            }
        }
        return "(resolved)";
    }

    /**
     * Earlier sources take priority, so an online player wins over an account or offline record
     * with the same name. Within each source, the first match wins.
     */
    private Target resolveTarget(String input) {
        Player online = server.getPlayerExact(input);
        if (online != null) {
            return new Target(online.getUniqueId(), online.getName());
        }

        // Account names are compared ignoring case, and blank names are skipped. The name returned
        // is the stored one, so its case may differ from what was typed.
        for (BankAccount account : bank.knownAccounts()) {
            if (!account.lastKnownName().isBlank()
                    && account.lastKnownName().equalsIgnoreCase(input)) {
                return new Target(account.playerId(), account.lastKnownName());
            }
        }

        // Offline entries without a name are skipped.
        for (OfflinePlayer offline : server.getOfflinePlayers()) {
            String name = offline.getName();
            if (name != null && name.equalsIgnoreCase(input)) {
                return new Target(offline.getUniqueId(), name);
            }
        }
        // Null tells callers to send the unknown-player message or, during completion, to offer
        // nothing.
        return null;
    }

    /**
     * Collects names from all three lookup sources, keyed by their lowercase form. "Alex" and
     * "alex" therefore collapse into one suggestion, keeping whichever case was seen first, with
     * online players seen first.
     */
    private List<String> knownPlayerNames(String prefix) {
        Map<String, String> names = new LinkedHashMap<>();
        for (Player player : server.getOnlinePlayers()) {
            addName(names, player.getName());
        }
        for (BankAccount account : bank.knownAccounts()) {
            addName(names, account.lastKnownName());
        }
        for (OfflinePlayer offline : server.getOfflinePlayers()) {
            addName(names, offline.getName());
        }

        // Prefix matching ignores case, and the result is sorted ignoring case, which replaces the
        // insertion order of the map.
        String normalized = prefix.toLowerCase(Locale.ROOT);
        return names.values().stream()
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(normalized))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    /**
     * Null or blank names are dropped. putIfAbsent keeps the earliest spelling for each lowercase
     * key.
     */
    private static void addName(Map<String, String> names, String name) {
        if (name == null || name.isBlank()) {
            return;
        }
        names.putIfAbsent(name.toLowerCase(Locale.ROOT), name);
    }

    @Override
    public List<String> onTabComplete(
            CommandSender sender,
            Command command,
            String alias,
            String[] arguments
    ) {
        // Senders without the top-level permission get no suggestions at any position.
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            return List.of();
        }

        if (arguments.length == 1) {
            // The prefix is lowercased so that "BA" still suggests "balance"; all the candidate
            // words are lowercase.
            String prefix = arguments[0].toLowerCase(Locale.ROOT);
            List<String> values = new ArrayList<>();
            addIfPermitted(values, sender, BALANCE_PERMISSION, "balance", prefix);
            addIfPermitted(values, sender, HISTORY_PERMISSION, "history", prefix);
            addIfPermitted(values, sender, MODIFY_PERMISSION, "set", prefix);
            addIfPermitted(values, sender, MODIFY_PERMISSION, "add", prefix);
            addIfPermitted(values, sender, MODIFY_PERMISSION, "remove", prefix);
            addIfPermitted(values, sender, RECOVERY_PERMISSION, "recovery", prefix);
            addIfPermitted(values, sender, STATUS_PERMISSION, "status", prefix);
            return values;
        }

        // Player names are offered for any of the five player subcommands once the top-level
        // permission check has passed.
        if (arguments.length == 2 && isPlayerSubcommand(arguments[0])) {
            return knownPlayerNames(arguments[1]);
        }

        if (arguments.length == 2
                && arguments[0].equalsIgnoreCase("recovery")
                && sender.hasPermission(RECOVERY_PERMISSION)) {
            return filter(List.of("list", "inspect", "review"), arguments[1]);
        }

        // Page numbers are suggested by resolving the player and counting their pages on every
        // completion request. With 12 pages and "1" typed, the suggestions are 1, 10, 11 and 12.
        if (arguments.length == 3
                && arguments[0].equalsIgnoreCase("history")
                && sender.hasPermission(HISTORY_PERMISSION)) {
            Target target = resolveTarget(arguments[1]);
            if (target == null) {
                return List.of();
            }

            int pages = bank.historyPages(target.playerId(), HISTORY_PAGE_SIZE);
            List<String> values = new ArrayList<>();
            for (int page = 1; page <= pages; page++) {
                String value = Integer.toString(page);
                if (value.startsWith(arguments[2])) {
                    values.add(value);
                }
            }
            return values;
        }

        // Selector suggestions run from 1 to the current queue size, filtered by the typed digits
        // in the same way as page numbers.
        if (arguments.length == 3
                && arguments[0].equalsIgnoreCase("recovery")
                && (arguments[1].equalsIgnoreCase("inspect")
                || arguments[1].equalsIgnoreCase("review"))
                && sender.hasPermission(RECOVERY_PERMISSION)) {
            int size = bank.recoveryEntries().size();
            List<String> values = new ArrayList<>();
            for (int index = 1; index <= size; index++) {
                String value = Integer.toString(index);
                if (value.startsWith(arguments[2])) {
                    values.add(value);
                }
            }
            return values;
        }

        return List.of();
    }

    /**
     * These are the subcommands whose second argument is a player; recovery and status take other
     * arguments.
     */
    private static boolean isPlayerSubcommand(String value) {
        return value.equalsIgnoreCase("balance")
                || value.equalsIgnoreCase("history")
                || value.equalsIgnoreCase("set")
                || value.equalsIgnoreCase("add")
                || value.equalsIgnoreCase("remove");
    }

    /**
     * The caller has already lowercased the prefix. The value is only added when the sender holds
     * the given permission.
     */
    private static void addIfPermitted(
            List<String> values,
            CommandSender sender,
            String permission,
            String value,
            String prefix
    ) {
        if (sender.hasPermission(permission) && value.startsWith(prefix)) {
            values.add(value);
        }
    }

    /**
     * Lowercases the prefix before matching, which relies on every candidate value being
     * lowercase.
     */
    private static List<String> filter(List<String> values, String prefix) {
        String normalized = prefix.toLowerCase(Locale.ROOT);
        return values.stream()
                .filter(value -> value.startsWith(normalized))
                .toList();
    }

    /**
     * Trims the input, removes every comma and strips one leading dollar sign, so " $1,234.50 "
     * becomes "1234.50". Because all commas are removed, "1,2,3" parses as 123. BigDecimal also
     * accepts a sign and exponent forms such as "1e3".
     */
    private static BigDecimal parseMoney(String input) {
        String normalized = input.trim().replace(",", "");
        if (normalized.startsWith("$")) {
            normalized = normalized.substring(1);
        }

        try {
            return new BigDecimal(normalized);
        } catch (NumberFormatException exception) {
            // The parse failure is replaced with a message that handleModify shows to the sender
            // as it is.
            throw new IllegalArgumentException("Enter a valid currency amount.");
        }
    }

    /**
     * A blank stored player name is shown as "UnknownPlayer" in recovery lines.
     */
    private static String displayName(TransferJournalEntry entry) {
        return entry.playerName().isBlank() ? "UnknownPlayer" : entry.playerName();
    }

    /**
     * All amounts in replies go through this single formatter call, so every line uses the same
     * money style.
     */
    private String money(BigDecimal value) {
        return formatter.format(value);
    }

    /**
     * The fixed replies below are looked up by key in the message catalogue, not built here.
     */
    private Component noPermission() {
        return messages.component("no-admin-permission");
    }

    private static Component unknownPlayer(String input) {
        return Component.text("No known player matches " + input + '.', NamedTextColor.RED);
    }

    private Component invalidRecoverySelector() {
        return messages.component("recovery-selector");
    }

    private void sendUsage(CommandSender sender) {
        sender.sendMessage(messages.component("admin-usage"));
    }

    private void sendRecoveryUsage(CommandSender sender) {
        sender.sendMessage(messages.component("recovery-usage"));
    }

    /**
     * The three balance edits that handleModify can perform.
     */
    private enum ModifyAction {
        SET,
        ADD,
        REMOVE
    }

    /**
     * Pairs the id used for service calls with the name used in replies and account lookups.
     */
    private record Target(UUID playerId, String name) {}
}
