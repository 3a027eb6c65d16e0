/*
 * Stand-in for Paper's ConfigurationSection: a map of keys to values, where a dotted path such as
 * "protection.alerts" walks nested sections. Item stacks are kept as ItemStack objects and turned
 * into plain maps, marked with "==", only when a file is written or read.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

public class ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();

    /** The keys directly in this section; only the shallow form is used, so deep is not honoured. */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection section
                ? section.get(path.substring(dot + 1)) : null;
    }

    /** Sets the value at the path, creating sections on the way; null removes it. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                values.remove(path);
            } else {
                values.put(path, value);
            }
            return;
        }
        String head = path.substring(0, dot);
        if (!(values.get(head) instanceof ConfigurationSection)) {
            values.put(head, new ConfigurationSection());
        }
        ((ConfigurationSection) values.get(head)).set(path.substring(dot + 1), value);
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : String.valueOf(value);
    }

    public List<?> getList(String path, List<?> def) {
        return get(path) instanceof List<?> list ? list : def;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        for (Object o : getList(path, List.of())) {
            if (o instanceof Number n) {
                out.add(n.intValue());
            }
        }
        return out;
    }

    public ItemStack getItemStack(String path) {
        return get(path) instanceof ItemStack item ? item : null;
    }

    /** Turns a value read by SnakeYAML into sections, item stacks and lists of them. */
    @SuppressWarnings("unchecked")
    protected static Object fromYaml(Object value) {
        if (value instanceof Map<?, ?> map) {
            if (map.containsKey("==")) {
                return ItemStack.deserialize((Map<String, Object>) map);
            }
            ConfigurationSection section = new ConfigurationSection();
            map.forEach((k, v) -> section.values.put(String.valueOf(k), fromYaml(v)));
            return section;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            list.forEach(v -> out.add(fromYaml(v)));
            return out;
        }
        return value;
    }

    /** Turns sections, item stacks and lists of them into plain values that SnakeYAML writes. */
    protected static Object toYaml(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> out = new LinkedHashMap<>();
            section.values.forEach((k, v) -> out.put(k, toYaml(v)));
            return out;
        }
        if (value instanceof ItemStack item) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("==", "org.bukkit.inventory.ItemStack");
            out.putAll(item.serialize());
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            list.forEach(v -> out.add(toYaml(v)));
            return out;
        }
        return value;
    }

    /** Fills this section with the entries of a section read from a file. */
    protected void setAll(Object read) {
        if (read instanceof ConfigurationSection section) {
            values.putAll(section.values);
        }
    }
}
