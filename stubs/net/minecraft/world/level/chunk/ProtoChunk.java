// Stand-in for Minecraft's ProtoChunk, y -64 to 319.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ProtoChunk {
    private final ChunkPos pos;
    private final LevelChunkSection[] sections = new LevelChunkSection[24];
    private ChunkStatus status = ChunkStatus.EMPTY;

    /**
     * The level is unused; Minecraft takes the section count from the level's height, but here it
     * is always 24.
     */
    public ProtoChunk(ChunkPos pos, Level level) {
        this.pos = pos;
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection();
        }
    }

    public ChunkPos getPos() {
        return pos;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public int getSectionYFromSectionIndex(int index) {
        return index - 4;
    }

    public ChunkStatus getPersistedStatus() {
        return status;
    }

    public void setPersistedStatus(ChunkStatus status) {
        this.status = status;
    }
}
