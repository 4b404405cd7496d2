// Stand-in for Minecraft 1.20.1's CompoundTag: named values (strings, ints, booleans, compounds, lists of compounds).
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CompoundTag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public boolean contains(String key) { return values.containsKey(key); }

    public void putString(String key, String v) { values.put(key, v); }

    public void putInt(String key, int v) { values.put(key, v); }

    public void putBoolean(String key, boolean v) { values.put(key, v); }

    public void put(String key, CompoundTag v) { values.put(key, v); }

    public void putList(String key, List<CompoundTag> v) { values.put(key, new ArrayList<>(v)); }

    /** The string under key, "" when absent or of another type. */
    public String getString(String key) { return values.get(key) instanceof String s ? s : ""; }

    public int getInt(String key) { return values.get(key) instanceof Integer i ? i : 0; }

    public boolean getBoolean(String key) { return values.get(key) instanceof Boolean b && b; }

    /** The compound under key, a new empty one when absent. */
    public CompoundTag getCompound(String key) { return values.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    /** The list of compounds under key, empty when absent. */
    @SuppressWarnings("unchecked")
    public List<CompoundTag> getList(String key) {
        // Returns an unmodifiable copy, unlike the game, whose ListTag is the stored list itself,
        // so edits to it change the compound.
        return values.get(key) instanceof List<?> l ? List.copyOf((List<CompoundTag>) l) : List.of();
    }

    /** A deep copy. */
    public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        values.forEach((k, v) -> {
            if (v instanceof CompoundTag t) c.values.put(k, t.copy());
            else if (v instanceof List<?> l) c.values.put(k, new ArrayList<>(l.stream().map(x -> ((CompoundTag) x).copy()).toList()));
            else c.values.put(k, v);
        });
        return c;
    }

    @Override
    public String toString() { return values.toString(); }
}
