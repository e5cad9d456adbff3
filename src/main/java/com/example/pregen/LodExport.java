/*
 * Pushes chunks from a pregen batch into two level-of-detail mods, each reached only through
 * reflection. forLevel resolves both mods once. Each export call then walks the saved positions,
 * skips those the server still holds or the grid lacks, and throttles on a mod's queue with
 * waitFor before sending each chunk to it. A mod that stalls or fails is switched off by a stopped
 * flag that lasts for the life of the object. Sent counts and wait time build up across calls
 * until finish logs them.
 */
package com.example.pregen;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.lighting.LayerLightEventListener;

import org.slf4j.Logger;

/**
 * Sends saved chunks to the LoD mods: Voxy's raw ingest and Distant Horizons' chunk overwrite.
 * <p>
 * Before each chunk, the export waits while that mod's queue is above a limit, and stops sending
 * to a mod whose queue stopped shrinking or whose calls failed.
 * <p>
 * Everything goes through reflection by the mods' own names; with either one missing this class
 * does nothing for it.
 */
final class LodExport {

    private static final Logger LOGGER = PreGenMod.LOGGER;

    /** Voxy ingest tasks allowed in its queue before sending waits. */
    private static final int VOXY_QUEUE_LIMIT = 4096;
    /** Distant Horizons queued updates allowed before sending waits. */
    private static final int DH_QUEUE_LIMIT = 256;
    /** A queue that stopped shrinking for this long is given up on. Default: 60 seconds. */
    static volatile long stallNanos = 60_000_000_000L;

    private final ServerLevel level;
    /**
     * Null when the mod is absent or its members could not be resolved; the same holds for dh.
     */
    private final Voxy voxy;
    private final DistantHorizons dh;
    /** Total nanoseconds spent waiting on the LoD mods' queues for this whole export session. */
    private long waitNanos;
    /**
     * Once set these stay set for this object, so a mod given up on in one export call is not
     * tried again in later calls.
     */
    private boolean voxyStopped;
    private boolean dhStopped;
    /**
     * Chunks whose send returned true; they grow across export calls and are reported by finish.
     */
    private long sentToVoxy;
    private long sentToDh;

    private LodExport(ServerLevel level, Voxy voxy, DistantHorizons dh) {
        this.level = level;
        this.voxy = voxy;
        this.dh = dh;
    }

    static LodExport forLevel(ServerLevel level) {
        return new LodExport(level, Voxy.find(), DistantHorizons.find());
    }

    /** The LoD mods found, named; null when none. */
    String describe() {
        List<String> names = new ArrayList<>();
        if (voxy != null) {
            names.add("Voxy");
        }
        if (dh != null) {
            names.add("Distant Horizons");
        }
        return names.isEmpty() ? null : String.join(", ", names);
    }

    /** Logs how many chunks went to each mod and the total time spent waiting on them. */
    void finish() {
        List<String> sent = new ArrayList<>();
        if (voxy != null) {
            sent.add(sentToVoxy + " to Voxy");
        }
        if (dh != null) {
            sent.add(sentToDh + " to Distant Horizons");
        }
        // Nanoseconds are shown as seconds with one decimal in the root locale, e.g.
        // 12_340_000_000 becomes "12.3". With neither mod present the list of sent counts is
        // empty.
        LOGGER.info("[PreGen] Saved chunks sent to LoD mods: {} (waited {}s for them in all)",
                String.join(", ", sent), String.format(Locale.ROOT, "%.1f", waitNanos / 1e9));
    }

