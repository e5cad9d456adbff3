// Stand-in for C2ME's IO worker: saves wait in its backend's cache until synchronize writes them.
package c2me;

import com.ibm.asyncutil.util.Either;

import it.unimi.dsi.fastutil.longs.Long2ReferenceMap;
import it.unimi.dsi.fastutil.longs.Long2ReferenceMaps;
import it.unimi.dsi.fastutil.longs.Long2ReferenceOpenHashMap;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;

public final class C2meIOWorker extends IOWorker {
    /** The cache holds saves by ChunkPos.pack(): an Either of a tag or its bytes, or a stage of it. */
    private record Backend(Executor executor, RegionFileStorage storage, Long2ReferenceMap<Object> cache) {
    }

    private final Backend backend;

    public C2meIOWorker(RegionFileStorage storage) {
        super(storage);
        backend = new Backend(Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "C2ME storage");
            thread.setDaemon(true);
            return thread;
        }), storage, Long2ReferenceMaps.synchronize(new Long2ReferenceOpenHashMap<>()));
    }

    @Override
    public CompletableFuture<Void> store(ChunkPos pos, CompoundTag data) {
        // The future completes before anything is written, unlike Minecraft's IOWorker, whose
        // store future completes after the chunk reaches its region file.
        backend.cache.put(pos.pack(), Either.left(data));
        return CompletableFuture.completedFuture(null);
    }

    /** Writes what store put in the cache. */
    @Override
    public CompletableFuture<Void> synchronize(boolean flush) {
        // The flush argument is ignored here, while Minecraft's IOWorker also flushes its region
        // files when it is true.
        return CompletableFuture.runAsync(() -> {
            synchronized (backend.cache) {
                for (Long2ReferenceMap.Entry<Object> save : backend.cache.long2ReferenceEntrySet()) {
                    try {
                        backend.storage.invokeWrite(new ChunkPos((int) save.getLongKey(), (int) (save.getLongKey() >> 32)),
                                (CompoundTag) ((Either<?, ?>) save.getValue()).left().orElseThrow());
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
                backend.cache.clear();
            }
        }, backend.executor);
    }
}
