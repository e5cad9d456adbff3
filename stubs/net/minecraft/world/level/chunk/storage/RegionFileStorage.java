// Stand-in for Minecraft's region storage, a file a chunk; it implements the accessor that a mixin would add.
package net.minecraft.world.level.chunk.storage;

import com.example.pregen.mixin.RegionFileStorageAccessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;

public class RegionFileStorage implements RegionFileStorageAccessor {
    private final Path folder;

    public RegionFileStorage(Path folder) {
        this.folder = folder;
    }

    CompoundTag read(ChunkPos pos) throws IOException {
        if (!Files.exists(file(pos))) {
            return null;
        }
        try (InputStream in = Files.newInputStream(file(pos))) {
            return NbtIo.read(in);
        }
    }

    /**
     * A null tag is serialized here, whereas Minecraft's storage clears the chunk.
     */
    void write(ChunkPos pos, CompoundTag tag) throws IOException {
        Files.createDirectories(folder);
        try (OutputStream out = Files.newOutputStream(file(pos))) {
            NbtIo.write(tag, out);
        }
    }

    private Path file(ChunkPos pos) {
        return folder.resolve("c." + pos.x() + "." + pos.z() + ".dat");
    }

    @Override
    public CompoundTag invokeRead(ChunkPos pos) throws IOException {
        return read(pos);
    }

    @Override
    public void invokeWrite(ChunkPos pos, CompoundTag tag) throws IOException {
        write(pos, tag);
    }
}
