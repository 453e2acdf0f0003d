/*
 * Handles the player-only /bank command and its tab completion. The first argument picks balance,
 * deposit, withdraw or history. A bare /bank opens the menu callback when one was given and the
 * player has the GUI permission; otherwise it shows the balance. Deposits and withdrawals turn the
 * typed amount, or "all", into a BigDecimal, call the BankService and turn the returned
 * BankTransferResult into chat lines. Tab completion applies the same permission and prefix
 * filters to suggest subcommands, "all" or existing history page numbers. All fields are set once
 * in the constructor and only read afterwards.
 */
package com.fenrorel.bank.command;

import com.fenrorel.bank.domain.BankAccount;
import com.fenrorel.bank.domain.BankTransaction;
import com.fenrorel.bank.format.MoneyFormatter;
import com.fenrorel.bank.message.BankMessages;
import com.fenrorel.bank.service.BankService;
import com.fenrorel.bank.service.BankTransferResult;
import com.fenrorel.bank.service.BankTransferStatus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class BankCommand implements CommandExecutor, TabCompleter {

    public static final String USE_PERMISSION = "dratariabank.use";
    public static final String BALANCE_PERMISSION = "dratariabank.balance";
    public static final String DEPOSIT_PERMISSION = "dratariabank.deposit";
    public static final String WITHDRAW_PERMISSION = "dratariabank.withdraw";
    public static final String HISTORY_PERMISSION = "dratariabank.history";
    public static final String GUI_PERMISSION = "dratariabank.gui";

    /**
     * Used by the history listing, the page total and tab completion alike, so that all three
     * count pages the same way.
     */
    private static final int HISTORY_PAGE_SIZE = 8;

    private final BankService bank;
    /**
     * May be null; in that case a bare /bank always falls back to the balance view.
     */
    private final Consumer<Player> menuOpener;
    private final MoneyFormatter formatter;
    private final BankMessages messages;

    /**
     * The shorter constructors pass null for any missing menu callback and use the standard
     * formatter and default messages.
     */
    public BankCommand(final BankService bank) {
        this(bank, null, MoneyFormatter.standard(), BankMessages.defaults());
    }

    public BankCommand(final BankService bank, final Consumer<Player> menuOpener) {
        this(bank, menuOpener, MoneyFormatter.standard(), BankMessages.defaults());
    }

    public BankCommand(final BankService bank,
                       final Consumer<Player> menuOpener,
                       final MoneyFormatter formatter) {
        this(bank, menuOpener, formatter, BankMessages.defaults());
    }

    public BankCommand(final BankService bank,
                       final Consumer<Player> menuOpener,
                       final MoneyFormatter formatter,
                       final BankMessages messages) {
        // Only the menu callback may be null; the other three dependencies fail fast here instead
        // of at first use.
        this.bank = Objects.requireNonNull(bank, "bank");
        this.menuOpener = menuOpener;
        this.formatter = Objects.requireNonNull(formatter, "formatter");
        this.messages = Objects.requireNonNull(messages, "messages");
    }

    @Override
    public boolean onCommand(final CommandSender sender,
                             final Command command,
                             final String label,
                             final String[] args) {
        // Every branch returns true, which tells Bukkit the command was handled, so it never
        // prints its own usage text from plugin.yml.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(messages.component("player-only"));
            return true;
        }
        if (!player.hasPermission(USE_PERMISSION)) {
            player.sendMessage(noPermission());
            return true;
        }
        if (args.length == 0) {
            // A player with an opener but without the GUI permission still gets the text balance,
            // provided they hold the balance permission.
            if (menuOpener != null && player.hasPermission(GUI_PERMISSION)) {
                menuOpener.accept(player);
                return true;
            }
            if (!player.hasPermission(BALANCE_PERMISSION)) {
                player.sendMessage(noPermission());
                return true;
            }
            showBalance(player);
            return true;
        }
        // Subcommand names match regardless of case, and any extra arguments after "balance" are
        // ignored.
        if (args[0].equalsIgnoreCase("balance")) {
            if (!player.hasPermission(BALANCE_PERMISSION)) {
                player.sendMessage(noPermission());
                return true;
            }
            showBalance(player);
            return true;
        }
        if (args[0].equalsIgnoreCase("deposit")) {
            handleTransfer(player, args, true);
            return true;
        }
        if (args[0].equalsIgnoreCase("withdraw")) {
            handleTransfer(player, args, false);
            return true;
        }
        if (args[0].equalsIgnoreCase("history")) {
            showHistory(player, args);
            return true;
        }
        sendUsage(player);
        return true;
    }

    /**
     * Adds the stored bank balance to the live wallet balance, for example bank 100 plus wallet
     * 25.50 gives a total of 125.50.
     */
    private void showBalance(final Player player) {
        try {
            final BankAccount account = bank.account(player.getUniqueId(), player.getName());
            final BigDecimal wallet = bank.walletBalance(player.getUniqueId());
            final BigDecimal total = account.balance().add(wallet);

            player.sendMessage(Component.text("Valemark Bank", NamedTextColor.GOLD));
            player.sendMessage(moneyLine("Wallet", wallet));
            player.sendMessage(moneyLine("Bank", account.balance()));
            player.sendMessage(moneyLine("Total", total));
        } catch (final RuntimeException exception) {
            player.sendMessage(messages.component("bank-unavailable"));
        }
    }

    private void handleTransfer(final Player player, final String[] args, final boolean deposit) {
        final String permission = deposit ? DEPOSIT_PERMISSION : WITHDRAW_PERMISSION;
        if (!player.hasPermission(permission)) {
            player.sendMessage(noPermission());
            return;
        }
        // Requires exactly the subcommand plus one amount token, so "/bank deposit 1 000" is
        // rejected rather than reading only "1".
        if (args.length != 2) {
            player.sendMessage(Component.text(
                    deposit ? "Usage: /bank deposit <amount|all>"
                            : "Usage: /bank withdraw <amount|all>",
                    NamedTextColor.YELLOW));
            return;
        }

        final BigDecimal amount;
        try {
            amount = resolveAmount(player, args[1], deposit);
        } catch (final IllegalArgumentException exception) {
            player.sendMessage(Component.text(exception.getMessage(), NamedTextColor.RED));
            return;
        } catch (final RuntimeException exception) {
            player.sendMessage(messages.component("bank-unavailable"));
            return;
        }

        final BankTransferResult result = deposit
                ? bank.deposit(player.getUniqueId(), player.getName(), amount)
                : bank.withdraw(player.getUniqueId(), player.getName(), amount);
        sendTransferResult(player, result, deposit);
    }

    /**
     * "all" resolves to the wallet balance for a deposit and to the bank balance for a withdrawal,
     * and a result of zero or less is rejected here. Any other token goes to BigDecimal after
     * trimming, removing commas and dropping one leading dollar sign, so "$1,250.5" becomes
     * 1250.5.
     */
    private BigDecimal resolveAmount(final Player player, final String token, final boolean deposit) {
        if (token.equalsIgnoreCase("all")) {
            final BigDecimal all = deposit
                    ? bank.walletBalance(player.getUniqueId())
                    : bank.account(player.getUniqueId(), player.getName()).balance();
            if (all.signum() <= 0) {
                throw new IllegalArgumentException(deposit
                        ? "You have no wallet funds to deposit."
                        : "You have no bank funds to withdraw.");
            }
            return all;
        }
        // Commas are removed before the dollar check, so "$1,000" parses. "$$5" keeps one dollar
        // sign and fails.
        String normalized = token.trim().replace(",", "");
        if (normalized.startsWith("$")) {
            normalized = normalized.substring(1);
        }
        try {
            // Zero, negative and exponent forms such as "1e3" all parse here; no range check
            // happens in this method.
            return new BigDecimal(normalized);
        } catch (final NumberFormatException exception) {
            // NumberFormatException is rethrown as a plain message that handleTransfer can show
            // directly.
            throw new IllegalArgumentException("Enter a valid amount or use all.");
        }
    }

    private void sendTransferResult(final Player player,
                                    final BankTransferResult result,
                                    final boolean deposit) {
        // On success, the transferred amount and both resulting balances come from the result
        // rather than being recomputed here.
        if (result.status() == BankTransferStatus.SUCCESS) {
            player.sendMessage(Component.text(
                    (deposit ? "Deposited " : "Withdrew ") + formatMoney(result.amount()) + ".",
                    NamedTextColor.GREEN));
            player.sendMessage(moneyLine("Wallet", result.walletBalance()));
            player.sendMessage(moneyLine("Bank", result.bankBalance()));
            return;
        }
        // The switch expression must cover every enum constant to compile without a default.
        // SUCCESS is listed for that reason and cannot be reached, because of the return above.
        final String message = switch (result.status()) {
            case INVALID_AMOUNT -> "Enter an amount greater than zero.";
            case INSUFFICIENT_WALLET -> "You do not have enough money in your wallet.";
            case INSUFFICIENT_BANK -> "You do not have enough money in your bank.";
            case ECONOMY_REJECTED -> "The economy provider rejected that transfer.";
            case RECOVERY_REQUIRED -> "That bank account is temporarily locked while a transfer is reviewed. Please contact staff.";
            case STORAGE_ERROR -> "The bank could not safely save that transfer. No transfer was completed.";
            case SUCCESS -> throw new IllegalStateException("Success handled above");
        };
        player.sendMessage(Component.text(message, NamedTextColor.RED));
    }

    private void showHistory(final Player player, final String[] args) {
        if (!player.hasPermission(HISTORY_PERMISSION)) {
            player.sendMessage(noPermission());
            return;
        }
        // Accepts either no page argument, which means page 1, or exactly one.
        if (args.length > 2) {
            player.sendMessage(Component.text("Usage: /bank history [page]", NamedTextColor.YELLOW));
            return;
        }
        int page = 1;
        if (args.length == 2) {
            try {
                // Non-numeric input such as "abc" and values below 1 such as "0" or "-2" get the
                // same message.
                page = Integer.parseInt(args[1]);
            } catch (final NumberFormatException exception) {
                player.sendMessage(Component.text("History page must be a positive number.", NamedTextColor.RED));
                return;
            }
            if (page < 1) {
                player.sendMessage(Component.text("History page must be a positive number.", NamedTextColor.RED));
                return;
            }
        }
        // The page and the page total are two separate service calls. A page past the end comes
        // back as an empty list, which the empty check below reports.
        final List<BankTransaction> history = bank.history(
                player.getUniqueId(), page, HISTORY_PAGE_SIZE);
        final int totalPages = bank.historyPages(player.getUniqueId(), HISTORY_PAGE_SIZE);
        if (history.isEmpty()) {
            // An empty first page means there are no transactions at all, while an empty later
            // page only means the page number is too high.
            player.sendMessage(Component.text(page == 1
                    ? "You do not have any bank transactions yet."
                    : "There are no transactions on that page.", NamedTextColor.GRAY));
            return;
        }
        player.sendMessage(Component.text(
                "Bank history — page " + page + "/" + totalPages,
                NamedTextColor.GOLD));
        for (final BankTransaction transaction : history) {
            // Deposits and admin additions show "+" and withdrawals and admin removals show "-".
            // Set and recovery entries show the amount unsigned.
            final String sign = switch (transaction.type()) {
                case DEPOSIT, ADMIN_ADD -> "+";
                case WITHDRAW, ADMIN_REMOVE -> "-";
                case ADMIN_SET, RECOVERY -> "";
            };
            // Each line reads as the type name, the signed amount, an arrow and the balance after,
            // for example "DEPOSIT +<amount> → <balance after>".
            player.sendMessage(Component.text(
                    transaction.type().name() + " "
                            + sign + formatMoney(transaction.amount())
                            + " → "
                            + formatMoney(transaction.balanceAfter()),
                    NamedTextColor.GRAY));
        }
    }

    private void sendUsage(final Player player) {
        player.sendMessage(Component.text(
                "Bank commands: /bank balance, /bank deposit <amount|all>, /bank withdraw <amount|all>, /bank history [page]",
                NamedTextColor.YELLOW));
    }

    /**
     * Suggestions keep this fixed order, and each needs its own permission. The caller lowercases
     * the prefix first, so "DE" still matches "deposit".
     */
    private List<String> availableSubcommands(final Player player, final String prefix) {
        final List<String> values = new ArrayList<>();
        addIfPermitted(values, player, BALANCE_PERMISSION, "balance", prefix);
        addIfPermitted(values, player, DEPOSIT_PERMISSION, "deposit", prefix);
        addIfPermitted(values, player, WITHDRAW_PERMISSION, "withdraw", prefix);
        addIfPermitted(values, player, HISTORY_PERMISSION, "history", prefix);
        return values;
    }

    private static void addIfPermitted(final List<String> values,
                                       final Player player,
                                       final String permission,
                                       final String value,
                                       final String prefix) {
        if (player.hasPermission(permission) && value.startsWith(prefix)) {
            values.add(value);
        }
    }

    @Override
    public List<String> onTabComplete(final CommandSender sender,
                                      final Command command,
                                      final String alias,
                                      final String[] args) {
        // Non-players and players without the base permission get no suggestions at all.
        if (!(sender instanceof Player player) || !player.hasPermission(USE_PERMISSION)) {
            return List.of();
        }
        if (args.length == 1) {
            return availableSubcommands(player, args[0].toLowerCase(Locale.ROOT));
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("deposit")
                || args[0].equalsIgnoreCase("withdraw"))) {
            final String prefix = args[1].toLowerCase(Locale.ROOT);
            // An empty prefix or a partial one like "al" suggests "all"; a digit such as "5"
            // suggests nothing.
            return "all".startsWith(prefix) ? List.of("all") : List.of();
        }
        if (args.length == 2
                && args[0].equalsIgnoreCase("history")
                && player.hasPermission(HISTORY_PERMISSION)) {
            // Page numbers are digits, so the prefix is not lowercased. With 12 pages, the prefix
            // "1" yields 1, 10, 11 and 12.
            final String prefix = args[1];
            // The service is asked for the page count on every completion request for this
            // argument.
            final int pages = bank.historyPages(player.getUniqueId(), HISTORY_PAGE_SIZE);
            final List<String> values = new ArrayList<>();
            for (int page = 1; page <= pages; page++) {
                final String value = Integer.toString(page);
                if (value.startsWith(prefix)) {
                    values.add(value);
                }
            }
            return values;
        }
        return List.of();
    }

    private Component moneyLine(final String label, final BigDecimal amount) {
        return Component.text(label + ": " + formatMoney(amount), NamedTextColor.GRAY);
    }

    private String formatMoney(final BigDecimal amount) {
        // A null amount is formatted as zero, so result fields that are absent still print as a
        // balance line.
        return formatter.format(amount == null ? BigDecimal.ZERO : amount);
    }

    private Component noPermission() {
        return messages.component("no-permission");
    }
}
