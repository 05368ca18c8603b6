// Stand-in for the Paper API's ConfigurationSection: keys in insertion order, dotted paths
// through nested sections.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }

    private Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection section
                ? section.get(path.substring(dot + 1)) : null;
    }

    // Dotted paths make the sections they pass through; null removes the key.
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String key = path.substring(0, dot);
            ConfigurationSection section = values.get(key) instanceof ConfigurationSection existing
                    ? existing : new ConfigurationSection();
            values.put(key, section);
            section.set(path.substring(dot + 1), value);
        } else if (value == null) {
            values.remove(path);
        } else {
            values.put(path, value);
        }
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    // A stack read back from YAML is the section that toMap wrote for it.
    public ItemStack getItemStack(String path) {
        Object value = get(path);
        if (value instanceof ConfigurationSection section && section.get("type") != null) {
            return new ItemStack(Material.valueOf(section.getString("type", null)), section.getInt("amount"));
        }
        return value instanceof ItemStack item ? item : null;
    }

    public int getInt(String path) {
        return get(path) instanceof Number number ? number.intValue() : 0;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public List<String> getStringList(String path) {
        return get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }

    // Fills this section from parsed YAML, nested maps becoming sections.
    protected void load(Map<?, ?> map) {
        map.forEach((key, value) -> values.put(String.valueOf(key),
                value instanceof Map<?, ?> child ? section(child) : value));
    }

    private static ConfigurationSection section(Map<?, ?> map) {
        ConfigurationSection section = new ConfigurationSection();
        section.load(map);
        return section;
    }

    // Plain maps for YAML, each stack as its amount and type, in that order.
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key, value instanceof ConfigurationSection section ? section.toMap()
                : value instanceof ItemStack item ? new TreeMap<>(Map.of("type", item.getType().name(), "amount", item.getAmount()))
                : value));
        return map;
    }
}
