/*
 * Stand-in for Paper's ItemStack: a type, an amount and, once edited, its meta. Two stacks are
 * similar when type and meta match, whatever their amounts.
 */
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {

    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy of the meta; a stack without meta gives an empty one. */
    public ItemMeta getItemMeta() {
        return meta == null ? new ItemMeta() : meta.clone();
    }

    public boolean editMeta(Consumer<? super ItemMeta> edit) {
        ItemMeta edited = getItemMeta();
        edit.accept(edited);
        meta = edited;
        return true;
    }

    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(meta, other.meta);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    /** The stack as plain values for a configuration file. */
    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("type", type.name());
        out.put("amount", amount);
        if (meta != null) {
            out.put("meta", meta.serialize());
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> values) {
        ItemStack item = new ItemStack(Material.valueOf((String) values.get("type")),
                ((Number) values.get("amount")).intValue());
        if (values.get("meta") instanceof Map<?, ?> meta) {
            item.meta = ItemMeta.deserialize((Map<String, Object>) meta);
        }
        return item;
    }
}
