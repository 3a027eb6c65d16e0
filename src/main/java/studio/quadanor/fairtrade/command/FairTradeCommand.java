/*
 * Handles /fairtrade. With no arguments it opens the GUI. Its sub-commands reload config and
 * catalogue, push rules to loaded traders, print per-bucket counts, edit every entry in one or all
 * buckets, fire test replenish events, or run a self-test. Everything goes through the plugin's
 * shared store, trade service and protection service, so edits made here are what the listeners
 * and GUI see. The self-test drives the real services with temporary config values and a throwaway
 * bucket, then restores both in a finally block.
 */
package studio.quadanor.fairtrade.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.VillagerReplenishTradeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;

import studio.quadanor.fairtrade.FairTradePlugin;
import studio.quadanor.fairtrade.gui.GuiManager;
import studio.quadanor.fairtrade.trade.ProtectionService;
import studio.quadanor.fairtrade.trade.RestockLog;
import studio.quadanor.fairtrade.trade.TradeEntry;
import studio.quadanor.fairtrade.trade.TradeService;
import studio.quadanor.fairtrade.trade.TradeStore;

public final class FairTradeCommand implements CommandExecutor, TabCompleter {

    /**
     * These are the first-argument completions offered by onTabComplete, matched there by
     * lowercase prefix.
     */
    private static final List<String> SUB = List.of("gui", "reload", "apply", "stats", "bulk", "selftest",
            "debug-replenish");

    private final FairTradePlugin plugin;