    /**
     * Sends the saved chunks to the LoD mods; returns the seconds spent waiting on their queues
     * during this call.
     */
    double export(InMemoryChunkGrid grid, List<ChunkPos> saved, LongSet heldByServer) {
        // Voxy is used only if found, not yet stopped, and ingest is enabled for this level right
        // now.
        boolean toVoxy = voxy != null && !voxyStopped && voxy.ready(level);
        // Null also when DH has no wrapper loaded for this level; that case does not set
        // dhStopped, so a later call can try again.
        Object dhLevel = dh == null || dhStopped ? null : dh.levelFor(level);
        if (!toVoxy && dhLevel == null) {
            return 0;
        }
        // Snapshot of the session total, so the return value covers only this call: a total going
        // from 2e9 to 3.5e9 ns returns 1.5.
        long waitedBefore = waitNanos;
        // light is read from the level's light engine, not from the protochunks
        LayerLightEventListener blockLight = level.getLightEngine().getLayerListener(LightLayer.BLOCK);
        LayerLightEventListener skyLight = level.getLightEngine().getLayerListener(LightLayer.SKY);
        for (ChunkPos pos : saved) {
            // chunks the server still holds are not sent
            if (heldByServer.contains(pos.pack())) {
                continue;
            }
            ProtoChunk chunk = grid.getChunk(pos.x(), pos.z());
            if (chunk == null) {
                continue;
            }
            if (toVoxy) {
                // Short-circuit: when waiting fails the chunk is not sent, and either a wait
                // failure or a send failure switches Voxy off for this and later calls.
                if (waitFor(voxy::queued, VOXY_QUEUE_LIMIT, "Voxy")
                        && voxy.ingest(level, chunk, blockLight, skyLight)) {
                    sentToVoxy++;
                } else {
                    toVoxy = false;
                    voxyStopped = true;
                }
            }
            if (dhLevel != null) {
                if (waitFor(dh::queued, DH_QUEUE_LIMIT, "Distant Horizons")
                        && dh.overwrite(dhLevel, chunk, level)) {
                    sentToDh++;
                } else {
                    dhLevel = null;
                    dhStopped = true;
                }
            }
            // Nothing left to send to, so the rest of the positions are skipped.
            if (!toVoxy && dhLevel == null) {
                break;
            }
        }
        return (waitNanos - waitedBefore) / 1e9;
    }

    /** A queue size read by reflection. */
    private interface Count {
        int get() throws ReflectiveOperationException;
    }

    /**
     * Blocks until the queue is at or below the limit; returns false when the queue stopped
     * shrinking for {@link #stallNanos}, could not be read, or the thread was interrupted.
     */
    private boolean waitFor(Count queued, int limit, String mod) {
        try {
            // Fast path: a queue already at or below the limit returns without timing anything or
            // adding to waitNanos.
            int count = queued.get();
            if (count <= limit) {
                return true;
            }
            long started = System.nanoTime();
            long lastProgress = started;
            int lowest = count;
            // Polls every 5 ms. Progress counts only when the queue drops below the lowest size
            // seen so far, so a queue that holds steady or grows back starts no new timer: with
            // the default 60 s, one that stays at 5000 or above for longer than that after last
            // reaching 5000 is given up on.
            while (count > limit) {
                Thread.sleep(5);
                count = queued.get();
                long now = System.nanoTime();
                if (count < lowest) {
                    lowest = count;
                    lastProgress = now;
                } else if (now - lastProgress > stallNanos) {
                    LOGGER.warn("[PreGen] {} stopped taking chunks ({} queued for a minute); not sending it more this run", mod, count);
                    // Time spent waiting is added on both the stall and the success path; an
                    // interrupt or a reflection failure adds nothing.
                    waitNanos += now - started;
                    return false;
                }
            }
            waitNanos += System.nanoTime() - started;
            return true;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared, so callers further up can
            // still see it.
            Thread.currentThread().interrupt();
            return false;
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.warn("[PreGen] Could not read {}'s queue; not sending it more this run", mod, e);
            return false;
        }
    }

    private static Class<?> type(String name) throws ClassNotFoundException {
        // Loads without initialising the class; a ClassNotFoundException from here is how the find
        // methods tell an absent mod apart.
        return Class.forName(name, false, LodExport.class.getClassLoader());
    }

    private static final class Voxy {
        private final Method instance;
        private final Method ingestEnabled;
        private final Method ingestService;
        private final Method taskCount;
        private final Method identifierOf;
        private final Method rawIngest;

        private Voxy(Method instance, Method ingestEnabled, Method ingestService, Method taskCount,
                Method identifierOf, Method rawIngest) {
            this.instance = instance;
            this.ingestEnabled = ingestEnabled;
            this.ingestService = ingestService;
            this.taskCount = taskCount;
            this.identifierOf = identifierOf;
            this.rawIngest = rawIngest;
        }

