// Stand-in for Minecraft's light engine: sky light in sections of only air, no block light.
package net.minecraft.world.level.lighting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.ProtoChunk;

public class LevelLightEngine {
    private final Map<SectionPos, DataLayer> sky = new ConcurrentHashMap<>();
    private final Map<SectionPos, DataLayer> block = new ConcurrentHashMap<>();

    /**
     * Runs at once on the caller, whereas Minecraft's chunk lighting runs asynchronously and
     * returns a future.
     */
    public void lightChunk(ProtoChunk chunk) {
        for (int i = 0; i < chunk.getSections().length; i++) {
            SectionPos at = SectionPos.of(chunk.getPos().x(), chunk.getSectionYFromSectionIndex(i), chunk.getPos().z());
            sky.put(at, new DataLayer(chunk.getSections()[i].hasOnlyAir() ? 15 : 0));
            block.put(at, new DataLayer(0));
        }
    }

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        return (layer == LightLayer.SKY ? sky : block)::get;
    }
}
