/*
 * Stand-in for Paper's AbstractVillager: a merchant and its offers. The server's part in trading
 * is here too: acquiring a trade, a player using an offer and a restock each fire the event a
 * Paper server fires, and do what it does unless the event is cancelled.
 */
package org.bukkit.entity;

import io.papermc.paper.event.player.PlayerTradeEvent;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.entity.VillagerAcquireTradeEvent;
import org.bukkit.event.entity.VillagerReplenishTradeEvent;
import org.bukkit.inventory.MerchantRecipe;

public class AbstractVillager extends Entity {

    private final List<MerchantRecipe> recipes = new ArrayList<>();

    /** The offers themselves, in a new list. */
    public List<MerchantRecipe> getRecipes() {
        return new ArrayList<>(recipes);
    }

    public void setRecipes(List<MerchantRecipe> offers) {
        recipes.clear();
        recipes.addAll(offers);
    }

    public void setRecipe(int index, MerchantRecipe recipe) {
        recipes.set(index, recipe);
    }

    /** The merchant gains a trade, as on levelling up; false when the event was cancelled. */
    public boolean acquireTrade(MerchantRecipe recipe) {
        VillagerAcquireTradeEvent event = new VillagerAcquireTradeEvent(this, recipe);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        recipes.add(event.getRecipe());
        return true;
    }

    /** The player uses the offer at the index once; false when it is sold out or the event was cancelled. */
    public boolean trade(Player player, int index) {
        MerchantRecipe recipe = recipes.get(index);
        if (recipe.getUses() >= recipe.getMaxUses()) {
            return false;
        }
        PlayerTradeEvent event = new PlayerTradeEvent(player, this, recipe);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        recipe.setUses(recipe.getUses() + 1);
        return true;
    }

    /** The merchant restocks: each offer whose replenish event goes through has its uses reset. */
    public void restock() {
        for (MerchantRecipe recipe : getRecipes()) {
            VillagerReplenishTradeEvent event = new VillagerReplenishTradeEvent(this, recipe);
            Bukkit.getPluginManager().callEvent(event);
            if (!event.isCancelled()) {
                recipe.setUses(0);
            }
        }
    }
}
