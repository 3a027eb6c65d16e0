/* Stand-in for Paper's VillagerAcquireTradeEvent: a merchant is about to gain the recipe. */
package org.bukkit.event.entity;

import org.bukkit.entity.AbstractVillager;
import org.bukkit.event.Event;
import org.bukkit.inventory.MerchantRecipe;

public class VillagerAcquireTradeEvent extends Event {

    private final AbstractVillager entity;
    private MerchantRecipe recipe;

    public VillagerAcquireTradeEvent(AbstractVillager entity, MerchantRecipe recipe) {
        this.entity = entity;
        this.recipe = recipe;
    }

    public AbstractVillager getEntity() {
        return entity;
    }

    public MerchantRecipe getRecipe() {
        return recipe;
    }

    public void setRecipe(MerchantRecipe recipe) {
        this.recipe = recipe;
    }
}
