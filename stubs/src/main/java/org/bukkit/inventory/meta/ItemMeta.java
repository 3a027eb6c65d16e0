/*
 * Stand-in for Paper's ItemMeta: a display name and lore. Its string form, with each component in
 * legacy colour-code text, decides equality, and is what a configuration file stores.
 */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class ItemMeta {

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private Component displayName;
    private List<Component> lore;

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component name) {
        displayName = name;
    }

    public List<Component> lore() {
        return lore;
    }

    public void lore(List<Component> lines) {
        lore = lines == null ? null : new ArrayList<>(lines);
    }

    @Override
    public ItemMeta clone() {
        ItemMeta copy = new ItemMeta();
        copy.displayName = displayName;
        copy.lore(lore);
        return copy;
    }

    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        if (displayName != null) {
            out.put("display-name", LEGACY.serialize(displayName));
        }
        if (lore != null) {
            out.put("lore", lore.stream().map(LEGACY::serialize).toList());
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    public static ItemMeta deserialize(Map<String, Object> values) {
        ItemMeta meta = new ItemMeta();
        if (values.get("display-name") instanceof String name) {
            meta.displayName = LEGACY.deserialize(name);
        }
        if (values.get("lore") instanceof List<?> lines) {
            meta.lore = ((List<String>) lines).stream().<Component>map(LEGACY::deserialize).toList();
        }
        return meta;
    }

    @Override
    public boolean equals(Object other) {
        // Equality compares the legacy-text form, so metas whose components differ only in what
        // legacy codes cannot hold, such as click or hover events, are equal here, unlike in
        // Paper.
        return other instanceof ItemMeta meta && toString().equals(meta.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return "ItemMeta" + serialize();
    }
}
