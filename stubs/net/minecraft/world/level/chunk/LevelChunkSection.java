// Stand-in for Minecraft's LevelChunkSection: blocks of air or stone.
package net.minecraft.world.level.chunk;

import java.io.Serializable;
import java.util.BitSet;

public class LevelChunkSection implements Serializable {
    /** Stone blocks, by index y << 8 | z << 4 | x. */
    final BitSet blocks = new BitSet(4096);

    public boolean hasOnlyAir() {
        return blocks.isEmpty();
    }
}
