// Stand-in for Minecraft's SectionPos.
package net.minecraft.core;

public record SectionPos(int x, int y, int z) {
    public static SectionPos of(int x, int y, int z) {
        return new SectionPos(x, y, z);
    }

    public static int blockToSectionCoord(double coord) {
        return (int) Math.floor(coord) >> 4;
    }
}
