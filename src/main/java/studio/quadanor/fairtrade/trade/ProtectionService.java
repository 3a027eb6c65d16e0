/*
 * Limits accepted trades by cancelling PlayerTradeEvent when any of four counters is exhausted,
 * and cancels villager restocks that the RestockLog reports as not yet due. onPlayerTrade resolves
 * the merchant's bucket, its stored TradeEntry and a chunk key, then asks checkTrade for a
 * verdict. checkTrade reads its limits from the plugin config on every call, so config changes
 * take effect on the next trade. All counters live in in-memory HashMaps that both handlers share
 * and that resetCounters clears together. A blocked trade notifies the player, and at most once
 * per 30 seconds per verdict and merchant it also alerts the console and admins.
 */
package studio.quadanor.fairtrade.trade;

import io.papermc.paper.event.player.PlayerTradeEvent;

import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.VillagerReplenishTradeEvent;
import org.bukkit.inventory.MerchantRecipe;

import studio.quadanor.fairtrade.FairTradePlugin;

/**
 * Community protection layer (premium). Enforces rolling 60s limits on
 * accepted trades per villager, per location (chunk) and per player, plus a
 * per-trade daily limit, at the {@link PlayerTradeEvent} seam, cancelling
 * overflow server-side. It also guards replenish so restock-seconds rules
 * are honoured, and sends a deduplicated staff alert on blocked trades.
 *
 * The listeners are gated on {@link FairTradePlugin#isPremium()}.
 */
public final class ProtectionService implements Listener {

    /**
     * Each blocked value names the first limit that was hit. checkTrade tests the limits in
     * declaration order, so a trade over several limits reports only the earliest.
     */
    public enum Verdict { ALLOWED, BLOCKED_VILLAGER, BLOCKED_LOCATION, BLOCKED_PLAYER, BLOCKED_DAILY }

    /**
     * Length of the rolling window; prune discards timestamps older than this.
     */
    private static final long WINDOW_MILLIS = 60_000L;
    private static final long ALERT_COOLDOWN_MILLIS = 30_000L;

    private final FairTradePlugin plugin;
    private final TradeStore store;
    private final RestockLog restockLog;

    /**
     * Each deque holds accept times in the order checkTrade appended them, oldest first, and prune
     * relies on that order.
     */
    private final Map<UUID, Deque<Long>> villagerTradeTimes = new HashMap<>();
    private final Map<UUID, Deque<Long>> playerTradeTimes = new HashMap<>();
    private final Map<String, Deque<Long>> locationTradeTimes = new HashMap<>();
    /** key = "{player}:{date}:{tradeKey}" -> count. */
    private final Map<String, Integer> dailyCounts = new HashMap<>();
    /** The date of the counts in dailyCounts; the first count on a new date clears older ones. */
    private LocalDate countsDate;
    /**
     * Last alert time per "verdict:merchantId" key, used to suppress repeat alerts within
     * ALERT_COOLDOWN_MILLIS.
     */
    private final Map<String, Long> lastAlert = new HashMap<>();

    public ProtectionService(FairTradePlugin plugin, TradeStore store) {
        this.plugin = plugin;
        this.store = store;
        this.restockLog = new RestockLog(plugin);
        // The restock log is loaded once here, before any replenish event can consult it.
        this.restockLog.load();
    }

    public RestockLog getRestockLog() {
        return restockLog;
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPlayerTrade(PlayerTradeEvent event) {
        if (!plugin.isPremium()) {
            return;
        }
        AbstractVillager merchant = event.getVillager();
        // A null merchant, an unknown bucket or a trade missing from the store leaves tradeKey
        // null, which skips the daily limit. A null merchant also skips the villager and location
        // limits, but the player limit still applies.
        String bucket = merchant == null ? null : TradeEntry.bucketOf(merchant);
        TradeEntry entry = bucket == null ? null : store.find(bucket, event.getTrade());
        String tradeKey = entry == null ? null : entry.getKey();
        Verdict verdict = checkTrade(
                merchant == null ? null : merchant.getUniqueId(),
                locationKey(merchant),
                event.getPlayer().getUniqueId(),
                tradeKey,
                System.currentTimeMillis());
        if (verdict == Verdict.ALLOWED) {
            return;
        }
        // Cancelling stops the trade server-side. The blocked-message config value is parsed with
        // & colour codes and falls back to the built-in text.
        event.setCancelled(true);
        String message = plugin.getConfig().getString("protection.blocked-message",
                "&cThis trader needs a breather. Try again shortly.");
        event.getPlayer().sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(message));
        alert(event.getPlayer(), verdict, merchant, entry);
    }

