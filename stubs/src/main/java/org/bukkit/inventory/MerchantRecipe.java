/* Stand-in for Paper's MerchantRecipe: what a merchant wants, what it gives, and its uses. */
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

public class MerchantRecipe {

    private final ItemStack result;
    private final List<ItemStack> ingredients = new ArrayList<>();
    private int uses;
    private int maxUses;

    public MerchantRecipe(ItemStack result, int maxUses) {
        this.result = result;
        this.maxUses = maxUses;
    }

    public MerchantRecipe(MerchantRecipe recipe) {
        this(recipe.result.clone(), recipe.maxUses);
        setIngredients(recipe.ingredients);
        uses = recipe.uses;
    }

    public ItemStack getResult() {
        return result;
    }

    /** Copies of the ingredients. */
    public List<ItemStack> getIngredients() {
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack item : ingredients) {
            copy.add(item.clone());
        }
        return copy;
    }

    public void setIngredients(List<ItemStack> items) {
        ingredients.clear();
        for (ItemStack item : items) {
            addIngredient(item);
        }
    }

    /**
     * Any number of ingredients is accepted here, while Bukkit throws once a recipe already holds
     * two.
     */
    public void addIngredient(ItemStack item) {
        ingredients.add(item.clone());
    }

    public int getUses() {
        return uses;
    }

    public void setUses(int uses) {
        this.uses = uses;
    }

    public int getMaxUses() {
        return maxUses;
    }

    public void setMaxUses(int maxUses) {
        this.maxUses = maxUses;
    }
}
