/*
 * Feeds villager trades into the trade service at two points. When a merchant gains a new recipe,
 * the service's result decides whether the event is cancelled or its recipe swapped. Shortly after
 * any merchant spawns, its whole recipe list is normalized. Both paths skip merchants for which
 * TradeEntry.bucketOf returns null, and both pass the villager level, or 0 for other merchants
 * such as wandering traders.
 */
package studio.quadanor.fairtrade.listener;

import org.bukkit.Bukkit;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.VillagerAcquireTradeEvent;

import studio.quadanor.fairtrade.FairTradePlugin;
import studio.quadanor.fairtrade.trade.TradeEntry;
import studio.quadanor.fairtrade.trade.TradeService;

/**
 * Hooks villager spawn and acquire-trade events so newly generated and
 * already existing trades pass through the trade service.
 */
public final class TradeListeners implements Listener {

    private final FairTradePlugin plugin;

    public TradeListeners(FairTradePlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onAcquireTrade(VillagerAcquireTradeEvent event) {
        AbstractVillager merchant = event.getEntity();
        String bucket = TradeEntry.bucketOf(merchant);
        if (bucket == null) {
            return; // no profession / unknown role
        }
        // Wandering traders have no level, so 0 is passed; TradeEntry.addLevel ignores values of 0
        // or less.
        int level = merchant instanceof Villager v ? v.getVillagerLevel() : 0;
        TradeService.ApplyResult result =
                plugin.getTradeService().processAcquire(bucket, level, event.getRecipe());
        if (result.blocked()) {
            event.setCancelled(true);
        } else if (result.recipe() != event.getRecipe()) {
            event.setRecipe(result.recipe());
        }
    }

    /**
     * Runs a normalization pass over a merchant's existing recipes shortly
     * after it spawns.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (!(event.getEntity() instanceof AbstractVillager merchant)) {
            return;
        }
        // Delay by 2 ticks.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The entity may have been removed or unloaded during the two-tick wait.
            if (!merchant.isValid()) {
                return;
            }
            String bucket = TradeEntry.bucketOf(merchant);
            if (bucket == null) return;
            int level = merchant instanceof Villager v ? v.getVillagerLevel() : 0;
            plugin.getTradeService().applyToExisting(merchant, bucket, level);
        }, 2L);
    }
}
