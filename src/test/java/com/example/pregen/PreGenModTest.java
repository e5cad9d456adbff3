/*
 * Runs the real command through a dispatcher filled by onInitialize, against levels backed by
 * Minecraft's IO worker, the C2ME worker or an unknown IOWorker subclass. The cases check which
 * chunks are written or kept from their status on disk, in queued saves and in C2ME's cache, and
 * that unknown storage is refused with no files made. They also check that other generators stay
 * paused while chunks reach the LoD mods and are restored afterwards, and that LodExport gives up
 * on a stalled or refusing mod while still feeding the other.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.*;

import c2me.C2meIOWorker;

import com.ethan.voxyworldgenv2.core.ChunkGenerationManager;
import com.ibm.asyncutil.util.Either;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.objects.DhApiResult;
import com.seibel.distanthorizons.core.api.internal.SharedApi;

import it.unimi.dsi.fastutil.longs.Long2ReferenceMap;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import me.cortex.voxy.common.world.service.VoxelIngestService;
import me.cortex.voxy.commonImpl.VoxyCommon;
import me.cortex.voxy.commonImpl.WorldIdentifier;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreGenModTest {

    private static final CommandDispatcher<CommandSourceStack> COMMANDS = new CommandDispatcher<>();

    static {
        // Registers the callback; invoking the event below puts the pregen command on COMMANDS,
        // with the unused registry access and environment passed as null.
        new PreGenMod().onInitialize();
        CommandRegistrationCallback.EVENT.invoker().register(COMMANDS, null, null);
    }

    /** `pregen 1` at the spawn, less the spawn chunk that the server holds. */
    private static final Set<ChunkPos> AROUND_SPAWN = Set.of(new ChunkPos(-1, -1), new ChunkPos(-1, 0), new ChunkPos(-1, 1),
            new ChunkPos(0, -1), new ChunkPos(0, 1), new ChunkPos(1, -1), new ChunkPos(1, 0), new ChunkPos(1, 1));

    @TempDir
    Path dir;

    private static ServerLevel level(IOWorker worker) {
        ServerLevel level = new ServerLevel(worker, new ChunkPos(0, 0));
        SharedApi.levelLoaded(level);
        return level;
    }

    /** Runs the command as the console at the spawn; returns what the console was told once the run ended. */
    private static List<String> pregen(ServerLevel level, String command) throws Exception {
        List<String> told = new CopyOnWriteArrayList<>();
        // Block (0, 64, 0) is in chunk (0, 0), so pregen 1 covers -1..1 on both axes; told
        // collects successes and failures alike.
        COMMANDS.execute(command, new CommandSourceStack(level, new Vec3(0, 64, 0), told::add));
        // start returns before the run ends, so this joins every live thread named PreGen; after a
        // refusal there is none and the loop ends at once.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("PreGen")) {
                thread.join();
            }
        }
        return told;
    }

    /**
     * Only Status is set, the one key isFullyGenerated reads.
     */
    private static CompoundTag chunk(String status) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Status", "minecraft:" + status);
        return tag;
    }

    private static boolean voxyWorldGenPaused() {
        try {
            // Reads Voxy World Gen's private pause check through the same reflection helper the
            // mod uses.
            return ((BooleanSupplier) C2meStorage.field(ChunkGenerationManager.class, "pauseCheck")
                    .get(ChunkGenerationManager.getInstance())).getAsBoolean();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The chunks of the level that Voxy and Distant Horizons have, once their queues are empty. */
    private static List<Set<ChunkPos>> lodChunks(ServerLevel level) throws InterruptedException {
        VoxelIngestService voxy = VoxyCommon.getInstance().getIngestService();
        // Polls every 5 ms until both queues are empty, so the sets hold all that was handed over.
        while (voxy.getTaskCount() > 0 || SharedApi.WORLD_CHUNK_UPDATE_MANAGER.getTotalQueuedCount() > 0) {
            Thread.sleep(5);
        }
        // Voxy's sections collapse to chunk positions; the list holds Voxy's set first, then
        // Distant Horizons'.
        return List.of(Set.copyOf(voxy.ingested.getOrDefault(WorldIdentifier.of(level), Set.of()).stream()
                .map(section -> new ChunkPos(section.x(), section.z())).toList()),
                SharedApi.WORLD_CHUNK_UPDATE_MANAGER.built.getOrDefault(level, Set.of()));
    }

    /**
     * Of the 8 chunks around the held spawn, the full one on disk (1, 0) and the full queued one
     * (0, 1) are kept, while the noise ones, on disk (-1, 0) and queued (0, -1), are overwritten:
     * 9 generated, 6 written.
     */
    @Test
    void pregenWritesWhatIsNotFullyGeneratedYet() throws Exception {
        RegionFileStorage storage = new RegionFileStorage(dir);
        IOWorker worker = new IOWorker(storage);
        CompoundTag full = chunk("full");
        storage.invokeWrite(new ChunkPos(1, 0), full);
        storage.invokeWrite(new ChunkPos(-1, 0), chunk("noise"));
        worker.store(new ChunkPos(0, 1), full);
        worker.store(new ChunkPos(0, -1), chunk("noise"));

        ServerLevel level = level(worker);
        assertTrue(pregen(level, "pregen 1").contains("Pregen done: 9 chunks generated, 6 written"));
        // Writes the queued saves so the reads below see them.
        worker.synchronize(true).join();
        for (ChunkPos pos : AROUND_SPAWN) {
            assertTrue(WorldChunkIO.isFullyGenerated(storage.invokeRead(pos)));
        }
        assertEquals(full, storage.invokeRead(new ChunkPos(1, 0)));
        assertEquals(full, storage.invokeRead(new ChunkPos(0, 1)));
        // The held spawn chunk is never written.
        assertNull(storage.invokeRead(new ChunkPos(0, 0)));
        // 33 × 33 = 1089 generated over 4 tiles; minus the held chunk and the 8 now full from the
        // first run leaves 1080.
        assertTrue(pregen(level, "pregen 16").contains("Pregen done: 1089 chunks generated, 1080 written"));
        // Radius 0 fails parsing, so execute itself throws.
        assertThrows(CommandSyntaxException.class, () -> pregen(level, "pregen 0"));
    }

    /**
     * The expected 4 written are the two replaced cache entries and the two positions with no
     * entry, (1, -1) and (-1, 1); the full tag, the unreadable bytes, the pending future and the
     * failed future are not counted as written.
     */
    @Test
    void c2meSavesAreKeptWhenFullOrUnreadableAndElseReplacedThroughItsWorker() throws Exception {
        RegionFileStorage storage = new RegionFileStorage(dir);
        C2meIOWorker worker = new C2meIOWorker(storage);
        Object backend = C2meStorage.field(C2meIOWorker.class, "backend").get(worker);
        @SuppressWarnings("unchecked")
        var cache = (Long2ReferenceMap<Object>) C2meStorage.field(backend.getClass(), "cache").get(backend);
        ByteArrayOutputStream partial = new ByteArrayOutputStream();
        // The bytes of a readable noise tag, so their status decides and the save is replaced.
        NbtIo.write(chunk("noise"), partial);
        Object full = Either.left(chunk("full"));
        cache.put(new ChunkPos(0, 1).pack(), full);
        cache.put(new ChunkPos(0, -1).pack(), Either.left(chunk("noise")));
        cache.put(new ChunkPos(1, 0).pack(), CompletableFuture.completedFuture(Either.right(partial.toByteArray())));
        cache.put(new ChunkPos(-1, 0).pack(), new CompletableFuture<>());
        cache.put(new ChunkPos(1, 1).pack(), CompletableFuture.failedFuture(new Exception()));
        // One byte is not readable NBT, so isFullyGenerated(byte[]) returns true and the save is
        // kept.
        cache.put(new ChunkPos(-1, -1).pack(), Either.right(new byte[] {1}));

        assertTrue(pregen(level(worker), "pregen 1").contains("Pregen done: 9 chunks generated, 4 written"));
        // The same object, not a copy, so the full save was left alone.
        assertSame(full, cache.get(new ChunkPos(0, 1).pack()));
        for (ChunkPos replaced : List.of(new ChunkPos(0, -1), new ChunkPos(1, 0))) {
            assertTrue(WorldChunkIO.isFullyGenerated((CompoundTag) ((Either<?, ?>) cache.get(replaced.pack())).left().get()));
        }
        // No cache entry, so this chunk went straight to region storage.
        assertTrue(WorldChunkIO.isFullyGenerated(storage.invokeRead(new ChunkPos(1, -1))));
    }

    @Test
    void otherStorageIsRefusedWithTheConfigHint() throws Exception {
        // An anonymous subclass is neither IOWorker itself nor C2ME's worker, so start sends one
        // failure with the hint, starts no thread and creates no file.
        List<String> told = pregen(level(new IOWorker(new RegionFileStorage(dir)) { }), "pregen 1");
        assertEquals(1, told.size());
        assertTrue(told.get(0).contains("set ioSystem.replaceImpl = false"));
        assertEquals(0, dir.toFile().list().length);
    }

    @Test
    void aRunPausesOtherGeneratorsAndHandsItsChunksToTheLodMods() throws Exception {
        var distantGeneration = DhApi.Delayed.configs.worldGenerator().enableDistantWorldGeneration();
        var repo = DhApi.Delayed.terrainRepo;
        List<Boolean> generating = new CopyOnWriteArrayList<>();
        // Records, for each chunk handed to Distant Horizons, whether either generator was still
        // running.
        DhApi.Delayed.terrainRepo = (dhLevel, chunk) -> {
            generating.add(distantGeneration.getValue() || !voxyWorldGenPaused());
            return repo.overwriteChunkDataAsync(dhLevel, chunk);
        };
        ServerLevel level = level(new IOWorker(new RegionFileStorage(dir)));
        List<String> told = pregen(level, "pregen 1");
        DhApi.Delayed.terrainRepo = repo;
        assertEquals(List.of("Paused Distant Horizons' world generation, Voxy World Gen",
                "Sending generated chunks to Voxy, Distant Horizons"), told.subList(0, 2));
        // Set.of(false) also needs at least one call, since an empty list would give an empty set.
        assertEquals(Set.of(false), Set.copyOf(generating));
        // Both generators are running again after the run.
        assertTrue(distantGeneration.getValue());
        assertFalse(voxyWorldGenPaused());
        assertEquals(List.of(AROUND_SPAWN, AROUND_SPAWN), lodChunks(level));
    }

    @Test
    void resumeKeepsAVoxyPauseCheckSetMeanwhile() {
        GeneratorPause pause = new GeneratorPause();
        pause.pause();
        ChunkGenerationManager.getInstance().setPauseCheck(() -> true);
        pause.resume();
        assertTrue(voxyWorldGenPaused());
        ChunkGenerationManager.getInstance().setPauseCheck(() -> false);
    }

    @Test
    void aLodModThatStallsOrRefusesIsGivenUpWhileTheOtherGoesOnAndHeldChunksAreNotSent() throws Exception {
        ServerLevel level = level(new IOWorker(new RegionFileStorage(dir)));
        // A 3 × 3 grid; (0, 0) is saved but held, so only (1, 0) and (1, 1) may be sent.
        InMemoryChunkGrid grid = new InMemoryChunkGrid(level, -1, -1, 1, 1);
        List<ChunkPos> saved = List.of(new ChunkPos(0, 0), new ChunkPos(1, 0), new ChunkPos(1, 1));
        Set<ChunkPos> sent = Set.of(new ChunkPos(1, 0), new ChunkPos(1, 1));
        LongSet held = LongSet.of(new ChunkPos(0, 0).pack());
        // Voxy's queue stays above its limit behind a section that does not finish
        CompletableFuture<Boolean> release = new CompletableFuture<>();
        DataLayer dark = new DataLayer(0);
        // This section blocks in hasOnlyAir until release completes, stalling Voxy's worker while
        // the 4096 below wait behind it.
        VoxelIngestService.rawIngest(null, new LevelChunkSection() {
            @Override
            public boolean hasOnlyAir() {
                return release.join();
            }
        }, 0, 0, 0, dark, dark);
        for (int i = 0; i < 4096; i++) {
            VoxelIngestService.rawIngest(null, new LevelChunkSection(), 0, 0, 0, dark, dark);
        }
        // A 0.1 s stall limit so the export gives up on Voxy quickly; it is set back to 60 s
        // afterwards.
        LodExport.stallNanos = 100_000_000L;
        double waited = LodExport.forLevel(level).export(grid, saved, held);
        LodExport.stallNanos = 60_000_000_000L;
        // Lets Voxy's queue drain so lodChunks can return.
        release.complete(true);
        assertTrue(waited >= 0.1);
        // Voxy got nothing, Distant Horizons got the two saved chunks that are not held.
        assertEquals(List.of(Set.of(), sent), lodChunks(level));

        var repo = DhApi.Delayed.terrainRepo;
        List<Object> offered = new CopyOnWriteArrayList<>();
        // Refuses every chunk; a single offer shows the export stops asking after the first
        // refusal, while Voxy now gets both chunks.
        DhApi.Delayed.terrainRepo = (dhLevel, chunk) -> {
            offered.add(chunk[0]);
            return new DhApiResult(false, "refused");
        };
        LodExport.forLevel(level).export(grid, saved, held);
        DhApi.Delayed.terrainRepo = repo;
        assertEquals(1, offered.size());
        assertEquals(List.of(sent, sent), lodChunks(level));
    }
}
