/* Stand-in for Paper's PlayerTradeEvent: a player is about to use a merchant's offer once. */
package io.papermc.paper.event.player;

import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.MerchantRecipe;

/**
 * Unlike Paper's event, this one offers no way to replace the trade.
 */
public class PlayerTradeEvent extends Event {

    private final Player player;
    private final AbstractVillager villager;
    private final MerchantRecipe trade;

    public PlayerTradeEvent(Player player, AbstractVillager villager, MerchantRecipe trade) {
        this.player = player;
        this.villager = villager;
        this.trade = trade;
    }

    public Player getPlayer() {
        return player;
    }

    public AbstractVillager getVillager() {
        return villager;
    }

    public MerchantRecipe getTrade() {
        return trade;
    }
}
