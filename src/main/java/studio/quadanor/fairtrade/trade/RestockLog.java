/*
 * Remembers when each restock went through, keyed by "merchant:tradeKey", and mirrors those stamps
 * to restocks.yml in the plugin's data folder so cooldowns survive a restart. tryRestock allows a
 * restock when the key has no stamp or its stamp is at least the cooldown old, and stamps it; inside
 * the cooldown it refuses and changes nothing. Every map access, including the async save, goes
 * through this instance's monitor.
 */
package studio.quadanor.fairtrade.trade;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;

import studio.quadanor.fairtrade.FairTradePlugin;

/**
 * Persists the time of the last allowed restock per (merchant, trade key).
 * <p>
 * The stamps are guarded by this log's intrinsic lock, because save runs on the async pool while
 * the main thread stamps.
 */
public final class RestockLog {

    private final FairTradePlugin plugin;
    private final File file;

    /** key -> epoch millis of the last restock that was allowed. */
    private final Map<String, Long> stamps = new HashMap<>();

    public RestockLog(FairTradePlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "restocks.yml");
    }

    /**
     * True, and the key stamped with nowMillis, when the key has no stamp or its last stamp is at
     * least cooldownSeconds old. False, and nothing changed, inside the cooldown.
     */
    public synchronized boolean tryRestock(String key, long cooldownSeconds, long nowMillis) {
        Long last = stamps.get(key);
        if (last != null && nowMillis - last < cooldownSeconds * 1000L) {
            return false;
        }
        stamps.put(key, nowMillis);
        return true;
    }

    /** The key's last stamp, or null when it has none. */
    public synchronized Long get(String key) {
        return stamps.get(key);
    }

    public synchronized void clear() {
        stamps.clear();
    }

    /** Replaces the stamps with the file's; a missing file leaves them empty. */
    public synchronized void load() {
        stamps.clear();
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (String key : yaml.getKeys(false)) {
            stamps.put(key, yaml.getLong(key, 0L));
        }
    }

    /** Writes every stamp; a failed write is only logged. */
    public synchronized void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        for (Map.Entry<String, Long> stamp : stamps.entrySet()) {
            yaml.set(stamp.getKey(), stamp.getValue());
        }
        try {
            yaml.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save restocks.yml: " + e.getMessage());
        }
    }
}
