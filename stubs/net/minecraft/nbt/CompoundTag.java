// Stand-in for Minecraft's CompoundTag: a plain map.
package net.minecraft.nbt;

import java.util.HashMap;

/**
 * Unlike Minecraft's, this tag can hold any Java object as a value, not only tags.
 */
public class CompoundTag extends HashMap<String, Object> {
    public void putString(String key, String value) {
        put(key, value);
    }

    public String getStringOr(String key, String fallback) {
        return get(key) instanceof String value ? value : fallback;
    }
}
