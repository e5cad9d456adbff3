/*
 * The mixin applies this interface to RegionFileStorage, so WorldChunkIO can cast storage taken by
 * reflection to it; an IOException from either call is logged there and counted as not written.
 */
package com.example.pregen.mixin;

import java.io.IOException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Region storage's own read and write, which are not public. */
@Mixin(RegionFileStorage.class)
public interface RegionFileStorageAccessor {
    @Invoker("read")
    CompoundTag invokeRead(ChunkPos pos) throws IOException;

    @Invoker("write")
    void invokeWrite(ChunkPos pos, CompoundTag tag) throws IOException;
}
