/*
 * Stand-in for Paper's Player: a name, op or not, the messages it is sent, its own inventory and
 * the menu it has open. A click or a drag in that menu fires the event a Paper server fires, and
 * moves the items unless the event is cancelled.
 */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class Player extends Entity implements CommandSender {

    private final String name;
    private final boolean op;
    private final List<String> messages = new ArrayList<>();
    private final Inventory inventory = new Inventory(null, 36);
    private InventoryView view;

    public Player(String name, boolean op) {
        this.name = name;
        this.op = op;
    }

    @Override
    public String getName() {
        return name;
    }

    /** Ops hold every permission, others none. */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(Component message) {
        messages.add(PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public List<String> getMessages() {
        return messages;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public InventoryView openInventory(Inventory top) {
        view = new InventoryView(top, inventory, this);
        return view;
    }

    public InventoryView getOpenInventory() {
        return view;
    }

    /** Clicks a raw slot of the open view; unless cancelled, the item there is picked up. */
    public boolean click(int rawSlot, boolean left, boolean shift) {
        InventoryView clicked = view;
        InventoryClickEvent event = new InventoryClickEvent(clicked, rawSlot, left, shift);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        clicked.getInventory(rawSlot).setItem(clicked.convertSlot(rawSlot), null);
        return true;
    }

    /** Drags an item over raw slots of the open view; unless cancelled, a copy lands in each. */
    public boolean drag(ItemStack item, int... rawSlots) {
        InventoryDragEvent event = new InventoryDragEvent(view);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        for (int rawSlot : rawSlots) {
            view.getInventory(rawSlot).setItem(view.convertSlot(rawSlot), item.clone());
        }
        return true;
    }
}
