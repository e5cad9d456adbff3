// Stand-in for Minecraft's NbtIo: Java serialization in place of NBT.
package net.minecraft.nbt;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public final class NbtIo {
    public static void write(CompoundTag tag, OutputStream out) throws IOException {
        ObjectOutputStream objects = new ObjectOutputStream(out);
        objects.writeObject(tag);
        objects.flush();
    }

    /**
     * Bytes written by Minecraft's real NbtIo fail here with an IOException.
     */
    public static CompoundTag read(InputStream in) throws IOException {
        try {
            return (CompoundTag) new ObjectInputStream(in).readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
    }
}
