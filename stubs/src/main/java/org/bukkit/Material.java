/* Stand-in for Paper's Material: only the item types that the plug-in, its tests and the example name. */
package org.bukkit;

public enum Material {
    ANVIL, ARROW, BARRIER, BOOK, BREAD, BRICK, CHEST, CHEST_MINECART, CLOCK, COOKED_PORKCHOP,
    EMERALD, EMERALD_BLOCK, ENCHANTED_BOOK, FISHING_ROD, GOLD_INGOT, GRAY_DYE, GREEN_CONCRETE,
    IRON_CHESTPLATE, IRON_PICKAXE, IRON_SWORD, LEATHER, LIME_DYE, LLAMA_SPAWN_EGG, MAP, MILK_BUCKET,
    PAPER, RED_CONCRETE, REDSTONE, REDSTONE_BLOCK, WHEAT, WHITE_WOOL;

    /** Tools, armour, enchanted books, filled buckets and minecarts stack to 1, the rest to 64. */
    public int getMaxStackSize() {
        return switch (this) {
            case CHEST_MINECART, ENCHANTED_BOOK, FISHING_ROD, IRON_CHESTPLATE, IRON_PICKAXE, IRON_SWORD,
                    MILK_BUCKET -> 1;
            default -> 64;
        };
    }
}
