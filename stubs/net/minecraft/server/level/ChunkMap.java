// Stand-in for Minecraft's ChunkMap.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.storage.IOWorker;

public class ChunkMap {
    private final IOWorker worker;

    ChunkMap(IOWorker worker) {
        this.worker = worker;
    }

    public IOWorker chunkScanner() {
        return worker;
    }
}
