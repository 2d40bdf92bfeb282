// Stand-in for Minecraft's CompoundTag: named values in a map. Missing or mistyped values read as
// 0, "" or an empty tag, as the game's getters do.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public byte m_7060_() { return 10; }

    /** putInt */
    public void m_128405_(String key, int value) { values.put(key, value); }
    /** putLong */
    public void m_128356_(String key, long value) { values.put(key, value); }
    /** putDouble */
    public void m_128347_(String key, double value) { values.put(key, value); }
    /** putString */
    public void m_128359_(String key, String value) { values.put(key, value); }
    /** putUUID */
    public void m_128362_(String key, UUID value) { values.put(key, value); }
    /** put */
    public void m_128365_(String key, Tag value) { values.put(key, value); }

    /** getInt */
    public int m_128451_(String key) { return values.get(key) instanceof Number n ? n.intValue() : 0; }
    /** getLong */
    public long m_128454_(String key) { return values.get(key) instanceof Number n ? n.longValue() : 0L; }
    /** getDouble */
    public double m_128459_(String key) { return values.get(key) instanceof Number n ? n.doubleValue() : 0.0; }
    /** getString */
    public String m_128461_(String key) { return values.get(key) instanceof String s ? s : ""; }
    /** getUUID */
    public UUID m_128342_(String key) { return (UUID) values.get(key); }
    /** hasUUID */
    public boolean m_128403_(String key) { return values.get(key) instanceof UUID; }
    /** contains */
    public boolean m_128441_(String key) { return values.containsKey(key); }
    /** remove */
    public void m_128473_(String key) { values.remove(key); }

    /** getList: the stored list when empty or of the given element type, else an empty one */
    public ListTag m_128437_(String key, int type) {
        return values.get(key) instanceof ListTag list && (list.isEmpty() || list.elementType() == type)
                ? list : new ListTag();
    }
}