    /**
     * Consult RestockLog for cooldown during replenish. If the trade isn't
     * due, cancel the replenish so vanilla refresh can't repopulate the
     * uses early.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onReplenish(VillagerReplenishTradeEvent event) {
        if (!plugin.isPremium()) {
            return;
        }
        AbstractVillager merchant = event.getEntity();
        String bucket = TradeEntry.bucketOf(merchant);
        if (bucket == null) return;
        TradeEntry entry = store.find(bucket, event.getRecipe());
        // Only stored trades with a positive restock time are gated; every other replenish
        // proceeds untouched.
        if (entry == null || entry.getRestockSeconds() <= 0L) {
            return;
        }
        boolean allowed = checkRestock(merchant.getUniqueId(), entry.getKey(),
                entry.getRestockSeconds(), System.currentTimeMillis());
        if (!allowed) {
            event.setCancelled(true);
        }
    }

    /**
     * Rolling-window check for an accepted trade. Blocked attempts are not
     * recorded, so hammering a limit cannot extend the window.
     */
    public Verdict checkTrade(UUID merchantId, String locationKey, UUID playerId,
                              String tradeKey, long nowMillis) {
        // A limit of 0 or less, which is the default, turns that check off. For example, a
        // villager limit of 3 blocks the fourth accept within any 60-second span.
        int villagerLimit = plugin.getConfig().getInt("protection.max-trades-per-villager-per-minute", 0);
        if (villagerLimit > 0 && merchantId != null) {
            Deque<Long> times = villagerTradeTimes.computeIfAbsent(merchantId, k -> new ArrayDeque<>());
            prune(times, nowMillis);
            if (times.size() >= villagerLimit) return Verdict.BLOCKED_VILLAGER;
        }
        int locationLimit = plugin.getConfig().getInt("protection.max-trades-per-location-per-minute", 0);
        if (locationLimit > 0 && locationKey != null) {
            Deque<Long> times = locationTradeTimes.computeIfAbsent(locationKey, k -> new ArrayDeque<>());
            prune(times, nowMillis);
            if (times.size() >= locationLimit) return Verdict.BLOCKED_LOCATION;
        }
        int playerLimit = plugin.getConfig().getInt("protection.max-trades-per-player-per-minute", 0);
        if (playerLimit > 0) {
            Deque<Long> times = playerTradeTimes.computeIfAbsent(playerId, k -> new ArrayDeque<>());
            prune(times, nowMillis);
            if (times.size() >= playerLimit) return Verdict.BLOCKED_PLAYER;
        }
        int dailyLimit = plugin.getConfig().getInt("protection.daily-trade-limit-per-player", 0);
        if (dailyLimit > 0 && tradeKey != null) {
            // The key embeds today's date in the system default time zone, so daily counts start
            // again when the local date changes.
            String key = playerId + ":" + LocalDate.now() + ":" + tradeKey;
            if (dailyCounts.getOrDefault(key, 0) >= dailyLimit) return Verdict.BLOCKED_DAILY;
        }

        // Recording happens only after every check has passed, so a trade blocked by a later limit
        // adds nothing to the earlier windows either. Timestamps are recorded even for limits
        // currently set to 0, so a limit enabled later sees recent history; record prunes them, and
        // daily counts of past dates are cleared, so neither grows past the current window or day.
        if (merchantId != null) {
            record(villagerTradeTimes, merchantId, nowMillis);
        }
        if (locationKey != null) {
            record(locationTradeTimes, locationKey, nowMillis);
        }
        record(playerTradeTimes, playerId, nowMillis);
        if (tradeKey != null) {
            LocalDate today = LocalDate.now();
            if (!today.equals(countsDate)) {
                dailyCounts.clear();
                countsDate = today;
            }
            String key = playerId + ":" + today + ":" + tradeKey;
            dailyCounts.merge(key, 1, Integer::sum);
        }
        return Verdict.ALLOWED;
    }

