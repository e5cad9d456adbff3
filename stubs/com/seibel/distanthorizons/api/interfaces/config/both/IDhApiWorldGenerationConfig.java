// Stand-in for Distant Horizons' world generation config.
package com.seibel.distanthorizons.api.interfaces.config.both;

import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;

public interface IDhApiWorldGenerationConfig {
    IDhApiConfigValue<Boolean> enableDistantWorldGeneration();
}
