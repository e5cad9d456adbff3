// Stand-in for Minecraft's ChunkGenerator: stone up to a height that varies with x and z.
package net.minecraft.world.level.chunk;

public class ChunkGenerator {
    public void fillFromNoise(ProtoChunk chunk) {
        LevelChunkSection[] sections = chunk.getSections();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int blockX = chunk.getPos().x() * 16 + x;
                int blockZ = chunk.getPos().z() * 16 + z;
                int top = 64 + (int) (8 * Math.sin(blockX / 20.0) + 8 * Math.cos(blockZ / 20.0));
                for (int y = 0; y <= top + 64; y++) {
                    sections[y >> 4].blocks.set((y & 15) << 8 | z << 4 | x);
                }
            }
        }
    }
}
