// Stand-in for Distant Horizons' terrain data repo.
package com.seibel.distanthorizons.api.interfaces.data;

import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.objects.DhApiResult;

public interface IDhApiTerrainDataRepo {
    DhApiResult overwriteChunkDataAsync(IDhApiLevelWrapper level, Object... chunkAndLevel);
}
