/*
 * Keeps an in-memory catalogue of villager trades, keyed first by bucket and then by entry key,
 * and mirrors it to a YAML file in the plugin's data folder. load rebuilds the maps from disk.
 * record merges a trade into an existing entry or adds a new one and schedules a background write.
 * saveAsync lets at most one write run at a time and queues a single rerun if more requests arrive
 * during it. Every map access, including the async write, goes through this instance's monitor.
 */
package studio.quadanor.fairtrade.trade;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;

import studio.quadanor.fairtrade.FairTradePlugin;

/**
 * Persists the catalogue of distinct villager trades, grouped by career bucket.
 * <p>
 * The catalogue lives in {@code trades.yml}. New trades land here through {@link #record}.
 * <p>
 * The in-memory maps are guarded by this store's intrinsic lock, so the file save on the async pool
 * never races an update on the main thread.
 */
public final class TradeStore {

    private final FairTradePlugin plugin;
    private final File file;

    /** bucket -> (key -> entry); buckets are sorted, entries within a bucket keep insertion order. */
    private final Map<String, Map<String, TradeEntry>> entries = new TreeMap<>();

    /** True while an async save is in flight; a save request that lands mid-flush re-runs afterwards. */
    private boolean saving = false;
    /**
     * Set when saveAsync is called while a write is running. Any number of such calls collapse
     * into one extra save once the current one finishes.
     */
    private boolean saveAgain = false;