        static Voxy find() {
            try {
                Class<?> common = type("me.cortex.voxy.commonImpl.VoxyCommon");
                Class<?> instance = type("me.cortex.voxy.commonImpl.VoxyInstance");
                Class<?> service = type("me.cortex.voxy.common.world.service.VoxelIngestService");
                Class<?> identifier = type("me.cortex.voxy.commonImpl.WorldIdentifier");
                // Every member is resolved up front, so a later call can fail only at run time,
                // not from a missing method.
                return new Voxy(common.getMethod("getInstance"), instance.getMethod("isIngestEnabled", identifier),
                        instance.getMethod("getIngestService"), service.getMethod("getTaskCount"),
                        identifier.getMethod("of", Level.class),
                        service.getMethod("rawIngest", identifier, LevelChunkSection.class,
                        int.class, int.class, int.class, DataLayer.class, DataLayer.class));
            } catch (ClassNotFoundException absent) {
                // This catch must stay before the wider one: ClassNotFoundException is itself a
                // ReflectiveOperationException, and an absent mod is meant to be silent rather
                // than logged.
                return null;
            } catch (ReflectiveOperationException | LinkageError changed) {
                LOGGER.warn("[PreGen] Voxy is loaded but its ingest calls changed; generated chunks are not sent to it", changed);
                return null;
            }
        }

        boolean ready(Level level) {
            try {
                Object voxy = instance.invoke(null);
                Object world = identifierOf.invoke(null, level);
                // A missing instance or world identifier counts as not ready, the same as ingest
                // being disabled for that world.
                return voxy != null && world != null && (boolean) ingestEnabled.invoke(voxy, world);
            } catch (ReflectiveOperationException | RuntimeException failure) {
                return false; // treated as not ready
            }
        }

        int queued() throws ReflectiveOperationException {
            Object voxy = instance.invoke(null);
            // No instance reads as an empty queue, which lets waitFor return at once.
            return voxy == null ? 0 : (int) taskCount.invoke(ingestService.invoke(voxy));
        }

        boolean ingest(Level level, ProtoChunk chunk, LayerLightEventListener blockLight,
                LayerLightEventListener skyLight) {
            try {
                Object world = identifierOf.invoke(null, level);
                LevelChunkSection[] sections = chunk.getSections();
                ChunkPos pos = chunk.getPos();
                for (int index = 0; index < sections.length; index++) {
                    LevelChunkSection section = sections[index];
                    // all-air sections are not sent
                    if (!section.hasOnlyAir()) {
                        // The array index is turned into a section Y by the chunk itself, and that
                        // Y, with the chunk's x and z, forms the position whose block and sky
                        // light layers are sent with the section.
                        int sectionY = chunk.getSectionYFromSectionIndex(index);
                        SectionPos at = SectionPos.of(pos.x(), sectionY, pos.z());
                        // Static method, so the receiver is null. Sections go one call at a time,
                        // so a failure partway leaves the earlier sections of this chunk already
                        // sent.
                        rawIngest.invoke(null, world, section, pos.x(), sectionY, pos.z(),
                                blockLight.getDataLayerData(at), skyLight.getDataLayerData(at));
                    }
                }
                return true;
            } catch (ReflectiveOperationException | RuntimeException failure) {
                LOGGER.warn("[PreGen] Sending a chunk to Voxy failed; not sending it more this run", failure);
                return false;
            }
        }
    }

    private static final class DistantHorizons {
        private final Field worldProxy;
        private final Field terrainRepo;
        private final Method worldLoaded;
        private final Method levels;
        private final Method wrappedObject;
        private final Method overwrite;
        private final Field resultSuccess;
        private final Field resultMessage;
        private final Method queuedCount;
        private final Object updateManager;

