// Stand-in for Distant Horizons' internals: its world proxy over the loaded levels, and its queue of chunk updates.
package com.seibel.distanthorizons.core.api.internal;

import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiWorldProxy;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ProtoChunk;

public final class SharedApi implements IDhApiWorldProxy {
    private static final List<IDhApiLevelWrapper> LEVELS = new CopyOnWriteArrayList<>();
    public static final WorldChunkUpdateManager WORLD_CHUNK_UPDATE_MANAGER = new WorldChunkUpdateManager();

    /** Called when a level loads, as DH does. */
    public static void levelLoaded(ServerLevel level) {
        // Nothing here ever removes a level, so worldLoaded stays true after the first one loads,
        // while Distant Horizons drops levels as they unload.
        LEVELS.add(() -> level);
    }

    @Override
    public boolean worldLoaded() {
        return !LEVELS.isEmpty();
    }

    @Override
    public List<IDhApiLevelWrapper> getAllLoadedLevelWrappers() {
        return LEVELS;
    }

    public static final class WorldChunkUpdateManager {
        private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "DH chunk updates");
            thread.setDaemon(true);
            return thread;
        });
        private final AtomicInteger queued = new AtomicInteger();
        /** The chunks whose LoD is built, by level. */
        public final Map<ServerLevel, Set<ChunkPos>> built = new ConcurrentHashMap<>();

        public void queue(ServerLevel level, ProtoChunk chunk) {
            queued.incrementAndGet();
            worker.execute(() -> {
                built.computeIfAbsent(level, key -> ConcurrentHashMap.newKeySet()).add(chunk.getPos());
                queued.decrementAndGet();
            });
        }

        public int getTotalQueuedCount() {
            return queued.get();
        }
    }
}
