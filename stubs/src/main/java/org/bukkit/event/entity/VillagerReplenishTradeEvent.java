/* Stand-in for Paper's VillagerReplenishTradeEvent: a merchant is about to restock the recipe. */
package org.bukkit.event.entity;

import org.bukkit.entity.AbstractVillager;
import org.bukkit.event.Event;
import org.bukkit.inventory.MerchantRecipe;

public class VillagerReplenishTradeEvent extends Event {

    private final AbstractVillager entity;
    /**
     * The recipe is final and has no setter here, while Paper's event lets a handler replace it
     * with setRecipe.
     */
    private final MerchantRecipe recipe;

    public VillagerReplenishTradeEvent(AbstractVillager entity, MerchantRecipe recipe) {
        this.entity = entity;
        this.recipe = recipe;
    }

    public AbstractVillager getEntity() {
        return entity;
    }

    public MerchantRecipe getRecipe() {
        return recipe;
    }
}
