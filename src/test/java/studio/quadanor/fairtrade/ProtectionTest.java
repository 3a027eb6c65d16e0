/*
 * Checks the trade protection limits and the restock timers through trades on spawned villagers. A
 * trade over a limit is cancelled and the trader is told, while opped players and the console get
 * one alert naming the limit. Limits are read from the config, where 0 turns a limit off, and the
 * restock cooldown is kept across a restart. The last test calls ProtectionService directly and
 * reads its private history maps by reflection to see that old timestamps are pruned.
 */
package studio.quadanor.fairtrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.junit.jupiter.api.Test;

import studio.quadanor.fairtrade.trade.ProtectionService;

class ProtectionTest extends PluginHarness {

    private static final String BLOCKED = "This trader needs a breather. Try again shortly.";

    @Test
    void aTradeOverTheLimitIsCancelledAndAlertedOnce() throws Exception {
        // Reload makes the new villager limit of 2 take effect.
        editConfig("protection.max-trades-per-villager-per-minute", 2);
        console("fairtrade reload");
        Villager farmer = villager(Villager.Profession.FARMER, 0);
        farmer.acquireTrade(recipe(Material.EMERALD, Material.WHEAT, 20));
        Player admin = server.addPlayer("Admin", true);
        Player guest = server.addPlayer("Guest", false);
        Player steve = server.addPlayer("Steve", false);

        assertTrue(farmer.trade(steve, 0));
        assertTrue(farmer.trade(steve, 0));
        // The third and fourth trades within the minute are cancelled, so the uses stay at 2.
        assertFalse(farmer.trade(steve, 0));
        assertFalse(farmer.trade(steve, 0));
        assertEquals(2, farmer.getRecipes().get(0).getUses());
        // The trader gets a message for each cancelled trade.
        assertEquals(List.of(BLOCKED, BLOCKED), steve.getMessages());
        String alert = "[FairTrade] blocked Steve from 20xWHEAT -> 1xEMERALD (villager limit)";
        // The admin is alerted once even though two trades were blocked, and the guest, lacking
        // permission, gets nothing.
        assertEquals(List.of(alert), admin.getMessages());
        assertEquals(List.of(), guest.getMessages());
        assertEquals(1, server.getConsoleSender().getMessages().stream().filter(alert::equals).count());
    }

    @Test
    void locationPlayerAndDailyLimitsCountTheirOwnTrades() {
        Villager a = villager(Villager.Profession.FARMER, 0);
        a.acquireTrade(recipe(Material.EMERALD, Material.WHEAT, 20));
        a.acquireTrade(recipe(Material.BREAD, Material.EMERALD, 1));
        // x=0 and x=15 fall in the same 16-block chunk and x=16 starts the next one, which is what
        // the location limit counts by.
        Villager sameChunk = villager(Villager.Profession.FARMER, 15, recipe(Material.EMERALD, Material.WHEAT, 20));
        Villager nextChunk = villager(Villager.Profession.FARMER, 16, recipe(Material.EMERALD, Material.WHEAT, 20));
        Player admin = server.addPlayer("Admin", true);

        // Limits set straight on the live config take effect without a reload.
        plugin.getConfig().set("protection.max-trades-per-location-per-minute", 1);
        assertTrue(a.trade(server.addPlayer("P1", false), 0));
        assertFalse(sameChunk.trade(server.addPlayer("P2", false), 0));
        assertTrue(nextChunk.trade(server.addPlayer("P3", false), 0));
        // Setting 0 turns the limit off again, so later trades in this chunk are not blocked.
        plugin.getConfig().set("protection.max-trades-per-location-per-minute", 0);

        plugin.getConfig().set("protection.max-trades-per-player-per-minute", 1);
        Player p4 = server.addPlayer("P4", false);
        // P4's one trade, on the bread offer, uses up the player limit across traders.
        assertTrue(a.trade(p4, 1));
        assertFalse(nextChunk.trade(p4, 0));
        plugin.getConfig().set("protection.max-trades-per-player-per-minute", 0);

        plugin.getConfig().set("protection.daily-trade-limit-per-player", 1);
        Player p5 = server.addPlayer("P5", false);
        assertTrue(a.trade(p5, 0));
        // P5's second wheat-for-emerald trade, on another villager, is blocked by the daily limit,
        // while the bread offer on the first villager still goes through.
        assertFalse(sameChunk.trade(p5, 0));
        assertTrue(a.trade(p5, 1));

        // Each alert names the limit that blocked the trade.
        assertEquals(List.of("[FairTrade] blocked P2 from 20xWHEAT -> 1xEMERALD (location limit)",
                "[FairTrade] blocked P4 from 20xWHEAT -> 1xEMERALD (player limit)",
                "[FairTrade] blocked P5 from 20xWHEAT -> 1xEMERALD (daily limit)"), admin.getMessages());
    }

    @Test
    void restockTimersHoldAndSurviveARestart() throws Exception {
        Villager farmer = villager(Villager.Profession.FARMER, 0);
        farmer.acquireTrade(recipe(Material.EMERALD, Material.WHEAT, 20));
        Player steve = server.addPlayer("Steve", false);
        // Sets a 1 second restock cooldown for the farmer group.
        console("fairtrade bulk farmer restock 1");

        farmer.trade(steve, 0);
        // The first restock is allowed and resets the uses.
        farmer.restock();
        assertEquals(0, farmer.getRecipes().get(0).getUses());
        farmer.trade(steve, 0);
        // Within the second, the restock is refused and the use stays.
        farmer.restock();
        assertEquals(1, farmer.getRecipes().get(0).getUses());
        // After more than the cooldown, the restock goes through again.
        Thread.sleep(1100);
        farmer.restock();
        assertEquals(0, farmer.getRecipes().get(0).getUses());

        console("fairtrade bulk farmer restock 3600");
        farmer.trade(steve, 0);
        // The stamp from before the restart is read back from disk, so the 3600 s cooldown still
        // blocks.
        restart();
        farmer.restock();
        assertEquals(1, farmer.getRecipes().get(0).getUses());
    }

    @Test
    void historyKeptWhileLimitsAreOffHoldsOnlyTheLastMinute() throws Exception {
        ProtectionService protection = plugin.getProtection();
        UUID player = UUID.randomUUID();
        for (int i = 0; i < 3; i++) {
            // Three trades 61 s apart, each on a new villager and location but by one player; at
            // 122000 ms the two earlier ones are more than a minute old.
            protection.checkTrade(UUID.randomUUID(), "world:" + i + ",0", player, null, i * 61_000L);
        }
        for (String name : List.of("villagerTradeTimes", "locationTradeTimes", "playerTradeTimes")) {
            Field field = ProtectionService.class.getDeclaredField(name);
            field.setAccessible(true);
            // The sizes are summed over all keys, so stale timestamps held under the other
            // villagers and locations must be dropped too, not only those of the current key.
            Map<?, Deque<?>> times = (Map<?, Deque<?>>) field.get(protection);
            assertEquals(1, times.values().stream().mapToInt(Deque::size).sum(), name);
        }
    }
}
