// Stand-in for Minecraft's ServerChunkCache.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.storage.IOWorker;

public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final ChunkGenerator generator = new ChunkGenerator();
    private final List<ChunkPos> held;

    ServerChunkCache(IOWorker worker, ChunkPos... held) {
        chunkMap = new ChunkMap(worker);
        this.held = List.of(held);
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    /**
     * The held chunks are fixed at construction and never load or unload, unlike the server's
     * cache.
     */
    public boolean hasChunk(int x, int z) {
        return held.contains(new ChunkPos(x, z));
    }
}
