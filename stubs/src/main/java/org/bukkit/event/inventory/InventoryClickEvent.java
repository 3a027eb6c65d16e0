/* Stand-in for Paper's InventoryClickEvent: a player clicks a raw slot of the open view. */
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryEvent {

    private final int rawSlot;
    private final boolean left;
    private final boolean shift;

    public InventoryClickEvent(InventoryView view, int rawSlot, boolean left, boolean shift) {
        super(view);
        this.rawSlot = rawSlot;
        this.left = left;
        this.shift = shift;
    }

    public Entity getWhoClicked() {
        return getView().getPlayer();
    }

    /** The inventory the raw slot falls in, top or bottom; null outside both. */
    public Inventory getClickedInventory() {
        return getView().getInventory(rawSlot);
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public boolean isLeftClick() {
        return left;
    }

    public boolean isShiftClick() {
        return shift;
    }
}
