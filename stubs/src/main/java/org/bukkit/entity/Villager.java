/* Stand-in for Paper's Villager: a merchant with a profession and a level. */
package org.bukkit.entity;

public class Villager extends AbstractVillager {

    public enum Profession {
        NONE, ARMORER, BUTCHER, CARTOGRAPHER, CLERIC, FARMER, FISHERMAN, FLETCHER, LEATHERWORKER,
        LIBRARIAN, MASON, NITWIT, SHEPHERD, TOOLSMITH, WEAPONSMITH
    }

    private Profession profession = Profession.NONE;
    private int level = 1;

    public Profession getProfession() {
        return profession;
    }

    public void setProfession(Profession profession) {
        this.profession = profession;
    }

    public int getVillagerLevel() {
        return level;
    }

    /**
     * Any level is stored here, while Paper rejects a level outside 1 to 5.
     */
    public void setVillagerLevel(int level) {
        this.level = level;
    }
}
