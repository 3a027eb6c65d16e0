/*
 * Checks the two ways the premium features get switched off. One is premium.enabled set to false
 * in config.yml. The other is a lite flag read from dist.properties on the class path, which wins
 * even when the config says premium is on.
 */
package studio.quadanor.fairtrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.junit.jupiter.api.Test;

class PremiumTest extends PluginHarness {

    @Test
    void premiumOffInConfigTurnsThePremiumFeaturesOff() throws Exception {
        // The villager limit of 1 is set too, so the later trades show that limits are off without
        // premium.
        editConfig("premium.enabled", false);
        editConfig("protection.max-trades-per-villager-per-minute", 1);
        restart();
        Villager farmer = villager(Villager.Profession.FARMER, 0);
        farmer.acquireTrade(recipe(Material.EMERALD, Material.WHEAT, 20));

        assertEquals(List.of("Bulk price edits are a premium feature."), console("fairtrade bulk farmer price 2"));
        assertEquals(List.of("Stock limits are a premium feature."), console("fairtrade bulk farmer stock 2"));
        assertEquals(List.of("Restock timers are a premium feature."), console("fairtrade bulk farmer restock 60"));
        assertEquals(0, plugin.getStore().ruleCount());

        // Rules set another way still leave stock and restocks alone, and no trade is limited.
        plugin.getStore().list("farmer").get(0).setStockLimit(2);
        plugin.getStore().list("farmer").get(0).setRestockSeconds(3600);
        Villager second = villager(Villager.Profession.FARMER, 32);
        second.acquireTrade(recipe(Material.EMERALD, Material.WHEAT, 20));
        // The stock limit of 2 set straight on the entry is not applied, and the offer keeps its
        // 12 uses.
        assertEquals(12, second.getRecipes().get(0).getMaxUses());
        Player steve = server.addPlayer("Steve", false);
        assertTrue(second.trade(steve, 0));
        // A second trade passes although the villager limit is 1.
        assertTrue(second.trade(steve, 0));
        second.restock();
        second.trade(steve, 0);
        second.restock();
        // Each restock resets the uses, paying no heed to the 3600 s timer.
        assertEquals(0, second.getRecipes().get(0).getUses());
    }

    @Test
    void aLiteBuildWinsOverTheConfig() throws Exception {
        write(dir.resolve("dist.properties").toFile(), "lite=true\n");
        server.getPluginManager().disablePlugin(plugin);
        // A class loader rooted at the temp folder puts dist.properties on the plug-in's class
        // path.
        enable(new URLClassLoader(new URL[] {dir.toUri().toURL()}, getClass().getClassLoader()));
        assertTrue(plugin.getConfig().getBoolean("premium.enabled", false));
        assertFalse(plugin.isPremium());
        assertTrue(console("fairtrade stats").get(0).endsWith(" - premium off"));
    }
}
