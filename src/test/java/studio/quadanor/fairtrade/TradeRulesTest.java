/*
 * Checks how offers become catalogue entries and how group rules rewrite them. It covers which
 * merchants are catalogued and under which group, and that entries keep the villager level and
 * ingredients in trades.yml. It checks that prices scale from the catalogued price, not the live
 * one, and that bulk commands validate their arguments, save and report counts. Rules reach offers
 * at three points: when a merchant acquires a trade, when a command applies them to loaded
 * traders, and two ticks after a merchant spawns with offers.
 */
package studio.quadanor.fairtrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Villager;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import studio.quadanor.fairtrade.trade.TradeEntry;

class TradeRulesTest extends PluginHarness {

    @Test
    void acquiredTradesAreCataloguedPerGroupAndSaved() {
        Villager farmer = villager(Villager.Profession.FARMER, 0);
        // The level at acquire time is what gets stored in the entry's levels list.
        farmer.setVillagerLevel(2);
        farmer.acquireTrade(recipe(Material.EMERALD, Material.WHEAT, 20));
        // Nitwits and villagers without a profession are not catalogued, as the saved groups show.
        villager(Villager.Profession.NITWIT, 5).acquireTrade(recipe(Material.EMERALD, Material.PAPER, 24));
        villager(Villager.Profession.NONE, 6).acquireTrade(recipe(Material.EMERALD, Material.PAPER, 24));
        world.spawn(new Location(world, 9, 64, 0), WanderingTrader.class, t -> { })
                .acquireTrade(recipe(Material.FISHING_ROD, Material.EMERALD, 3));

        ConfigurationSection trades = savedTrades().getConfigurationSection("trades");
        // Only farmer and wandering_trader appear, in that order.
        assertEquals(List.of("farmer", "wandering_trader"), List.copyOf(trades.getKeys(false)));
        ConfigurationSection entry = trades.getConfigurationSection("farmer." + farmerEntry().getKey());
        assertEquals(List.of(2), entry.getIntegerList("levels"));
        // Ingredients are saved as item stacks, so the amount of 20 survives.
        assertEquals(20, ((ItemStack) entry.getList("ingredients", null).get(0)).getAmount());
    }

    @Test
    void rulesApplyOnAcquireFromTheCataloguedPrice() {
        Villager first = villager(Villager.Profession.FARMER, 0);
        first.acquireTrade(recipe(Material.EMERALD, Material.WHEAT, 20));
        first.acquireTrade(recipe(Material.BREAD, Material.EMERALD, 40));
        // Price 2.0 reprices the live offers at once: 20 wheat becomes 40, and 40 emeralds would
        // be 80 but shows 64.
        console("fairtrade bulk farmer price 2.0");
        console("fairtrade bulk farmer stock 3");
        // The first merchant's offers were repriced live; applying again must not compound.
        console("fairtrade apply");
        // Apply starts from the catalogued 20 and 40, so the offers stay at 40 and 64 instead of
        // doubling again.
        assertEquals(40, wants(first.getRecipes().get(0)));
        assertEquals(64, wants(first.getRecipes().get(1)));

        Villager second = villager(Villager.Profession.FARMER, 40);
        // A new merchant acquiring the same offer gets the doubled price, and the stock limit of 3
        // becomes its max uses.
        assertTrue(second.acquireTrade(recipe(Material.EMERALD, Material.WHEAT, 20)));
        assertEquals(40, wants(second.getRecipes().get(0)));
        assertEquals(3, second.getRecipes().get(0).getMaxUses());

        // Scaling starts again from the catalogued prices: 20 × 0.1 = 2 and 40 × 0.1 = 4, not the
        // live 40 and 64.
        console("fairtrade bulk farmer price 0.1");
        assertEquals(2, wants(first.getRecipes().get(0)));
        assertEquals(4, wants(first.getRecipes().get(1)));

        console("fairtrade bulk farmer disable");
        // With the group disabled, the acquire is refused and the loaded trader loses every farmer
        // offer.
        assertFalse(second.acquireTrade(recipe(Material.BREAD, Material.EMERALD, 1)));
        assertEquals(List.of(), first.getRecipes());
    }

    @Test
    void spawnedMerchantsHaveTheirOffersRewrittenTwoTicksLater() {
        villager(Villager.Profession.FARMER, 0).acquireTrade(recipe(Material.EMERALD, Material.WHEAT, 20));
        villager(Villager.Profession.LIBRARIAN, 16).acquireTrade(recipe(Material.EMERALD, Material.PAPER, 24));
        console("fairtrade bulk farmer disable");
        console("fairtrade bulk librarian price 1.5");

        // These offers come with the spawn rather than by an acquire, and they are rewritten
        // later.
        Villager farmer = villager(Villager.Profession.FARMER, 32, recipe(Material.EMERALD, Material.WHEAT, 20),
                recipe(Material.BREAD, Material.EMERALD, 1));
        Villager librarian = villager(Villager.Profession.LIBRARIAN, 48, recipe(Material.EMERALD, Material.PAPER, 24));
        // One tick is not enough; after the second tick the disabled wheat offer is gone.
        server.getScheduler().tick(1);
        assertEquals(2, farmer.getRecipes().size());
        server.getScheduler().tick(1);
        assertEquals(List.of(Material.BREAD), farmer.getRecipes().stream().map(r -> r.getResult().getType()).toList());
        // The librarian's 24 paper times 1.5 gives 36.
        assertEquals(36, wants(librarian.getRecipes().get(0)));
        // The bread offer was unseen, so it is catalogued as it is.
        assertEquals(2, plugin.getStore().list("farmer").size());
    }

