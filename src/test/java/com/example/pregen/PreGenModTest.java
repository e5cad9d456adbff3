package com.example.pregen;

import static org.junit.jupiter.api.Assertions.*;

import c2me.C2meIOWorker;

import com.ibm.asyncutil.util.Either;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import it.unimi.dsi.fastutil.longs.Long2ReferenceMap;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreGenModTest {

    private static final CommandDispatcher<CommandSourceStack> COMMANDS = new CommandDispatcher<>();

    static {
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
        return level;
    }

    /** Runs the command as the console at the spawn; returns what the console was told once the run ended. */
    private static List<String> pregen(ServerLevel level, String command) throws Exception {
        List<String> told = new CopyOnWriteArrayList<>();
        COMMANDS.execute(command, new CommandSourceStack(level, new Vec3(0, 64, 0), told::add));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("PreGen")) {
                thread.join();
            }
        }
        return told;
    }

    private static CompoundTag chunk(String status) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Status", "minecraft:" + status);
        return tag;
    }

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
        worker.synchronize(true).join();
        for (ChunkPos pos : AROUND_SPAWN) {
            assertTrue(WorldChunkIO.isFullyGenerated(storage.invokeRead(pos)));
        }
        assertEquals(full, storage.invokeRead(new ChunkPos(1, 0)));
        assertEquals(full, storage.invokeRead(new ChunkPos(0, 1)));
        assertNull(storage.invokeRead(new ChunkPos(0, 0)));
        assertTrue(pregen(level, "pregen 16").contains("Pregen done: 1089 chunks generated, 1080 written"));
        assertThrows(CommandSyntaxException.class, () -> pregen(level, "pregen 0"));
    }

    @Test
    void c2meSavesAreKeptWhenFullOrUnreadableAndElseReplacedThroughItsWorker() throws Exception {
        RegionFileStorage storage = new RegionFileStorage(dir);
        C2meIOWorker worker = new C2meIOWorker(storage);
        Object backend = C2meStorage.field(C2meIOWorker.class, "backend").get(worker);
        @SuppressWarnings("unchecked")
        var cache = (Long2ReferenceMap<Object>) C2meStorage.field(backend.getClass(), "cache").get(backend);
        ByteArrayOutputStream partial = new ByteArrayOutputStream();
        NbtIo.write(chunk("noise"), partial);
        Object full = Either.left(chunk("full"));
        cache.put(new ChunkPos(0, 1).pack(), full);
        cache.put(new ChunkPos(0, -1).pack(), Either.left(chunk("noise")));
        cache.put(new ChunkPos(1, 0).pack(), CompletableFuture.completedFuture(Either.right(partial.toByteArray())));
        cache.put(new ChunkPos(-1, 0).pack(), new CompletableFuture<>());
        cache.put(new ChunkPos(1, 1).pack(), CompletableFuture.failedFuture(new Exception()));
        cache.put(new ChunkPos(-1, -1).pack(), Either.right(new byte[] {1}));

        assertTrue(pregen(level(worker), "pregen 1").contains("Pregen done: 9 chunks generated, 4 written"));
        assertSame(full, cache.get(new ChunkPos(0, 1).pack()));
        for (ChunkPos replaced : List.of(new ChunkPos(0, -1), new ChunkPos(1, 0))) {
            assertTrue(WorldChunkIO.isFullyGenerated((CompoundTag) ((Either<?, ?>) cache.get(replaced.pack())).left().get()));
        }
        assertTrue(WorldChunkIO.isFullyGenerated(storage.invokeRead(new ChunkPos(1, -1))));
    }

    @Test
    void otherStorageIsRefusedWithTheConfigHint() throws Exception {
        List<String> told = pregen(level(new IOWorker(new RegionFileStorage(dir)) { }), "pregen 1");
        assertEquals(1, told.size());
        assertTrue(told.get(0).contains("set ioSystem.replaceImpl = false"));
        assertEquals(0, dir.toFile().list().length);
    }
}
