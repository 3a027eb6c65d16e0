/* Stand-in for Paper's WanderingTrader: a merchant with no profession or level. */
package org.bukkit.entity;

public class WanderingTrader extends AbstractVillager {
}
