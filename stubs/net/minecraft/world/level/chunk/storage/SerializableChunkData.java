// Stand-in for Minecraft's SerializableChunkData.
package net.minecraft.world.level.chunk.storage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public record SerializableChunkData(ChunkPos pos, ChunkStatus status, LevelChunkSection[] sections) {
    public static SerializableChunkData copyOf(ServerLevel level, ProtoChunk chunk) {
        // Sections are shared with the chunk, not copied as Minecraft copies them, and the level
        // is unused.
        return new SerializableChunkData(chunk.getPos(), chunk.getPersistedStatus(), chunk.getSections().clone());
    }

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.put("xPos", pos.x());
        tag.put("zPos", pos.z());
        tag.putString("Status", "minecraft:" + status.getName());
        tag.put("sections", sections);
        return tag;
    }
}
