package com.example.pregen;

import com.example.pregen.mixin.RegionFileStorageAccessor;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

/**
 * Writes generated chunks straight into the world's chunk storage, through the thread that owns
 * it: Minecraft's IO worker, or C2ME's replacement of it.
 */
final class WorldChunkIO {

    /** The thread that owns the storage; queued saves are only read on it. */
    interface StorageThread {
        <T> CompletableFuture<T> submit(Supplier<T> task);

        RegionFileStorageAccessor storage();

        /** The save still queued for this chunk, or null when none is. */
        QueuedSave queued(ChunkPos pos);
    }

    interface QueuedSave {
        boolean isFullyGenerated();

        void replaceWith(CompoundTag full);
    }

    private final ServerLevel level;
    private final StorageThread thread;

    private WorldChunkIO(ServerLevel level, StorageThread thread) {
        this.level = level;
        this.thread = thread;
    }

    /** Throws an IllegalStateException, with the hint for the user, when the storage can't be written to. */
    static WorldChunkIO forLevel(ServerLevel level) {
        IOWorker worker = level.getChunkSource().chunkMap.chunkScanner();
        return new WorldChunkIO(level, worker.getClass() == IOWorker.class ? new MinecraftWorker(worker) : C2meStorage.of(worker));
    }

    /**
     * Saves the grid's chunks that the server does not hold; returns the positions written. A
     * chunk already fully generated, on disk or in a queued save, is kept.
     */
    List<ChunkPos> save(InMemoryChunkGrid grid, LongSet heldByServer) {
        List<CompletableFuture<ChunkPos>> saves = new ArrayList<>();
        for (ProtoChunk chunk : grid.chunks()) {
            if (!heldByServer.contains(chunk.getPos().pack())) {
                SerializableChunkData data = SerializableChunkData.copyOf(level, chunk);
                saves.add(thread.submit(() -> save(chunk.getPos(), data)));
            }
        }
        return saves.stream().map(CompletableFuture::join).filter(Objects::nonNull).toList();
    }

    /** Runs on the storage thread; the position when written, null when kept or failed. */
    private ChunkPos save(ChunkPos pos, SerializableChunkData data) {
        try {
            QueuedSave queued = thread.queued(pos);
            if (queued != null) {
                // The queued save would overwrite whatever is on disk, so it alone decides.
                if (queued.isFullyGenerated()) {
                    return null;
                }
                queued.replaceWith(data.write());
                return pos;
            }
            CompoundTag stored = thread.storage().invokeRead(pos);
            if (stored != null && isFullyGenerated(stored)) {
                return null;
            }
            thread.storage().invokeWrite(pos, data.write());
            return pos;
        } catch (IOException e) {
            PreGenMod.LOGGER.warn("[PreGen] Could not save chunk {}", pos, e);
            return null;
        }
    }

    static boolean isFullyGenerated(CompoundTag chunk) {
        return "minecraft:full".equals(chunk.getStringOr("Status", ""));
    }

    /** Bytes that can't be read count as fully generated, so such a save is never replaced. */
    static boolean isFullyGenerated(byte[] chunk) {
        try {
            return isFullyGenerated(NbtIo.read(new ByteArrayInputStream(chunk)));
        } catch (IOException | RuntimeException e) {
            return true;
        }
    }

    /** Minecraft's own IO worker, whose fields are private and read by reflection. */
    private static final class MinecraftWorker implements StorageThread {
        private final IOWorker worker;
        private final RegionFileStorageAccessor storage;
        private final Map<ChunkPos, ?> pendingWrites;
        private final Executor executor;

        MinecraftWorker(IOWorker worker) {
            this.worker = worker;
            try {
                storage = (RegionFileStorageAccessor) C2meStorage.field(IOWorker.class, "storage").get(worker);
                pendingWrites = (Map<ChunkPos, ?>) C2meStorage.field(IOWorker.class, "pendingWrites").get(worker);
                executor = (Executor) C2meStorage.field(IOWorker.class, "consecutiveExecutor").get(worker);
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new IllegalStateException("Minecraft's IO worker changed; PreGen can't write to it", e);
            }
        }

        @Override
        public <T> CompletableFuture<T> submit(Supplier<T> task) {
            return CompletableFuture.supplyAsync(task, executor);
        }

        @Override
        public RegionFileStorageAccessor storage() {
            return storage;
        }

        @Override
        public QueuedSave queued(ChunkPos pos) {
            Object pending = pendingWrites.get(pos);
            if (pending == null) {
                return null;
            }
            CompoundTag data;
            try {
                data = (CompoundTag) C2meStorage.field(pending.getClass(), "data").get(pending);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return new QueuedSave() {
                @Override
                public boolean isFullyGenerated() {
                    // A null save deletes the chunk, so it counts as not generated.
                    return data != null && WorldChunkIO.isFullyGenerated(data);
                }

                @Override
                public void replaceWith(CompoundTag full) {
                    worker.store(pos, full);
                }
            };
        }
    }
}
