/*
 * Turns clicks in the admin menus into edits of stored trade rules and into moves between the four
 * screens. onClick recognises a menu by its GuiHolder, cancels the click so no items move, and
 * dispatches by screen type using the raw slot, which must match the layout GuiManager draws.
 * Edits change TradeEntry objects taken from the shared TradeStore, call saveAsync, and reopen a
 * newly built screen so the new values show. Group-wide edits and the main Apply button also call
 * applyToLoadedMerchants.
 */
package studio.quadanor.fairtrade.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

import studio.quadanor.fairtrade.FairTradePlugin;
import studio.quadanor.fairtrade.trade.TradeEntry;
import studio.quadanor.fairtrade.trade.TradeStore;

/** Routes clicks in FairTrade menus. See class javadoc on {@link GuiManager} for the layout. */
public final class GuiListener implements Listener {

    private final FairTradePlugin plugin;
    private final TradeStore store;

    public GuiListener(FairTradePlugin plugin) {
        this.plugin = plugin;
        this.store = plugin.getStore();
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof GuiHolder holder)) {
            return;
        }
        // The click is cancelled before any other check, so even clicks in the player's own
        // inventory while a menu is open cannot move or take items.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Only clicks in the top inventory are routed, because there the raw slot equals the menu
        // slot the builder used.
        if (event.getClickedInventory() == null
                || !event.getClickedInventory().equals(event.getView().getTopInventory())) {
            return;
        }
        int slot = event.getRawSlot();
        switch (holder.getType()) {
            case MAIN -> handleMain(player, holder, slot);
            case BUCKET -> handleBucket(player, holder, slot);
            case DETAIL -> handleDetail(player, holder, slot, event.isShiftClick(), event.isLeftClick());
            case BULK -> handleBulk(player, holder, slot);
            default -> {
            }
        }
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onDrag(InventoryDragEvent event) {
        // Drags are cancelled outright because no menu accepts dropped items.
        if (event.getInventory().getHolder() instanceof GuiHolder) {
            event.setCancelled(true);
        }
    }

    // --- Screen 1: trade groups ---

    private void handleMain(Player player, GuiHolder holder, int slot) {
        if (slot == 50) {
            int changed = plugin.getTradeService().applyToLoadedMerchants();
            player.sendMessage(Items.text("Applied rules: " + changed + " offers updated on loaded traders.",
                    NamedTextColor.GREEN));
            plugin.getGuiManager().openMain(player);
            return;
        }
        if (slot == 48) return; // info button
        // Mirror the bucket slot layout of openMain
        List<String> buckets = GuiManager.bucketNames();
        int index = 0;
        int s = 10;
        while (index < buckets.size()) {
            if (s == slot) {
                plugin.getGuiManager().openBucket(player, buckets.get(index), 0);
                return;
            }
            index++;
            if (++s % 9 == 8) s += 2;
        }
    }

    // --- Screen 2: trades within a group ---

    private void handleBucket(Player player, GuiHolder holder, int slot) {
        String bucket = holder.getBucket();
        if (slot == 48) {
            plugin.getGuiManager().openMain(player);
            return;
        }
        if (slot == 50) {
            plugin.getGuiManager().openBulk(player, bucket, 1.0);
            return;
        }
        // The page is not checked here. openBucket clamps it, so Previous on page 0 or a click on
        // an empty arrow slot just redraws the same page.
        if (slot == 45) {
            plugin.getGuiManager().openBucket(player, bucket, holder.getPage() - 1);
            return;
        }
        if (slot == 53) {
            plugin.getGuiManager().openBucket(player, bucket, holder.getPage() + 1);
            return;
        }
        // Any other control-row slot is ignored so it is not read as a trade index.
        if (slot >= 45) return;

        // This must be the same list and sort as openBucket, or a slot would map to a different
        // trade than the one drawn there. For example, page 1 slot 3 gives index 1*45+3 = 48.
        List<TradeEntry> entries = new ArrayList<>(store.list(bucket));
        entries.sort((a, b) -> a.getKey().compareTo(b.getKey()));
        int index = holder.getPage() * GuiManager.PAGE_SIZE + slot;
        if (index >= 0 && index < entries.size()) {
            plugin.getGuiManager().openDetail(player, bucket, entries.get(index).getKey());
        }
    }

    // --- Screen 3: edit one trade ---

    private void handleDetail(Player player, GuiHolder holder, int slot, boolean shift, boolean left) {
        String bucket = holder.getBucket();
        // The trade is looked up again on every click. If it is gone, the player is sent back to
        // the group's first page.
        TradeEntry entry = store.byKey(bucket, holder.getEntryKey());
        if (entry == null) {
            plugin.getGuiManager().openBucket(player, bucket, 0);
            return;
        }
        switch (slot) {
            case 10 -> entry.setDisabled(!entry.isDisabled());
            // Shift steps by 0.5, otherwise by 0.1, then the result is clamped to 0.1 to 10.0 and
            // rounded to one decimal. For example, 1.0 - 0.1 = 0.9, and 0.1 - 0.1 = 0.0 clamps to
            // 0.1.
            case 12 -> entry.setPriceMultiplier(round1(clamp(entry.getPriceMultiplier() - (shift ? 0.5 : 0.1))));
            case 14 -> entry.setPriceMultiplier(round1(clamp(entry.getPriceMultiplier() + (shift ? 0.5 : 0.1))));
            // Any left click, shifted or not, adds one. Every other click subtracts one, never
            // going below 0.
            case 15 -> entry.setStockLimit(left ? entry.getStockLimit() + 1 : Math.max(0, entry.getStockLimit() - 1));
            case 16 -> {
                // The 600- and 60-second steps match the 10m and 1m steps shown on the button.
                long step = shift ? 600 : 60;
                entry.setRestockSeconds(left ? entry.getRestockSeconds() + step : Math.max(0, entry.getRestockSeconds() - step));
            }
            case 22 -> entry.clearRule();
            case 26 -> {
                plugin.getGuiManager().openBucket(player, bucket, 0);
                return;
            }
            default -> {
                return;
            }
        }
        // Only reached after an edit, because Back and unknown slots return earlier without
        // saving.
        store.saveAsync();
        plugin.getGuiManager().openDetail(player, bucket, entry.getKey());
    }

    // --- Screen 4: bulk group actions ---

    private void handleBulk(Player player, GuiHolder holder, int slot) {
        String bucket = holder.getBucket();
        switch (slot) {
            case 10 -> {
                for (TradeEntry entry : store.list(bucket)) entry.setDisabled(true);
                store.saveAsync();
                plugin.getTradeService().applyToLoadedMerchants();
                plugin.getGuiManager().openBulk(player, bucket, holder.getBulkValue());
            }
            case 11 -> {
                for (TradeEntry entry : store.list(bucket)) entry.setDisabled(false);
                store.saveAsync();
                plugin.getTradeService().applyToLoadedMerchants();
                plugin.getGuiManager().openBulk(player, bucket, holder.getBulkValue());
            }
            // The +/- buttons only step the pending multiplier carried in the new holder, so no
            // trade changes until Apply.
            case 14 -> plugin.getGuiManager().openBulk(player, bucket,
                    round1(clamp(holder.getBulkValue() - 0.1)));
            case 16 -> plugin.getGuiManager().openBulk(player, bucket,
                    round1(clamp(holder.getBulkValue() + 0.1)));
            case 22 -> {
                // Uses the pending value as it is. It starts at 1.0 and has been clamped and
                // rounded by every +/- step.
                for (TradeEntry entry : store.list(bucket)) entry.setPriceMultiplier(holder.getBulkValue());
                store.saveAsync();
                int changed = plugin.getTradeService().applyToLoadedMerchants();
                player.sendMessage(Items.text("Set all " + GuiManager.pretty(bucket) + " prices to "
                        + Items.formatMultiplier(holder.getBulkValue()) + " (" + changed + " offers updated).",
                        NamedTextColor.GREEN));
                plugin.getGuiManager().openBucket(player, bucket, 0);
            }
            case 26 -> plugin.getGuiManager().openBucket(player, bucket, 0);
            default -> {
            }
        }
    }

    /**
     * Keeps every multiplier between 0.1 and 10.0.
     */
    private static double clamp(double multiplier) {
        return Math.max(0.1, Math.min(10.0, multiplier));
    }

    /**
     * Rounds to one decimal to remove floating drift from repeated 0.1 steps, so
     * 0.30000000000000004 becomes 0.3.
     */
    private static double round1(double value) {
        return Math.round(value * 10) / 10.0;
    }
}
