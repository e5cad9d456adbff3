package com.example.pregen;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * The chunks of one tile, generated, lit and marked full in memory, so that none of them passes
 * through the server's own chunk loading.
 */
final class InMemoryChunkGrid {

    private final Map<ChunkPos, ProtoChunk> chunks = new LinkedHashMap<>();

    /** The chunks from (minX, minZ) to (maxX, maxZ), both included. */
    InMemoryChunkGrid(ServerLevel level, int minX, int minZ, int maxX, int maxZ) {
        for (int z = minZ; z <= maxZ; z++) {
            for (int x = minX; x <= maxX; x++) {
                ProtoChunk chunk = new ProtoChunk(new ChunkPos(x, z), level);
                level.getChunkSource().getGenerator().fillFromNoise(chunk);
                // LodExport reads light from the level's light engine, so the chunk is lit there.
                level.getLightEngine().lightChunk(chunk);
                chunk.setPersistedStatus(ChunkStatus.FULL);
                chunks.put(chunk.getPos(), chunk);
            }
        }
    }

    /** The chunk at these chunk coordinates, or null outside the tile. */
    ProtoChunk getChunk(int x, int z) {
        return chunks.get(new ChunkPos(x, z));
    }

    Collection<ProtoChunk> chunks() {
        return chunks.values();
    }
}