    public TradeStore(FairTradePlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "trades.yml");
    }

    /**
     * Replaces the whole catalogue. A missing file or a missing "trades" section leaves it empty
     * rather than failing.
     */
    public synchronized void load() {
        entries.clear();
        if (!file.exists()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection buckets = yaml.getConfigurationSection("trades");
        if (buckets == null) {
            return;
        }
        for (String bucket : buckets.getKeys(false)) {
            ConfigurationSection bucketSection = buckets.getConfigurationSection(bucket);
            if (bucketSection == null) {
                continue;
            }
            for (String key : bucketSection.getKeys(false)) {
                ConfigurationSection s = bucketSection.getConfigurationSection(key);
                if (s == null) {
                    continue;
                }
                ItemStack result = s.getItemStack("result");
                // Entries whose result item cannot be read are dropped silently. Non-ItemStack
                // elements of the ingredient list are skipped the same way.
                if (result == null) {
                    continue;
                }
                List<ItemStack> ingredients = new ArrayList<>();
                for (Object o : s.getList("ingredients", Collections.emptyList())) {
                    if (o instanceof ItemStack item) {
                        ingredients.add(item);
                    }
                }
                // Rebuild a recipe just to lean on TradeEntry's capture, then overlay the persisted fields.
                MerchantRecipe probe = new MerchantRecipe(result, 1);
                probe.setIngredients(new ArrayList<>(ingredients));
                // Level 0 is only a placeholder for capture; the persisted levels are added
                // afterwards.
                TradeEntry entry = TradeEntry.capture(bucket, 0, probe);
                for (int level : s.getIntegerList("levels")) {
                    entry.addLevel(level);
                }
                // These defaults match the values save leaves out, so an entry with default
                // settings comes back unchanged.
                entry.setDisabled(s.getBoolean("disabled", false));
                entry.setPriceMultiplier(s.getDouble("priceMultiplier", 1.0));
                entry.setStockLimit(s.getInt("stockLimit", 0));
                entry.setRestockSeconds(s.getLong("restockSeconds", 0L));
                // The entry is filed under the key read from the file, not under the key capture
                // computed.
                entries.computeIfAbsent(bucket, b -> new LinkedHashMap<>()).put(key, entry);
            }
        }
    }

    /**
     * Builds a fresh document from the live maps, so anything removed in memory also disappears
     * from the file. The lock is held through serialisation and the disk write, so main-thread
     * callers wait for it. A failed write is only logged.
     */
    public synchronized void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        for (Map.Entry<String, Map<String, TradeEntry>> bucketEntry : entries.entrySet()) {
            for (TradeEntry entry : bucketEntry.getValue().values()) {
                String path = "trades." + entry.getBucket() + "." + entry.getKey();
                yaml.set(path + ".result", entry.getResultExemplar());
                yaml.set(path + ".ingredients", new ArrayList<>(entry.getIngredients()));
                yaml.set(path + ".levels", new ArrayList<>(entry.getLevels()));
                // Only non-default settings are written, which keeps plain entries down to result,
                // ingredients and levels.
                if (entry.isDisabled()) {
                    yaml.set(path + ".disabled", true);
                }
                if (entry.getPriceMultiplier() != 1.0) {
                    yaml.set(path + ".priceMultiplier", entry.getPriceMultiplier());
                }
                if (entry.getStockLimit() > 0) {
                    yaml.set(path + ".stockLimit", entry.getStockLimit());
                }
                if (entry.getRestockSeconds() > 0) {
                    yaml.set(path + ".restockSeconds", entry.getRestockSeconds());
                }
            }
        }
        try {
            yaml.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save trades.yml: " + e.getMessage());
        }
    }

    /** Serialise and write the catalogue off the main thread. */
    public void saveAsync() {
        // The check and the flag update happen under one lock, so two callers cannot both start a
        // write task.
        synchronized (this) {
            if (saving) {
                saveAgain = true;
                return;
            }
            saving = true;
        }
        // Each in-flight write re-serialises the live map, so edits landing mid-flush are still covered.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            // save takes the monitor itself, so the flag update below needs its own synchronized
            // block.
            save();
            synchronized (TradeStore.this) {
                saving = false;
                if (saveAgain) {
                    saveAgain = false;
                    // Called while still holding the monitor, which is reentrant. Because saving
                    // is already false, this call schedules a fresh task. For example, three
                    // requests during one flush set saveAgain once and produce exactly one extra
                    // write.
                    saveAsync();
                }
            }
        });
    }

    /** Find the catalogued entry in {@code bucket} matching {@code recipe}, or {@code null}. */
    public synchronized TradeEntry find(String bucket, MerchantRecipe recipe) {
        // Linear scan in insertion order; if several entries match, the first catalogued one wins.
        Map<String, TradeEntry> bucketEntries = entries.get(bucket);
        if (bucketEntries == null) {
            return null;
        }
        for (TradeEntry entry : bucketEntries.values()) {
            if (entry.matches(recipe)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Register a trade into {@code bucket}. If an equivalent trade already exists its level is added to it and
     * that entry returned; otherwise a brand-new plain entry is catalogued. Returns the entry either way.
     */
    public synchronized TradeEntry record(String bucket, int level, MerchantRecipe recipe) {
        // A merge only adds the level to the existing entry. Only the new-entry path below
        // schedules a save and logs.
        TradeEntry existing = find(bucket, recipe);
        if (existing != null) {
            existing.addLevel(level);
            return existing;
        }
        TradeEntry entry = TradeEntry.capture(bucket, level, recipe);
        entries.computeIfAbsent(bucket, b -> new LinkedHashMap<>()).put(entry.getKey(), entry);
        saveAsync();
        plugin.getLogger().info("Catalogued " + bucket + " trade: " + describe(recipe));
        return entry;
    }

    public synchronized TradeEntry byKey(String bucket, String key) {
        Map<String, TradeEntry> bucketEntries = entries.get(bucket);
        // Returns null when either the bucket or the key is unknown.
        return bucketEntries == null ? null : bucketEntries.get(key);
    }

    /** A snapshot of {@code bucket}'s entries, in catalogue order. */
    public synchronized List<TradeEntry> list(String bucket) {
        Map<String, TradeEntry> bucketEntries = entries.get(bucket);
        if (bucketEntries == null) {
            return List.of();
        }
        // The copied list is immutable and can be iterated without the lock, but the TradeEntry
        // objects in it are the shared live instances.
        return List.copyOf(bucketEntries.values());
    }

    public synchronized Map<String, Integer> bucketCounts() {
        // A copy is returned, sorted by bucket name, so callers cannot alter the catalogue through
        // it.
        Map<String, Integer> counts = new TreeMap<>();
        for (Map.Entry<String, Map<String, TradeEntry>> e : entries.entrySet()) {
            counts.put(e.getKey(), e.getValue().size());
        }
        return counts;
    }

    /** How many entries in {@code bucket} have a rule. */
    public synchronized int ruleCount(String bucket) {
        Map<String, TradeEntry> bucketEntries = entries.get(bucket);
        if (bucketEntries == null) {
            return 0;
        }
        int n = 0;
        for (TradeEntry entry : bucketEntries.values()) {
            // Only entries whose hasRule reports true are counted. A bucket that does not exist
            // counts as 0.
            if (entry.hasRule()) {
                n++;
            }
        }
        return n;
    }

    public synchronized int entryCount() {
        int n = 0;
        for (Map<String, TradeEntry> bucketEntries : entries.values()) {
            n += bucketEntries.size();
        }
        return n;
    }

    /**
     * Same test as the per-bucket count, summed across all buckets.
     */
    public synchronized int ruleCount() {
        int n = 0;
        for (Map<String, TradeEntry> bucketEntries : entries.values()) {
            for (TradeEntry entry : bucketEntries.values()) {
                if (entry.hasRule()) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Wipe a whole bucket. */
    public synchronized void clearBucket(String bucket) {
        // Changes only the in-memory map; the file changes at the next save.
        entries.remove(bucket);
    }

    /**
     * Needs no lock because it reads only the recipe passed in. For ingredients of 20 WHEAT and a
     * result of 1 EMERALD it gives "20xWHEAT -> 1xEMERALD". Several ingredients are joined with "
     * + ".
     */
    public static String describe(MerchantRecipe recipe) {
        StringBuilder sb = new StringBuilder();
        List<ItemStack> ins = recipe.getIngredients();
        for (int i = 0; i < ins.size(); i++) {
            if (i > 0) {
                sb.append(" + ");
            }
            sb.append(ins.get(i).getAmount()).append('x').append(ins.get(i).getType());
        }
        sb.append(" -> ").append(recipe.getResult().getAmount()).append('x').append(recipe.getResult().getType());
        return sb.toString();
    }
}
