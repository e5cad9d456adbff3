// Stand-in for Minecraft's ServerLevel.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ServerLevel extends Level {
    private final ServerChunkCache chunkSource;
    private final LevelLightEngine lightEngine = new LevelLightEngine();

    /** The chunks given are the ones the server holds loaded. */
    public ServerLevel(IOWorker worker, ChunkPos... held) {
        // Held chunks are fixed here; Minecraft's change as chunks load and unload.
        chunkSource = new ServerChunkCache(worker, held);
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }
}
