/*
 * Starts the plug-in and checks that the stats header reports a version and premium on. It then
 * restarts the plug-in while capturing the FairTrade logger, to see the single enable line and to
 * confirm that the catalogue was saved to trades.yml and read back.
 */
package studio.quadanor.fairtrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.entity.Villager;
import org.junit.jupiter.api.Test;

class StartupTest extends PluginHarness {

    @Test
    void enablesAnswersStatsAndKeepsTheCatalogueAcrossARestart() {
        villager(Villager.Profession.FARMER, 0).acquireTrade(recipe(Material.EMERALD, Material.WHEAT, 20));
        List<String> stats = console("fairtrade stats");
        assertTrue(stats.get(0).matches("FairTrade [0-9][^ ]* - premium on"), stats.get(0));

        List<String> log = new ArrayList<>();
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { log.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        // The handler is removed in finally so it does not stay on the shared logger after this
        // test.
        Logger.getLogger("FairTrade").addHandler(handler);
        try {
            restart();
        } finally {
            Logger.getLogger("FairTrade").removeHandler(handler);
        }
        assertTrue(dataFile("trades.yml").isFile());
        // Across the disable and the new enable, only this one line is logged.
        assertEquals(List.of("FairTrade enabled: 1 trades catalogued, 0 rules active, premium=true"), log);
        assertEquals("  farmer: 1 trades, 0 rules", console("fairtrade stats").get(2));
    }
}
