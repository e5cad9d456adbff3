/*
 * Registers a `pregen <radius>` command. The command gets the level's WorldChunkIO on the command
 * thread, then does the work on a background thread. That thread pauses other generators and walks
 * the (2 × radius + 1)² chunks centred on the source one TILE × TILE tile at a time: it builds
 * each tile in memory, saves the chunks the server does not hold, hands them to LodExport and
 * reports running totals. A finally block finishes the export and resumes the generators, so both
 * also happen after a failure.
 */
package com.example.pregen;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.List;
import java.util.Locale;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ProtoChunk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@code pregen <radius>} command: generates the chunks around the source in memory, tile by
 * tile, writes them into the world's storage and hands them to the LoD mods.
 */
public final class PreGenMod implements ModInitializer {

    /**
     * Package-visible so WorldChunkIO logs failed chunk saves under the same name.
     */
    static final Logger LOGGER = LoggerFactory.getLogger("PreGen");
    /** A tile's side in chunks: one tile's chunks are held in memory at a time. */
    private static final int TILE = 32;

    @Override
    public void onInitialize() {
        // A radius below 1 fails parsing, so start never sees zero or a negative radius.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(
                Commands.literal("pregen").then(Commands.argument("radius", IntegerArgumentType.integer(1))
                        .executes(context -> start(context.getSource(), IntegerArgumentType.getInteger(context, "radius"))))));
    }

    /** Storage this mod can't write to ends the command before any run starts. */
    private static int start(CommandSourceStack source, int radius) {
        // Built on the command thread, so a refusal reaches the user as a failure with the
        // exception's message and no thread starts.
        WorldChunkIO io;
        try {
            io = WorldChunkIO.forLevel(source.getLevel());
        } catch (IllegalStateException e) {
            source.sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
        // The command returns 1 at once; the thread's name PreGen is also what the tests join on.
        new Thread(() -> run(source, io, radius), "PreGen").start();
        return 1;
    }

    private static void run(CommandSourceStack source, WorldChunkIO io, int radius) {
        ServerLevel level = source.getLevel();
        // Source chunk minus the radius; the square spans minX to minX + 2 × radius. Block x 0
        // with radius 1 gives -1..1.
        int minX = SectionPos.blockToSectionCoord(source.getPosition().x()) - radius;
        int minZ = SectionPos.blockToSectionCoord(source.getPosition().z()) - radius;
        // Ceiling of (2 × radius + 1) / TILE: radius 1 gives (2 + 32) / 32 = 1 per side; radius 16
        // gives 33 chunks, (32 + 32) / 32 = 2 per side, 4 tiles.
        int tilesPerSide = (2 * radius + TILE) / TILE;
        int tiles = tilesPerSide * tilesPerSide;
        GeneratorPause pause = new GeneratorPause();
        // Stays null if forLevel throws, so finally only finishes an export that exists.
        LodExport lod = null;
        try {
            List<String> paused = pause.pause();
            if (!paused.isEmpty()) {
                tell(source, "Paused " + String.join(", ", paused));
            }
            lod = LodExport.forLevel(level);
            if (lod.describe() != null) {
                tell(source, "Sending generated chunks to " + lod.describe());
            }
            long generated = 0;
            long written = 0;
            for (int tile = 0; tile < tiles; tile++) {
                // Row by row: the remainder picks the column, the quotient the row, each TILE
                // chunks apart.
                int x = minX + tile % tilesPerSide * TILE;
                int z = minZ + tile / tilesPerSide * TILE;
                // The far edge is clamped to the square's last chunk: radius 16, minX -16, tile x
                // 16 ends at min(48, 17) - 1 = 16, one chunk wide.
                InMemoryChunkGrid grid = new InMemoryChunkGrid(level, x, z,
                        Math.min(x + TILE, minX + 2 * radius + 1) - 1, Math.min(z + TILE, minZ + 2 * radius + 1) - 1);
                // Chunks the server already has; save skips them and export gets the same set.
                LongSet held = new LongOpenHashSet();
                for (ProtoChunk chunk : grid.chunks()) {
                    if (level.getChunkSource().hasChunk(chunk.getPos().x(), chunk.getPos().z())) {
                        held.add(chunk.getPos().pack());
                    }
                }
                List<ChunkPos> saved = io.save(grid, held);
                double waited = lod.export(grid, saved, held);
                // Held chunks count as generated but never as written.
                generated += grid.chunks().size();
                written += saved.size();
                tell(source, String.format(Locale.ROOT, "Tile %d/%d: %d chunks generated, %d written, %.1fs waiting on LoD mods",
                        tile + 1, tiles, generated, written, waited));
            }
            tell(source, "Pregen done: " + generated + " chunks generated, " + written + " written");
        } catch (RuntimeException e) {
            LOGGER.error("[PreGen] The run failed", e);
            source.sendFailure(Component.literal("Pregen failed: " + e));
        } finally {
            if (lod != null) {
                lod.finish();
            }
            pause.resume();
        }
    }

    private static void tell(CommandSourceStack source, String message) {
        // false keeps progress from being broadcast to other operators.
        source.sendSuccess(() -> Component.literal(message), false);
    }
}
