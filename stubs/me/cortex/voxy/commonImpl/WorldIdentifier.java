// Stand-in for Voxy's world identifier.
package me.cortex.voxy.commonImpl;

import net.minecraft.world.level.Level;

public record WorldIdentifier(Level level) {
    public static WorldIdentifier of(Level level) {
        return level == null ? null : new WorldIdentifier(level);
    }
}
