// Stand-in for Minecraft's IO worker: saves wait in pendingWrites until synchronize writes them.
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

public class IOWorker {
    private final RegionFileStorage storage;
    private final Map<ChunkPos, PendingStore> pendingWrites = new LinkedHashMap<>();
    private final ExecutorService consecutiveExecutor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "IO-Worker");
        thread.setDaemon(true);
        return thread;
    });

    public IOWorker(RegionFileStorage storage) {
        this.storage = storage;
    }

    public CompletableFuture<Void> store(ChunkPos pos, CompoundTag data) {
        // The future completes once the data is queued, not once it is written; Minecraft's
        // completes after the write.
        return CompletableFuture.runAsync(() -> pendingWrites.put(pos, new PendingStore(data)), consecutiveExecutor);
    }

    /**
     * flush is not read; Minecraft's also flushes the region files when it is true.
     */
    public CompletableFuture<Void> synchronize(boolean flush) {
        return CompletableFuture.runAsync(() -> {
            try {
                for (Map.Entry<ChunkPos, PendingStore> pending : pendingWrites.entrySet()) {
                    storage.write(pending.getKey(), pending.getValue().data());
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            pendingWrites.clear();
        }, consecutiveExecutor);
    }

    private record PendingStore(CompoundTag data) {
    }
}