    @Test
    void applyReportsTheOffersItChanged() {
        Villager farmer = villager(Villager.Profession.FARMER, 0);
        farmer.acquireTrade(recipe(Material.EMERALD, Material.WHEAT, 20));
        farmer.acquireTrade(recipe(Material.BREAD, Material.EMERALD, 1));
        // Only the wheat entry has a rule, so one of the two offers changes: 20 × 1.5 = 30.
        farmerEntry().setPriceMultiplier(1.5);
        assertEquals(List.of("FairTrade applied rules: 1 offers updated on loaded traders."), console("fairtrade apply"));
        assertEquals(30, wants(farmer.getRecipes().get(0)));
    }

    @Test
    void bulkEditsTheGroupSavesAndReports() {
        Villager farmer = villager(Villager.Profession.FARMER, 0);
        farmer.acquireTrade(recipe(Material.EMERALD, Material.WHEAT, 20));
        villager(Villager.Profession.LIBRARIAN, 16).acquireTrade(recipe(Material.EMERALD, Material.PAPER, 24));

        // The trade count is the number of catalogue entries touched; the live count is the number
        // of offers changed on loaded traders.
        assertEquals(List.of("Bulk restock applied to 1 trades in Farmer (1 live offers updated)."),
                console("fairtrade bulk farmer restock 600"));
        // "ALL" is matched without regard to case and covers both groups.
        assertEquals(List.of("Bulk stock applied to 2 trades in all groups (2 live offers updated)."),
                console("fairtrade bulk ALL stock 5"));
        ConfigurationSection saved = savedTrades().getConfigurationSection("trades.farmer." + farmerEntry().getKey());
        // Both rules are written to the entry's section in trades.yml, and the stock limit becomes
        // the live offer's max uses.
        assertEquals(600L, saved.getLong("restockSeconds", 0));
        assertEquals(5, saved.getInt("stockLimit", 0));
        assertEquals(5, farmer.getRecipes().get(0).getMaxUses());
    }

    @Test
    void bulkRefusesBadInputAndChangesNothing() {
        villager(Villager.Profession.FARMER, 0).acquireTrade(recipe(Material.EMERALD, Material.WHEAT, 20));
        // A valid change comes first, so the checks below can see that the bad commands left it as
        // it was.
        console("fairtrade bulk farmer price 1.5");
        // Each bad line must give exactly this one message.
        String[][] cases = {
            {"fairtrade bulk farmer", "Usage: /fairtrade bulk <bucket|all> <enable|disable|price <x>|stock <uses>|restock <seconds>>"},
            {"fairtrade bulk cleric disable", "Unknown or empty bucket 'cleric'. Known: farmer"},
            {"fairtrade bulk farmer sell", "Unknown bulk action 'sell'."},
            {"fairtrade bulk farmer price", "Usage: /fairtrade bulk farmer price <multiplier>"},
            {"fairtrade bulk farmer price cheap", "Not a number: cheap"},
            {"fairtrade bulk farmer price 10.5", "Multiplier must be between 0.1 and 10.0."},
            {"fairtrade bulk farmer price 0.09", "Multiplier must be between 0.1 and 10.0."},
            {"fairtrade bulk farmer price NaN", "Multiplier must be between 0.1 and 10.0."},
            {"fairtrade bulk farmer stock -1", "Uses must be 0 (natural) or more."},
            {"fairtrade bulk farmer restock 1.5", "Not a number: 1.5"},
            {"fairtrade bulk farmer restock -60", "Seconds must be 0 (natural) or more."},
        };
        for (String[] c : cases) {
            assertEquals(List.of(c[1]), console(c[0]), c[0]);
        }
        TradeEntry entry = farmerEntry();
        // The multiplier is still 1.5, and no stock, restock or disable rule was added.
        assertEquals(1.5, entry.getPriceMultiplier());
        assertEquals(0, entry.getStockLimit());
        assertEquals(0, entry.getRestockSeconds());
        assertFalse(entry.isDisabled());
        // Naming an unknown bucket does not create it.
        assertNull(plugin.getStore().byKey("cleric", entry.getKey()));
    }

    private TradeEntry farmerEntry() {
        return plugin.getStore().list("farmer").get(0);
    }

}
