/*
 * Builds a 27-slot chest menu showing a player's wallet, bank and combined balances, and turns
 * clicks on its two buttons into a chat prompt. open reads both balances through BankService
 * before drawing anything, and if either read throws it sends an unavailable message instead of a
 * menu. onClick recognises the menu by its private Menu holder and blocks every click in it. For
 * the deposit or withdraw slot it closes the menu and hands the player to BankPromptManager, which
 * asks for the amount.
 */
package com.fenrorel.bank.gui;

import com.fenrorel.bank.domain.BankAccount;
import com.fenrorel.bank.format.MoneyFormatter;
import com.fenrorel.bank.message.BankMessages;
import com.fenrorel.bank.service.BankService;
import com.fenrorel.bank.transfer.TransferDirection;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** The chest menu of /bank: the balances, and buttons that ask for a deposit or withdrawal amount. */
public final class BankGui implements Listener {

    /**
     * Slots count from 0 across three rows of nine. Slots 11, 13 and 15 sit in the middle row; 21
     * and 23 sit in the bottom row, under the gaps between the balances.
     */
    private static final int SIZE = 27;
    private static final int WALLET_SLOT = 11;
    private static final int BANK_SLOT = 13;
    private static final int TOTAL_SLOT = 15;
    private static final int DEPOSIT_SLOT = 21;
    private static final int WITHDRAW_SLOT = 23;

    private final BankService bank;
    private final BankPromptManager prompts;
    private final String title;
    private final MoneyFormatter formatter;
    private final BankMessages messages;

    public BankGui(BankService bank,
                   BankPromptManager prompts,
                   String title,
                   MoneyFormatter formatter,
                   BankMessages messages) {
        this.bank = Objects.requireNonNull(bank, "bank");
        this.prompts = Objects.requireNonNull(prompts, "prompts");
        this.title = Objects.requireNonNull(title, "title");
        this.formatter = Objects.requireNonNull(formatter, "formatter");
        this.messages = Objects.requireNonNull(messages, "messages");
    }

    public void open(Player player) {
        BigDecimal bankBalance;
        BigDecimal wallet;
        // Both reads share one try, so a failure in either leaves the menu unopened rather than
        // half filled.
        try {
            BankAccount account = bank.account(player.getUniqueId(), player.getName());
            bankBalance = account.balance();
            wallet = bank.walletBalance(player.getUniqueId());
        } catch (RuntimeException exception) {
            player.sendMessage(messages.component("bank-unavailable"));
            return;
        }
        Inventory inventory = new Menu(title).getInventory();
        inventory.setItem(WALLET_SLOT, item(Material.GOLD_NUGGET, "Wallet", formatter.format(wallet)));
        inventory.setItem(BANK_SLOT, item(Material.GOLD_BLOCK, "Bank", formatter.format(bankBalance)));
        // The total is added here from the two reads: a wallet of 40.00 and a bank of 60.50 show a
        // Total of $100.50.
        inventory.setItem(TOTAL_SLOT, item(Material.EMERALD, "Total", formatter.format(bankBalance.add(wallet))));
        inventory.setItem(DEPOSIT_SLOT, item(Material.LIME_CONCRETE, "Deposit", "Move wallet money into the bank"));
        inventory.setItem(WITHDRAW_SLOT, item(Material.RED_CONCRETE, "Withdraw", "Move bank money into the wallet"));
        player.openInventory(inventory);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // The check uses the holder type, not the title, so another inventory with the same title
        // is not taken for this menu.
        if (!(event.getInventory().getHolder() instanceof Menu)) {
            return;
        }
        // The event is cancelled before the slot is checked, so clicks on the balance items, on
        // empty slots and in the player's own inventory below are all blocked.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // Raw slots 0 to 26 belong to the menu and higher ones to the player's inventory, so only
        // the two button slots yield a direction.
        TransferDirection direction = switch (event.getRawSlot()) {
            case DEPOSIT_SLOT -> TransferDirection.DEPOSIT;
            case WITHDRAW_SLOT -> TransferDirection.WITHDRAW;
            default -> null;
        };
        if (direction != null) {
            player.closeInventory();
            prompts.open(player, direction);
        }
    }

    private static ItemStack item(Material material, String name, String lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(name, NamedTextColor.GOLD));
        meta.lore(List.of(Component.text(lore, NamedTextColor.GRAY)));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Menu exists only to mark inventories as this menu. It passes itself as the owner to
     * createInventory, so getHolder in onClick returns it.
     */
    private static final class Menu implements InventoryHolder {
        private final Inventory inventory;

        private Menu(String title) {
            this.inventory = Bukkit.createInventory(this, SIZE, Component.text(title));
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
