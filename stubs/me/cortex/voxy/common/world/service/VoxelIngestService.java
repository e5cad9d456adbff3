// Stand-in for Voxy's ingest service: keeps the non-air sections it takes, by world.
package me.cortex.voxy.common.world.service;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import me.cortex.voxy.commonImpl.VoxyCommon;
import me.cortex.voxy.commonImpl.WorldIdentifier;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;

public final class VoxelIngestService {
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Voxy ingest");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger tasks = new AtomicInteger();
    public final Map<WorldIdentifier, Set<SectionPos>> ingested = new ConcurrentHashMap<>();

    public static boolean rawIngest(WorldIdentifier world, LevelChunkSection section, int x, int y, int z,
            DataLayer blockLight, DataLayer skyLight) {
        Objects.requireNonNull(blockLight);
        Objects.requireNonNull(skyLight);
        VoxelIngestService service = VoxyCommon.getInstance().getIngestService();
        service.tasks.incrementAndGet();
        service.worker.execute(() -> {
            // Only the positions of non-air sections are kept and the light layers go unused,
            // where Voxy stores the section's blocks and light.
            if (!section.hasOnlyAir()) {
                service.ingested.computeIfAbsent(world, key -> ConcurrentHashMap.newKeySet()).add(SectionPos.of(x, y, z));
            }
            service.tasks.decrementAndGet();
        });
        return true;
    }

    public int getTaskCount() {
        return tasks.get();
    }
}
