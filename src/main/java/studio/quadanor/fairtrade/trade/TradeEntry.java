/*
 * Records one discovered merchant trade: its bucket, a key derived from item types, a cloned
 * snapshot of the result and ingredients, the villager levels it was seen at, and the admin rule
 * fields. capture builds an entry from a live recipe, while keyFor and matches let callers find
 * that entry again for later recipes. bucketOf decides which bucket a merchant belongs to. The
 * rule fields start in a state that hasRule reports as false, which means the trade is left alone.
 */
package studio.quadanor.fairtrade.trade;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Villager;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;

/**
 * One discovered trade slot for a specific (bucket, tradeKey) pair.
 * Stores the pricing snapshot used as the baseline for normalization.
 */
public final class TradeEntry {

    private final String bucket;
    private final String key;
    private final ItemStack result;          // exemplar
    private final List<ItemStack> ingredients; // ingredient amounts snapshot
    /**
     * The TreeSet keeps levels sorted ascending and without duplicates.
     */
    private final Set<Integer> levels = new TreeSet<>();
    private boolean disabled = false;
    private double priceMultiplier = 1.0;
    /**
     * A value of zero in stockLimit or restockSeconds means unset. The setters clamp negatives up
     * to 0, so hasRule treats only positive values as rules.
     */
    private int stockLimit = 0;
    private long restockSeconds = 0;

    private TradeEntry(String bucket, String key, ItemStack result,
                       List<ItemStack> ingredients, int level) {
        this.bucket = bucket;
        this.key = key;
        this.result = result;
        this.ingredients = ingredients;
        addLevel(level);
    }

    public static TradeEntry capture(String bucket, int level, MerchantRecipe recipe) {
        // Cloning keeps the snapshot independent of later changes to the live recipe's items.
        ItemStack result = recipe.getResult().clone();
        List<ItemStack> ingredients = new ArrayList<>();
        for (ItemStack in : recipe.getIngredients()) {
            ingredients.add(in.clone());
        }
        return new TradeEntry(bucket, keyFor(recipe), result, ingredients, level);
    }

    /**
     * Key for a recipe based on the result and ingredient type names plus the
     * result's item meta.
     */
    public static String keyFor(MerchantRecipe recipe) {
        ItemStack res = recipe.getResult();
        // Meta is hashed through its string form, and items without meta contribute 0.
        int metaHash = res.hasItemMeta() ? String.valueOf(res.getItemMeta()).hashCode() : 0;
        StringBuilder sig = new StringBuilder(res.getType().name());
        for (ItemStack in : recipe.getIngredients()) {
            sig.append('+').append(in.getType().name());
        }
        // Amounts are not part of the key, so a repriced trade keeps its key, but ingredient order
        // does matter. For example, an EMERALD result with a WHEAT ingredient gives the signature
        // "EMERALD+WHEAT" and a key starting with "emerald-". Different signatures can share a key
        // if their hashes collide.
        int h = 31 * sig.toString().hashCode() + metaHash;
        return res.getType().name().toLowerCase(Locale.ROOT) + "-" + Integer.toHexString(h).replace('-', 'x');
    }

    public boolean matches(MerchantRecipe recipe) {
        // isSimilar compares type and meta but not amount, so a recipe scaled by a price
        // multiplier still matches its snapshot.
        if (!recipe.getResult().isSimilar(result)) return false;
        List<ItemStack> other = recipe.getIngredients();
        if (other.size() != ingredients.size()) return false;
        for (int i = 0; i < other.size(); i++) {
            if (!other.get(i).isSimilar(ingredients.get(i))) return false;
        }
        return true;
    }

    /** Has any rule been configured by an admin? When false the trade is untouched. */
    public boolean hasRule() {
        return disabled || priceMultiplier != 1.0 || stockLimit > 0 || restockSeconds > 0;
    }

    /** Clears all rules back to defaults. */
    public void clearRule() {
        disabled = false;
        priceMultiplier = 1.0;
        stockLimit = 0;
        restockSeconds = 0;
    }

    public String getBucket() { return bucket; }
    public String getKey() { return key; }
    public ItemStack getResult() { return result.clone(); }
    /**
     * Unlike getResult, this returns the stored stack itself, so changing it changes the snapshot.
     * getIngredients likewise returns the stored list.
     */
    public ItemStack getResultExemplar() { return result; }
    public List<ItemStack> getIngredients() { return ingredients; }

    public Set<Integer> getLevels() { return levels; }
    /**
     * Levels of 0 or below are not stored, so wandering traders, which are passed level 0, leave
     * the set empty.
     */
    public void addLevel(int level) { if (level > 0) levels.add(level); }

    public boolean isDisabled() { return disabled; }
    public void setDisabled(boolean disabled) { this.disabled = disabled; }

    public double getPriceMultiplier() { return priceMultiplier; }
    public void setPriceMultiplier(double priceMultiplier) { this.priceMultiplier = priceMultiplier; }

    public int getStockLimit() { return stockLimit; }
    public void setStockLimit(int stockLimit) { this.stockLimit = Math.max(0, stockLimit); }

    public long getRestockSeconds() { return restockSeconds; }
    public void setRestockSeconds(long restockSeconds) { this.restockSeconds = Math.max(0, restockSeconds); }

    /**
     * Identify the bucket for a merchant. Wandering traders share one bucket;
     * villagers without a profession and nitwits have none.
     */
    public static String bucketOf(AbstractVillager entity) {
        // Bucket names come from the lower-cased profession name, so FARMER becomes "farmer". Any
        // other AbstractVillager type gets null.
        if (entity instanceof WanderingTrader) {
            return "wandering_trader";
        }
        if (entity instanceof Villager villager) {
            Villager.Profession profession = villager.getProfession();
            if (profession == Villager.Profession.NONE || profession == Villager.Profession.NITWIT) {
                return null;
            }
            return profession.name().toLowerCase(Locale.ROOT);
        }
        return null;
    }
}
