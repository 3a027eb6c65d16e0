/*
 * Drives the /fairtrade command through the harness, once as a player and once as the console. It
 * checks the exact messages each subcommand sends back and the state it leaves in the store, the
 * config and the open menu. Each test builds its catalogue by having a spawned villager acquire an
 * offer. It then dispatches command lines with run or console, which return only the messages
 * produced by that one line.
 */
package studio.quadanor.fairtrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.junit.jupiter.api.Test;

import studio.quadanor.fairtrade.gui.GuiHolder;

class CommandTest extends PluginHarness {

    @Test
    void guiOpensForPlayersAndTheConsoleIsToldToUseStats() {
        Player admin = server.addPlayer("Admin", true);
        run(admin, "fairtrade");
        assertEquals(GuiHolder.Type.MAIN, ((GuiHolder) admin.getOpenInventory().getTopInventory().getHolder()).getType());
        // The subcommand is matched without regard to case, so "GUI" opens the same main menu as
        // the bare command.
        run(admin, "fairtrade GUI");
        assertEquals(GuiHolder.Type.MAIN, ((GuiHolder) admin.getOpenInventory().getTopInventory().getHolder()).getType());
        // The console gets this one line and no menu.
        assertEquals(List.of("The GUI needs a player. Try /fairtrade stats from console."), console("fairtrade gui"));
    }

    @Test
    void reloadRereadsConfigAndCatalogue() throws Exception {
        villager(Villager.Profession.FARMER, 0).acquireTrade(recipe(Material.EMERALD, Material.WHEAT, 20));
        String key = plugin.getStore().list("farmer").get(0).getKey();
        // savedTrades waits for pending async saves, so trades.yml on disk holds the farmer entry
        // before it is edited as text.
        savedTrades();
        // The text edit adds a disabled flag under the saved entry, and premium is turned off in
        // config.yml. Reload must pick up both, so the disabled trade counts as the one rule and
        // stats reports premium off.
        write(dataFile("trades.yml"), Files.readString(dataFile("trades.yml").toPath())
                .replace("    - 1\n", "    - 1\n      disabled: true\n"));
        editConfig("premium.enabled", false);

        assertEquals(List.of("FairTrade reloaded: 1 trades catalogued, 1 rules."), console("fairtrade reload"));
        assertTrue(plugin.getStore().byKey("farmer", key).isDisabled());
        assertTrue(console("fairtrade stats").get(0).endsWith(" - premium off"));
    }

    @Test
    void statsListsTotalsAndEachGroup() {
        Villager farmer = villager(Villager.Profession.FARMER, 0);
        farmer.acquireTrade(recipe(Material.EMERALD, Material.WHEAT, 20));
        farmer.acquireTrade(recipe(Material.BREAD, Material.EMERALD, 1));
        villager(Villager.Profession.MASON, 16).acquireTrade(recipe(Material.EMERALD, Material.BRICK, 10));
        // Disabling the second farmer trade is enough to count it as a rule, which gives farmer 1
        // rules and mason 0.
        plugin.getStore().list("farmer").get(1).setDisabled(true);
        // Line zero of the stats output is the version header, so lines one to three are the
        // totals and then one line per group, farmer before mason.
        assertEquals(List.of("Catalogued: 3 trades, rules active: 1", "  farmer: 2 trades, 1 rules",
                "  mason: 1 trades, 0 rules"), console("fairtrade stats").subList(1, 4));
    }

    @Test
    void selftestPassesAndLeavesCatalogueAndConfigAsTheyWere() throws Exception {
        villager(Villager.Profession.FARMER, 0).acquireTrade(recipe(Material.EMERALD, Material.WHEAT, 20));
        // This is set in memory only, so the check after the self-test shows that it puts the live
        // config back.
        plugin.getConfig().set("protection.max-trades-per-player-per-minute", 7);
        List<String> report = console("fairtrade selftest");
        assertEquals("FairTrade self-test passed (18 checks).", report.get(0));
        // The report is the pass line plus one line for each of the 18 checks.
        assertEquals(19, report.size());
        assertEquals(7, plugin.getConfig().getInt("protection.max-trades-per-player-per-minute", 0));

        // Once async saves finish, reloading from disk shows the self-test left no extra group in
        // the catalogue.
        server.getScheduler().awaitAsync();
        console("fairtrade reload");
        assertEquals(List.of("farmer"), List.copyOf(plugin.getStore().bucketCounts().keySet()));
    }

    @Test
    void debugReplenishReportsEachTimedOffer() {
        Villager farmer = villager(Villager.Profession.FARMER, 0);
        farmer.acquireTrade(recipe(Material.EMERALD, Material.WHEAT, 20));
        // With no restock timer set yet, the offer is not reported at all.
        assertEquals(List.of("No loaded merchants have trades with restock timers."), console("fairtrade debug-replenish"));

        console("fairtrade bulk farmer restock 3600");
        farmer.trade(server.addPlayer("Steve", false), 0);
        // The report also runs the replenish: this first one is allowed and resets the uses from 1
        // to 0.
        assertEquals(List.of("Replenish 20xWHEAT -> 1xEMERALD on farmer: allowed (cooldown 3600s)"),
                console("fairtrade debug-replenish"));
        assertEquals(0, farmer.getRecipes().get(0).getUses());
        farmer.trade(server.addPlayer("Alex", false), 0);
        // A second replenish inside the 3600 s cooldown is blocked, and the offer keeps its one
        // use.
        assertEquals(List.of("Replenish 20xWHEAT -> 1xEMERALD on farmer: BLOCKED by restock timer (cooldown 3600s)"),
                console("fairtrade debug-replenish"));
        assertEquals(1, farmer.getRecipes().get(0).getUses());
    }

    @Test
    void tabCompletionUsageAndPermission() {
        villager(Villager.Profession.FARMER, 0).acquireTrade(recipe(Material.EMERALD, Material.WHEAT, 20));
        Player admin = server.addPlayer("Admin", true);
        assertEquals(List.of("reload"), server.tabComplete(admin, "fairtrade RE"));
        // "all" is offered after the matching bucket name even though it does not start with the
        // typed "f".
        assertEquals(List.of("farmer", "all"), server.tabComplete(admin, "fairtrade bulk f"));
        assertEquals(List.of("enable", "disable", "price", "stock", "restock"), server.tabComplete(admin, "fairtrade bulk farmer "));
        // No completions are offered for the multiplier value.
        assertEquals(List.of(), server.tabComplete(admin, "fairtrade bulk farmer price "));
        // An unknown subcommand gets the usage line.
        assertEquals(List.of("Usage: /fairtrade [gui|reload|apply|stats|bulk|selftest]"), run(admin, "fairtrade sell"));

        Player guest = server.addPlayer("Guest", false);
        // A player without permission is refused before the subcommand runs: no menu opens and no
        // rule is made.
        assertEquals(List.of("You do not have permission to use this command."), run(guest, "fairtrade bulk farmer disable"));
        assertNull(guest.getOpenInventory());
        assertEquals(0, plugin.getStore().ruleCount());
    }
}
