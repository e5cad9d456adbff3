// Stand-in for Minecraft's DataLayer: one light level for a whole section.
package net.minecraft.world.level.chunk;

public class DataLayer {
    private final int level;

    public DataLayer(int level) {
        this.level = level;
    }
}
