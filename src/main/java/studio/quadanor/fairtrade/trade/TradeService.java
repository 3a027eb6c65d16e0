/*
 * Applies stored admin rules to merchant recipes. processAcquire handles one newly acquired
 * recipe, applyToExisting rewrites a merchant's current list, and applyToLoadedMerchants runs that
 * over every loaded merchant in every world. Each path looks the recipe up in the TradeStore and
 * records unseen ones. Entries that carry a rule go to apply, which either blocks the trade or
 * returns a modified copy.
 */
package studio.quadanor.fairtrade.trade;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.World;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;

import studio.quadanor.fairtrade.FairTradePlugin;

public final class TradeService {

    private final FairTradePlugin plugin;
    private final TradeStore store;

    /**
     * When blocked is true, recipe is null and the caller must drop or cancel the trade.
     */
    public record ApplyResult(boolean blocked, MerchantRecipe recipe, TradeEntry entry) {}

    public TradeService(FairTradePlugin plugin, TradeStore store) {
        this.plugin = plugin;
        this.store = store;
    }

    /**
     * Core pipeline. Called from the acquire-trade event, returns the recipe
     * that should actually be delivered. Trades with no configured rule are
     * recorded but returned unchanged.
     */
    public ApplyResult processAcquire(String bucket, int level, MerchantRecipe natural) {
        TradeEntry entry = store.record(bucket, level, natural);
        if (!entry.hasRule()) {
            return new ApplyResult(false, natural, entry);
        }
        return apply(entry, natural);
    }

    private ApplyResult apply(TradeEntry entry, MerchantRecipe natural) {
        if (entry.isDisabled()) {
            return new ApplyResult(true, null, entry);
        }

        // Works on a copy, so the natural recipe passed in is never modified.
        MerchantRecipe copy = new MerchantRecipe(natural);

        if (entry.getPriceMultiplier() != 1.0) {
            List<ItemStack> current = natural.getIngredients();
            List<ItemStack> base = entry.getIngredients();
            List<ItemStack> scaled = new ArrayList<>(current.size());
            for (int i = 0; i < current.size(); i++) {
                ItemStack item = current.get(i).clone();
                // Scaling starts from the stored snapshot rather than the live amount, so
                // reapplying does not compound: base 10 at 1.5 gives 15 every time. Slots missing
                // from the snapshot fall back to the live amount.
                int baseAmount = i < base.size() ? base.get(i).getAmount() : item.getAmount();
                int newAmount = (int) Math.round(baseAmount * entry.getPriceMultiplier());
                // Amounts are clamped to 1..the item's max stack size, the most one trade slot
                // holds. Base 1 at 0.4 rounds to 0 and becomes 1, while base 40 at 2.0 gives 80 and
                // becomes 64.
                item.setAmount(Math.max(1, Math.min(item.getMaxStackSize(), newAmount)));
                scaled.add(item);
            }
            copy.setIngredients(scaled);
        }

        // Stock limits apply only when isPremium is true; otherwise max uses stay as in the
        // natural recipe.
        if (plugin.isPremium() && entry.getStockLimit() > 0) {
            copy.setMaxUses(entry.getStockLimit());
        }

        return new ApplyResult(false, copy, entry);
    }

    /**
     * Normalize a villager's entire existing recipe list using stored snapshots.
     * Called on spawn for entities that already have vanilla trades loaded.
     */
    public int applyToExisting(AbstractVillager merchant, String bucket, int level) {
        List<MerchantRecipe> updated = new ArrayList<>();
        int changed = 0;
        for (MerchantRecipe recipe : merchant.getRecipes()) {
            TradeEntry entry = store.find(bucket, recipe);
            if (entry == null) {
                // Unseen recipes are recorded at the merchant's current level and kept unchanged.
                store.record(bucket, level, recipe);
                updated.add(recipe);
                continue;
            }
            if (!entry.hasRule()) {
                updated.add(recipe);
                continue;
            }
            ApplyResult result = apply(entry, recipe);
            if (result.blocked()) {
                // Disabled trades are left out of the new list but still counted, so the list gets
                // rewritten without them.
                changed++;
                // drop
                continue;
            }
            updated.add(result.recipe());
            changed++;
        }
        // setRecipes is skipped when nothing was replaced or dropped, which leaves the merchant
        // untouched.
        if (changed > 0) {
            merchant.setRecipes(updated);
        }
        return changed;
    }

    /**
     * Force re-apply to every loaded merchant.
     */
    public int applyToLoadedMerchants() {
        int total = 0;
        for (World world : plugin.getServer().getWorlds()) {
            for (AbstractVillager merchant : world.getEntitiesByClass(AbstractVillager.class)) {
                String bucket = TradeEntry.bucketOf(merchant);
                if (bucket == null) continue;
                int level = merchant instanceof Villager villager ? villager.getVillagerLevel() : 0;
                total += applyToExisting(merchant, bucket, level);
            }
        }
        return total;
    }
}
