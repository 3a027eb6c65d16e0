/*
 * Marks an inventory as one of the admin menus and records which screen it shows and which group,
 * trade and page it belongs to. The click handler can then route a click from the holder alone.
 * Each opened menu gets a new holder, and only the bulk multiplier and the inventory reference
 * change after construction.
 */
package studio.quadanor.fairtrade.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * InventoryHolder that tags every FairTrade menu so the click handler only
 * reacts on our own inventories. Carries the navigation context for the view.
 */
public final class GuiHolder implements InventoryHolder {

    public enum Type {
        /** The trade-group list. */
        MAIN,
        /** The trades inside one group. {@code bucket} is set. */
        BUCKET,
        /** The editor for one trade. {@code bucket} and {@code entryKey} are set. */
        DETAIL,
        /** Bulk actions for one group. {@code bucket} is set. */
        BULK
    }

    private final Type type;
    private final String bucket;
    private final String entryKey;
    private final int page;
    /**
     * Starts at 1.0. openBulk overwrites it right after construction, and each +/- click reads it
     * to build the next holder's value.
     */
    private double bulkValue = 1.0;
    private Inventory inventory;

    public GuiHolder(Type type, String bucket, String entryKey, int page) {
        this.type = type;
        this.bucket = bucket;
        this.entryKey = entryKey;
        this.page = page;
    }

    public Type getType() { return type; }

    public String getBucket() { return bucket; }

    public String getEntryKey() { return entryKey; }

    public int getPage() { return page; }

    /** Working multiplier for the bulk menu, carried across its +/- buttons. */
    public double getBulkValue() { return bulkValue; }

    public void setBulkValue(double bulkValue) { this.bulkValue = bulkValue; }

    /**
     * Set by the menu builder just after the inventory is created, because createInventory needs
     * this holder first.
     */
    public void setInventory(Inventory inventory) { this.inventory = inventory; }

    @Override
    public Inventory getInventory() { return inventory; }
}