        /**
         * Resolves every DH member it needs; any one missing throws out of here and find treats
         * the API as changed.
         */
        private DistantHorizons(Class<?> delayed, Class<?> proxyType, Class<?> unsafe, Class<?> repo,
                Class<?> levelType, Class<?> resultType, Method queuedCount, Object updateManager)
                throws ReflectiveOperationException {
            this.worldProxy = delayed.getField("worldProxy");
            this.terrainRepo = delayed.getField("terrainRepo");
            this.worldLoaded = proxyType.getMethod("worldLoaded");
            this.levels = proxyType.getMethod("getAllLoadedLevelWrappers");
            this.wrappedObject = unsafe.getMethod("getWrappedMcObject");
            // The repo method's second parameter is an Object varargs array, so the chunk and
            // level are passed packed into one array below.
            this.overwrite = repo.getMethod("overwriteChunkDataAsync", levelType, Object[].class);
            this.resultSuccess = resultType.getField("success");
            this.resultMessage = resultType.getField("message");
            this.queuedCount = queuedCount;
            this.updateManager = updateManager;
        }

        static DistantHorizons find() {
            try {
                Class<?> delayed = type("com.seibel.distanthorizons.api.DhApi$Delayed");
                Method queuedCount = null;
                Object updateManager = null;
                // updateManager and queuedCount stay null if this fails, and queued then reports
                // an empty queue, so waitFor never holds back DH.
                try {
                    // optional: with it unavailable, chunks are sent without waiting for DH's queue
                    Class<?> shared = type("com.seibel.distanthorizons.core.api.internal.SharedApi");
                    updateManager = shared.getField("WORLD_CHUNK_UPDATE_MANAGER").get(null);
                    queuedCount = updateManager.getClass().getMethod("getTotalQueuedCount");
                } catch (ReflectiveOperationException | LinkageError absent) {
                    LOGGER.warn("[PreGen] Distant Horizons' update queue is not readable; chunks are sent without waiting for it");
                }
                return new DistantHorizons(delayed,
                        type("com.seibel.distanthorizons.api.interfaces.world.IDhApiWorldProxy"),
                        type("com.seibel.distanthorizons.api.interfaces.IDhApiUnsafeWrapper"),
                        type("com.seibel.distanthorizons.api.interfaces.data.IDhApiTerrainDataRepo"),
                        type("com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper"),
                        type("com.seibel.distanthorizons.api.objects.DhApiResult"), queuedCount, updateManager);
            } catch (ClassNotFoundException absent) {
                return null;
            } catch (ReflectiveOperationException | LinkageError changed) {
                LOGGER.warn("[PreGen] Distant Horizons is loaded but its API changed; generated chunks are not sent to it",
                        changed);
                return null;
            }
        }

        /** The DH level wrapper of this server level, or null when DH has none loaded. */
        Object levelFor(ServerLevel level) {
            try {
                Object proxy = worldProxy.get(null);
                if (proxy == null || !(boolean) worldLoaded.invoke(proxy)) {
                    return null;
                }
                for (Object dhLevel : (Iterable<?>) levels.invoke(proxy)) {
                    if (wrappedObject.invoke(dhLevel) == level) {
                        return dhLevel;
                    }
                }
                return null;
            } catch (ReflectiveOperationException | RuntimeException failure) {
                return null; // treated as not loaded
            }
        }

        int queued() throws ReflectiveOperationException {
            return queuedCount == null ? 0 : (int) queuedCount.invoke(updateManager);
        }

        boolean overwrite(Object dhLevel, ProtoChunk chunk, ServerLevel level) {
            try {
                // The terrain repo is read from its static field on every call rather than kept.
                Object result = overwrite.invoke(terrainRepo.get(null), dhLevel, new Object[]{chunk, level});
                // a refusal comes back in the result, not as an exception
                if ((boolean) resultSuccess.get(result)) {
                    return true;
                }
                // The refusal message is logged and the method falls through to false, which
                // switches DH off for the rest of this object's life.
                LOGGER.warn("[PreGen] Distant Horizons refused a chunk ({}); not sending it more this run", resultMessage.get(result));
            } catch (ReflectiveOperationException | RuntimeException failure) {
                LOGGER.warn("[PreGen] Sending a chunk to Distant Horizons failed; not sending it more this run", failure);
            }
            return false;
        }
    }
}
