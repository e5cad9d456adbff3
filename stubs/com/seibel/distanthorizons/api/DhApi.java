// Stand-in for Distant Horizons' API, set up as DH sets it once loaded.
package com.seibel.distanthorizons.api;

import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;
import com.seibel.distanthorizons.api.interfaces.data.IDhApiTerrainDataRepo;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiWorldProxy;
import com.seibel.distanthorizons.api.objects.DhApiResult;
import com.seibel.distanthorizons.core.api.internal.SharedApi;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ProtoChunk;

public final class DhApi {
    public static final class Delayed {
        private static final IDhApiConfigValue<Boolean> DISTANT_GENERATION = new IDhApiConfigValue<>() {
            private volatile Boolean override;

            @Override
            public Boolean getValue() {
                return override == null || override;
            }

            @Override
            public boolean setValue(Boolean value, String source) {
                override = value;
                return true;
            }

            @Override
            public void clearValue() {
                override = null;
            }
        };

        public static IDhApiConfig configs = () -> () -> DISTANT_GENERATION;

        public static IDhApiWorldProxy worldProxy = new SharedApi();

        public static IDhApiTerrainDataRepo terrainRepo = (level, chunkAndLevel) -> {
            if (!(chunkAndLevel[0] instanceof ProtoChunk chunk) || level.getWrappedMcObject() != chunkAndLevel[1]) {
                return new DhApiResult(false, "not a chunk of this level");
            }
            // Only the chunk's position is recorded as built here, where Distant Horizons turns
            // the chunk into LoD data.
            SharedApi.WORLD_CHUNK_UPDATE_MANAGER.queue((ServerLevel) chunkAndLevel[1], chunk);
            return new DhApiResult(true, "");
        };
    }
}
