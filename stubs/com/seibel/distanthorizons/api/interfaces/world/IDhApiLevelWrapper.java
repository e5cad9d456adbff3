// Stand-in for Distant Horizons' level wrapper.
package com.seibel.distanthorizons.api.interfaces.world;

import com.seibel.distanthorizons.api.interfaces.IDhApiUnsafeWrapper;

public interface IDhApiLevelWrapper extends IDhApiUnsafeWrapper {
}