    public FairTradeCommand(FairTradePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare /fairtrade behaves like /fairtrade gui. The sub-command is lowercased with
        // Locale.ROOT so matching does not depend on the server locale.
        String sub = args.length == 0 ? "gui" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "gui" -> {
                if (sender instanceof Player player) {
                    plugin.getGuiManager().openMain(player);
                } else {
                    sender.sendMessage("The GUI needs a player. Try /fairtrade stats from console.");
                }
            }
            case "reload" -> {
                plugin.reloadAll();
                sender.sendMessage("FairTrade reloaded: " + plugin.getStore().entryCount()
                        + " trades catalogued, " + plugin.getStore().ruleCount() + " rules.");
            }
            case "apply" -> {
                // This pushes the stored rules onto the offers of traders that are currently
                // loaded; the returned count is the number of offers it changed.
                int changed = plugin.getTradeService().applyToLoadedMerchants();
                sender.sendMessage("FairTrade applied rules: " + changed
                        + " offers updated on loaded traders.");
            }
            case "stats" -> {
                sender.sendMessage("FairTrade " + plugin.getDescription().getVersion()
                        + " - premium " + (plugin.isPremium() ? "on" : "off"));
                sender.sendMessage("Catalogued: " + plugin.getStore().entryCount()
                        + " trades, rules active: " + plugin.getStore().ruleCount());
                // Each line pairs a bucket's catalogued trade count with its rule count from the
                // store.
                for (Map.Entry<String, Integer> bucket : plugin.getStore().bucketCounts().entrySet()) {
                    sender.sendMessage("  " + bucket.getKey() + ": " + bucket.getValue()
                            + " trades, " + plugin.getStore().ruleCount(bucket.getKey()) + " rules");
                }
            }
            case "bulk" -> runBulk(sender, args);
            case "selftest" -> runSelfTest(sender);
            case "debug-replenish" -> runDebugReplenish(sender);
            default -> sender.sendMessage("Usage: /fairtrade [gui|reload|apply|stats|bulk|selftest]");
        }
        return true;
    }

    /**
     * Argument layout is bulk, then bucket or "all", then action, then an optional value. The
     * bucket is resolved first and the action second, and no entry is changed until both pass
     * validation.
     */
    private void runBulk(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage("Usage: /fairtrade bulk <bucket|all> <enable|disable"
                    + "|price <x>|stock <uses>|restock <seconds>>");
            return;
        }
        String bucketArg = args[1].toLowerCase(Locale.ROOT);
        String action = args[2].toLowerCase(Locale.ROOT);
        List<String> buckets = new ArrayList<>();
        // "all" means every bucket the store currently counts. A named bucket is accepted only if
        // it lists at least one entry, so an empty bucket is reported as unknown.
        if (bucketArg.equals("all")) {
            buckets.addAll(plugin.getStore().bucketCounts().keySet());
        } else if (!plugin.getStore().list(bucketArg).isEmpty()) {
            buckets.add(bucketArg);
        } else {
            sender.sendMessage("Unknown or empty bucket '" + bucketArg + "'. Known: "
                    + String.join(", ", plugin.getStore().bucketCounts().keySet()));
            return;
        }

        // Validate the action and parameter before touching anything.
        double price = 0D;
        // -1 marks "not given". Each value is only read by its own action in the loop below, and
        // validation guarantees it is set by then.
        int stock = -1;
        long restock = -1L;
        switch (action) {
            // Enable and disable need no value and are not gated by premium.
            case "enable", "disable" -> { }
            case "price" -> {
                if (!plugin.isPremium()) {
                    sender.sendMessage("Bulk price edits are a premium feature.");
                    return;
                }
                if (args.length < 4) {
                    sender.sendMessage("Usage: /fairtrade bulk " + bucketArg + " price <multiplier>");
                    return;
                }
                try { price = Double.parseDouble(args[3]); } catch (NumberFormatException e) {
                    sender.sendMessage("Not a number: " + args[3]);
                    return;
                }
                // Inclusive range. 0.1 and 10 pass, 0.09 is rejected, and NaN, which is inside no
                // range, is rejected too.
                if (!(price >= 0.1D && price <= 10D)) {
                    sender.sendMessage("Multiplier must be between 0.1 and 10.0.");
                    return;
                }
            }
            case "stock" -> {
                if (!plugin.isPremium()) {
                    sender.sendMessage("Stock limits are a premium feature.");
                    return;
                }
                if (args.length < 4) {
                    sender.sendMessage("Usage: /fairtrade bulk " + bucketArg + " stock <uses, 0 = natural>");
                    return;
                }
                try { stock = Integer.parseInt(args[3]); } catch (NumberFormatException e) {
                    sender.sendMessage("Not a number: " + args[3]);
                    return;
                }
                // Zero is accepted; the usage text calls it natural.
                if (stock < 0) {
                    sender.sendMessage("Uses must be 0 (natural) or more.");
                    return;
                }
            }
            case "restock" -> {
                if (!plugin.isPremium()) {
                    sender.sendMessage("Restock timers are a premium feature.");
                    return;
                }
                if (args.length < 4) {
                    sender.sendMessage("Usage: /fairtrade bulk " + bucketArg + " restock <seconds, 0 = natural>");
                    return;
                }
                try { restock = Long.parseLong(args[3]); } catch (NumberFormatException e) {
                    sender.sendMessage("Not a number: " + args[3]);
                    return;
                }
                if (restock < 0L) {
                    sender.sendMessage("Seconds must be 0 (natural) or more.");
                    return;
                }
            }
            default -> {
                sender.sendMessage("Unknown bulk action '" + action + "'.");
                return;
            }
        }

        // The touched count includes every entry in the chosen buckets, even ones that already had
        // the requested value.
        int touched = 0;
        for (String bucket : buckets) {
            for (TradeEntry entry : plugin.getStore().list(bucket)) {
                switch (action) {
                    case "enable" -> entry.setDisabled(false);
                    case "disable" -> entry.setDisabled(true);
                    case "price" -> entry.setPriceMultiplier(price);
                    case "stock" -> entry.setStockLimit(stock);
                    case "restock" -> entry.setRestockSeconds(restock);
                    default -> { }
                }
                touched++;
            }
        }
        // The save runs asynchronously while the rules are reapplied right away, so live offers
        // reflect the edit before the save finishes.
        plugin.getStore().saveAsync();
        int changed = plugin.getTradeService().applyToLoadedMerchants();
        sender.sendMessage("Bulk " + action + " applied to " + touched + " trades in "
                + (bucketArg.equals("all") ? "all groups" : GuiManager.pretty(bucketArg))
                + " (" + changed + " live offers updated).");
    }

    /** Fires a synthetic VillagerReplenishTradeEvent on every loaded merchant trade that has a
     *  restock timer, so you can see which ones are currently allowed vs cancelled.
     */
    private void runDebugReplenish(CommandSender sender) {
        // The fired count only includes trades that have a rule with a positive restock timer; it
        // decides whether the "no merchants" message is shown.
        int fired = 0;
        for (World world : Bukkit.getWorlds()) {
            for (AbstractVillager merchant : world.getEntitiesByClass(AbstractVillager.class)) {
                String bucket = TradeEntry.bucketOf(merchant);
                // A null bucket means the merchant is not sorted into a catalogue bucket, so none
                // of its trades are looked up.
                if (bucket == null) continue;
                // The loop walks a copy, so writing recipes back with setRecipe during the loop
                // cannot change the list being walked.
                for (MerchantRecipe recipe : new ArrayList<>(merchant.getRecipes())) {
                    TradeEntry entry = plugin.getStore().find(bucket, recipe);
                    if (entry == null || entry.getRestockSeconds() <= 0L) continue;

                    VillagerReplenishTradeEvent event = new VillagerReplenishTradeEvent(merchant, recipe);
                    // The event goes through the normal plugin manager, so any registered listener
                    // can cancel it. The protection listener is only registered when premium was
                    // on at enable.
                    Bukkit.getPluginManager().callEvent(event);
                    if (!event.isCancelled()) {
                        // When the event is not cancelled, the command restocks the offer itself
                        // by zeroing its uses and writing it back at its current index; an index
                        // of -1 skips the write.
                        recipe.setUses(0);
                        int idx = merchant.getRecipes().indexOf(recipe);
                        if (idx >= 0) merchant.setRecipe(idx, recipe);
                    }
                    sender.sendMessage("Replenish " + TradeStore.describe(recipe) + " on " + bucket
                            + ": " + (event.isCancelled() ? "BLOCKED by restock timer" : "allowed")
                            + " (cooldown " + entry.getRestockSeconds() + "s)");
                    fired++;
                }
            }
        }
        if (fired == 0) {
            sender.sendMessage("No loaded merchants have trades with restock timers.");
        }
    }

    /**
     * The self-test runs against the live store and config, and a protection service of its own.
     * It uses a dedicated "selftest" bucket and saves the four protection limits first, so the
     * finally block can restore them.
     */
    private void runSelfTest(CommandSender sender) {
        List<String> results = new ArrayList<>();
        String bucket = "selftest";
        // Remember the real protection limits; they are restored in the finally block.
        FileConfiguration config = plugin.getConfig();
        int oldVillager = config.getInt("protection.max-trades-per-villager-per-minute", 0);
        int oldLocation = config.getInt("protection.max-trades-per-location-per-minute", 0);
        int oldPlayer = config.getInt("protection.max-trades-per-player-per-minute", 0);
        int oldDaily = config.getInt("protection.daily-trade-limit-per-player", 0);
        // A protection service of its own, so resetting its counters and stamping its restock log
        // leaves the live ones alone.
        ProtectionService protection = new ProtectionService(plugin, plugin.getStore());
        try {
            // This is the natural offer, an enchanted book for 12 emeralds and 1 book with 12 max
            // uses. Every price check below is derived from it.
            MerchantRecipe natural = new MerchantRecipe(new ItemStack(Material.ENCHANTED_BOOK), 12);
            natural.addIngredient(new ItemStack(Material.EMERALD, 12));
            natural.addIngredient(new ItemStack(Material.BOOK, 1));

            // 1. first sight captures and pays natural price
            TradeService.ApplyResult first = plugin.getTradeService()
                    .processAcquire(bucket, 1, natural);
            // The first acquire must not block, must hand back the very same recipe object, and
            // must add exactly one entry to the bucket.
            check(results, "catalogue captures new trade",
                    !first.blocked() && first.recipe() == natural
                            && plugin.getStore().list(bucket).size() == 1);

            // 2. price multiplier doubles the wants
            first.entry().setPriceMultiplier(2.0D);
            // Worked numbers: with multiplier 2.0 the ingredients go 12 to 24 emeralds and 1 to 2
            // books, and a stock limit of 4 should become max uses 4.
            first.entry().setStockLimit(4);
            TradeService.ApplyResult priced = plugin.getTradeService()
                    .processAcquire(bucket, 1, natural);
            check(results, "price multiplier doubles wants",
                    !priced.blocked()
                            && priced.recipe().getIngredients().get(0).getAmount() == 24
                            && priced.recipe().getIngredients().get(1).getAmount() == 2);
            check(results, "stock limit sets max uses",
                    !priced.blocked() && priced.recipe().getMaxUses() == 4);

            // 3. re-processing is idempotent
            TradeService.ApplyResult again = plugin.getTradeService()
                    .processAcquire(bucket, 1, natural);
            // Processing the same natural recipe again must still give 24, not 48. The multiplier
            // must apply to the catalogued natural price rather than compound.
            check(results, "reprocessing is idempotent",
                    !again.blocked() && again.recipe().getIngredients().get(0).getAmount() == 24);

            // 4. disabled trade is blocked
            first.entry().setDisabled(true);
            check(results, "disabled trade is blocked",
                    plugin.getTradeService().processAcquire(bucket, 1, natural).blocked());
            // The rule is cleared and the counters reset here, so the disabled flag and the
            // earlier acquires cannot affect the rate-limit checks.
            first.entry().clearRule();
            protection.resetCounters();

            // 5. per-villager rate limit: blocks only past the cap, window resets
            config.set("protection.max-trades-per-villager-per-minute", 3);
            config.set("protection.max-trades-per-location-per-minute", 0);
            config.set("protection.max-trades-per-player-per-minute", 0);
            config.set("protection.daily-trade-limit-per-player", 0);
            UUID merchant = UUID.randomUUID();
            UUID playerA = UUID.randomUUID();
            long now = System.currentTimeMillis();
            ProtectionService.Verdict v = ProtectionService.Verdict.ALLOWED;
            // With a cap of 3, calls one to three must be ALLOWED, and the fourth at the same
            // timestamp must be BLOCKED_VILLAGER.
            for (int i = 0; i < 3; i++) {
                v = protection.checkTrade(merchant, null, playerA, null, now);
            }
            check(results, "villager rate limit allows under cap",
                    v == ProtectionService.Verdict.ALLOWED);
            check(results, "villager rate limit blocks at cap",
                    protection.checkTrade(merchant, null, playerA, null, now)
                            == ProtectionService.Verdict.BLOCKED_VILLAGER);
            // 61,000 ms is just over a minute after the first calls, so the per-minute window must
            // have rolled over and the same villager is allowed again.
            check(results, "limit window resets",
                    protection.checkTrade(merchant, null, playerA, null,
                            now + 61_000L) == ProtectionService.Verdict.ALLOWED);
            protection.resetCounters();
            config.set("protection.max-trades-per-villager-per-minute", 0);

            // 6. per-location rate limit: farm-hall protection, independent of villager
            config.set("protection.max-trades-per-location-per-minute", 2);
            // Two trades with different merchants at "world:0,0" fill the location cap of 2. The
            // third uses a new merchant and a new player, so only the location count can block it.
            protection.checkTrade(UUID.randomUUID(), "world:0,0", playerA, null, now);
            protection.checkTrade(UUID.randomUUID(), "world:0,0", playerA, null, now);
            check(results, "location limit blocks trading halls across villagers",
                    protection.checkTrade(UUID.randomUUID(), "world:0,0",
                            UUID.randomUUID(), null, now) == ProtectionService.Verdict.BLOCKED_LOCATION);
            // A different location key at the same moment must still be allowed.
            check(results, "location limit does not leak to other chunks",
                    protection.checkTrade(UUID.randomUUID(), "world:1,0",
                            playerA, null, now) == ProtectionService.Verdict.ALLOWED);
            protection.resetCounters();
            config.set("protection.max-trades-per-location-per-minute", 0);

            // 7. per-player rate limit: stops cross-villager hopping
            config.set("protection.max-trades-per-player-per-minute", 2);
            // Two trades by playerA with different merchants fill the player cap of 2. The third
            // must give BLOCKED_PLAYER, while a fresh player is still allowed.
            protection.checkTrade(UUID.randomUUID(), null, playerA, null, now);
            protection.checkTrade(UUID.randomUUID(), null, playerA, null, now);
            check(results, "player rate limit blocks at cap",
                    protection.checkTrade(UUID.randomUUID(), null, playerA, null, now)
                            == ProtectionService.Verdict.BLOCKED_PLAYER);
            check(results, "player limit is per player",
                    protection.checkTrade(UUID.randomUUID(), null, UUID.randomUUID(), null, now)
                            == ProtectionService.Verdict.ALLOWED);
            protection.resetCounters();
            config.set("protection.max-trades-per-player-per-minute", 0);

            // 8. daily limit per player and trade id
            config.set("protection.daily-trade-limit-per-player", 2);
            // With a daily cap of 2, two trades of "trade-x" fill it. A third "trade-x" is
            // blocked, while "trade-y" for the same player is still allowed.
            protection.checkTrade(UUID.randomUUID(), null, playerA, "trade-x", now);
            protection.checkTrade(UUID.randomUUID(), null, playerA, "trade-x", now);
            check(results, "daily per-trade cap blocks at cap",
                    protection.checkTrade(UUID.randomUUID(), null, playerA, "trade-x", now)
                            == ProtectionService.Verdict.BLOCKED_DAILY);
            check(results, "daily cap is per trade",
                    protection.checkTrade(UUID.randomUUID(), null, playerA, "trade-y", now)
                            == ProtectionService.Verdict.ALLOWED);
            protection.resetCounters();

            // 9. restock cooldown stamp + persistence
            UUID restockMerchant = UUID.randomUUID();
            // The cooldown is 3600 seconds. The second call at the same time must be refused. A
            // call at now plus 3,600,000 ms plus a 100,000 ms margin must be allowed.
            check(results, "first restock allowed",
                    protection.checkRestock(restockMerchant, "trade-x", 3600L, now));
            check(results, "second restock inside cooldown blocked",
                    !protection.checkRestock(restockMerchant, "trade-x", 3600L, now));
            check(results, "restock allowed after cooldown",
                    protection.checkRestock(restockMerchant, "trade-x",
                            3600L, now + 3_600_000L + 100_000L));
            // The log is saved and then read into a fresh RestockLog. Persistence counts as proven
            // only if the "merchant:trade-x" key comes back non-null.
            protection.getRestockLog().save();
            RestockLog reloaded = new RestockLog(plugin);
            reloaded.load();
            check(results, "restock log persists across reload",
                    reloaded.get(restockMerchant + ":trade-x") != null);
            // The live log is saved again, so restocks.yml keeps the real cooldowns and loses the
            // test stamp. The key format checked above is the merchant UUID, a colon, then the
            // trade id.
            plugin.getProtection().getRestockLog().save();
        } catch (Exception e) {
            // Any exception becomes a FAIL line instead of escaping, so the report still prints
            // and the finally block still restores state.
            results.add("FAIL selftest threw " + e);
        } finally {
            // The saved limits go back into the in-memory config, whether the test passed, failed
            // or threw.
            config.set("protection.max-trades-per-villager-per-minute", oldVillager);
            config.set("protection.max-trades-per-location-per-minute", oldLocation);
            config.set("protection.max-trades-per-player-per-minute", oldPlayer);
            config.set("protection.daily-trade-limit-per-player", oldDaily);
            protection.resetCounters();
            // The throwaway catalogue bucket is removed last, and the file is written again so a
            // save made during the test does not keep it.
            plugin.getStore().clearBucket(bucket);
            plugin.getStore().saveAsync();
        }
        // The test passes only when no result line starts with FAIL. On a pass, the header gives
        // the number of checks.
        boolean ok = results.stream().noneMatch(r -> r.startsWith("FAIL"));
        sender.sendMessage(ok ? "FairTrade self-test passed (" + results.size() + " checks)." :
                "FairTrade self-test had failures:");
        for (String line : results) sender.sendMessage("  " + line);
    }

    /**
     * Each check adds one PASS or FAIL line; the outcome is read later from the line prefix.
     */
    private static void check(List<String> results, String name, boolean passed) {
        results.add((passed ? "PASS " : "FAIL ") + name);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label,
                                      String[] args) {
        if (args.length == 1) {
            List<String> out = new ArrayList<>();
            for (String s : SUB) {
                // The typed prefix is lowercased, so "RE" still offers reload.
                if (s.startsWith(args[0].toLowerCase(Locale.ROOT))) out.add(s);
            }
            return out;
        }
        // Bucket names are not filtered by what has been typed, and "all" is always added after
        // the store's bucket keys.
        if (args.length == 2 && args[0].equalsIgnoreCase("bulk")) {
            List<String> out = new ArrayList<>(plugin.getStore().bucketCounts().keySet());
            out.add("all");
            return out;
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("bulk")) {
            return List.of("enable", "disable", "price", "stock", "restock");
        }
        // Any deeper or unrelated argument position gets no suggestions.
        return List.of();
    }
}