    /**
     * Restock-cooldown gate, keyed on (merchant, trade-key).
     */
    public boolean checkRestock(UUID merchantId, String tradeKey, long cooldownSeconds, long nowMillis) {
        // The log key joins the merchant UUID and the trade key, so each villager's copy of a
        // trade has its own cooldown. The decision itself is made by RestockLog.tryRestock.
        return restockLog.tryRestock(merchantId + ":" + tradeKey, cooldownSeconds, nowMillis);
    }

    /** Clears all counters (rolling windows, daily counts, alert dedup and the restock log). */
    public void resetCounters() {
        villagerTradeTimes.clear();
        playerTradeTimes.clear();
        locationTradeTimes.clear();
        dailyCounts.clear();
        lastAlert.clear();
        restockLog.clear();
    }

    private static String locationKey(AbstractVillager merchant) {
        // Shifting block coordinates right by 4 gives chunk coordinates rounded down: blockX 17
        // gives 1, and blockX -1 gives -1. All villagers in one chunk of one world therefore share
        // a "world:chunkX,chunkZ" counter.
        if (merchant == null || merchant.getWorld() == null) return null;
        return merchant.getWorld().getName() + ":"
                + (merchant.getLocation().getBlockX() >> 4) + ","
                + (merchant.getLocation().getBlockZ() >> 4);
    }

    private void alert(Player trader, Verdict verdict, AbstractVillager merchant, TradeEntry entry) {
        if (!plugin.getConfig().getBoolean("protection.alerts", true)) return;
        // Alerts for unknown merchants share the "?" slot, so for a given verdict they are
        // deduplicated together.
        String alertKey = verdict + ":" + (merchant == null ? "?" : merchant.getUniqueId());
        long now = System.currentTimeMillis();
        Long last = lastAlert.get(alertKey);
        // A suppressed alert does not refresh the timestamp, so a new alert goes out once 30
        // seconds have passed since the last one actually sent.
        if (last != null && now - last < ALERT_COOLDOWN_MILLIS) return;
        lastAlert.put(alertKey, now);

        String tradeDesc = entry == null ? "a trade"
                : TradeStore.describe(entryProbe(entry));
        String text = "[FairTrade] blocked " + trader.getName() + " from " + tradeDesc
                + " (" + verdict.name().toLowerCase(Locale.ROOT).replace("blocked_", "") + " limit)";
        Component message = LegacyComponentSerializer.legacyAmpersand().deserialize("&e" + text);
        Bukkit.getConsoleSender().sendMessage(message);
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.hasPermission("fairtrade.admin")) {
                online.sendMessage(message);
            }
        }
    }

    /** Renders a TradeEntry as a probe MerchantRecipe for the shared describe() helper. */
    private static MerchantRecipe entryProbe(TradeEntry entry) {
        // Builds a throwaway recipe from the stored snapshot so describe can render it; the probe
        // is never offered to a player here.
        MerchantRecipe probe =
                new MerchantRecipe(entry.getResult(), 1);
        probe.setIngredients(new ArrayList<>(entry.getIngredients()));
        return probe;
    }

    /** Prunes every deque in the map, drops those left empty, then appends now to key's deque. */
    private static <K> void record(Map<K, Deque<Long>> map, K key, long now) {
        map.values().removeIf(times -> {
            prune(times, now);
            return times.isEmpty();
        });
        map.computeIfAbsent(key, k -> new ArrayDeque<>()).addLast(now);
    }

    private static void prune(Deque<Long> times, long now) {
        Iterator<Long> it = times.iterator();
        while (it.hasNext()) {
            // The loop stops at the first entry still inside the window, because later entries are
            // newer. An entry exactly 60000 ms old is kept, since the test is strictly greater.
            if (now - it.next() > WINDOW_MILLIS) {
                it.remove();
            } else {
                break;
            }
        }
    }
}
