/*
 * Wraps a replaced chunk IO worker so pregen code can read and write chunks through it. of()
 * reaches the worker's backend by reflection and keeps its executor, region storage and
 * pending-save cache, failing with a setup hint if any piece is missing. Tasks from submit run on
 * that backend executor, and storage() exposes its region files. queued() looks a chunk up in the
 * pending-save cache so the caller can decide whether to overwrite it with replaceWith, which
 * stores through the worker itself.
 */
package com.example.pregen;

import com.example.pregen.mixin.RegionFileStorageAccessor;

import it.unimi.dsi.fastutil.longs.Long2ReferenceMap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;

/**
 * Chunk storage reached through C2ME's replacement of the world's IO worker: its backend's
 * executor, region storage and cache of pending saves are read by reflection.
 * <p>
 * A queued save whose data cannot be read or has not resolved yet is reported as fully
 * generated, so it is never replaced.
 */
final class C2meStorage implements WorldChunkIO.StorageThread {

    private final IOWorker worker;
    private final Executor executor;
    private final RegionFileStorageAccessor storage;
    private final Long2ReferenceMap<?> cache;
    /**
     * Accessors of the backend's either type, each returning an Optional: left is read as a
     * CompoundTag and right as a byte array in isFullyGenerated below.
     */
    private final Method left;
    private final Method right;

    private C2meStorage(IOWorker worker, Executor executor, RegionFileStorage storage, Long2ReferenceMap<?> cache,
            Method left, Method right) {
        this.worker = worker;
        this.executor = executor;
        this.storage = (RegionFileStorageAccessor) storage;
        this.cache = cache;
        this.left = left;
        this.right = right;
    }

    static C2meStorage of(IOWorker worker) {
        try {
            // Every lookup goes through field(), so a field may be declared on a superclass. A
            // null backend, a failed cast and a missing field or class all end in the
            // IllegalStateException below.
            Object backend = field(worker.getClass(), "backend").get(worker);
            Class<?> backendClass = backend.getClass();
            Executor executor = (Executor) field(backendClass, "executor").get(backend);
            RegionFileStorage storage = (RegionFileStorage) field(backendClass, "storage").get(backend);
            Long2ReferenceMap<?> cache = (Long2ReferenceMap<?>) field(backendClass, "cache").get(backend);
            // Loaded through the backend's own class loader, without running its static
            // initialiser.
            Class<?> either = Class.forName("com.ibm.asyncutil.util.Either", false, backendClass.getClassLoader());
            if (executor == null || storage == null || cache == null) {
                throw new NoSuchFieldException("unset storage fields");
            }
            return new C2meStorage(worker, executor, storage, cache, either.getMethod("left"), either.getMethod("right"));
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("This world's chunk storage (" + worker.getClass().getName()
                    + ") is not Minecraft's, and not a C2ME version Ultra Fast Pregen can write to. With C2ME,"
                    + " set ioSystem.replaceImpl = false in config/c2me.toml (a fork of it: the same setting in its own config)", e);
        }
    }

    /**
     * Walks from start up the superclass chain and returns the first declared field with that
     * name, made accessible, so a subclass field shadows one of the same name higher up. The
     * exception names start, not the class where the search ended.
     */
    static Field field(Class<?> start, String name) throws NoSuchFieldException {
        for (Class<?> type = start; type != null; type = type.getSuperclass()) {
            try {
                Field found = type.getDeclaredField(name);
                found.setAccessible(true);
                return found;
            } catch (NoSuchFieldException skip) {
            }
        }
        throw new NoSuchFieldException(start.getName() + "." + name);
    }

    @Override
    public <T> CompletableFuture<T> submit(Supplier<T> task) {
        // queue is the executor here, so the supplier runs on the storage executor's thread and
        // the future completes there with the task's result or exception.
        return CompletableFuture.supplyAsync(task, this::queue);
    }

    /**
     * Hands the task to the storage executor from the common pool, so the caller does not wait
     * on the executor's own {@code execute}.
     */
    private void queue(Runnable task) {
        ForkJoinPool.commonPool().execute(() -> executor.execute(task));
    }

    @Override
    public RegionFileStorageAccessor storage() {
        return storage;
    }

    @Override
    public WorldChunkIO.QueuedSave queued(ChunkPos pos) {
        long key = pos.pack();
        Object entry = cache.get(key);
        // the cache may hold null values, so a null entry only means absent when the key is missing
        if (entry == null && !cache.containsKey(key)) {
            return null;
        }
        // An entry may be the stored value itself rather than a stage; wrapping it in a completed
        // future lets both kinds go through the same check.
        CompletableFuture<?> data = entry instanceof CompletionStage
                ? ((CompletionStage<?>) entry).toCompletableFuture() : CompletableFuture.completedFuture(entry);
        return new WorldChunkIO.QueuedSave() {
            @Override
            public boolean isFullyGenerated() {
                if (!data.isDone() || data.isCompletedExceptionally()) {
                    return true;
                }
                Object either = data.getNow(null);
                // A resolved entry holding null has nothing to keep, so it counts as not fully
                // generated and may be replaced.
                if (either == null) {
                    return false;
                }
                try {
                    // The tag side is checked first; the bytes are read only when it is empty, and
                    // an entry holding neither counts as fully generated.
                    Optional<?> tag = (Optional<?>) left.invoke(either);
                    if (tag.isPresent()) {
                        return WorldChunkIO.isFullyGenerated((CompoundTag) tag.get());
                    }
                    Optional<?> bytes = (Optional<?>) right.invoke(either);
                    return bytes.isEmpty() || WorldChunkIO.isFullyGenerated((byte[]) bytes.get());
                } catch (ReflectiveOperationException | RuntimeException e) {
                    return true;
                }
            }

            @Override
            public void replaceWith(CompoundTag full) {
                worker.store(pos, full);
            }
        };
    }
}
