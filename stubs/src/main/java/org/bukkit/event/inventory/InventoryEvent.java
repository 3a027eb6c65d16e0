/* Stand-in for Paper's InventoryEvent: something happens in a player's open view. */
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryEvent extends Event {

    private final InventoryView view;

    protected InventoryEvent(InventoryView view) {
        this.view = view;
    }

    public InventoryView getView() {
        return view;
    }

    /** The view's top inventory, the menu. */
    public Inventory getInventory() {
        return view.getTopInventory();
    }
}
