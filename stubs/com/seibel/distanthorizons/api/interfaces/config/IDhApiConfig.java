// Stand-in for Distant Horizons' config API.
package com.seibel.distanthorizons.api.interfaces.config;

import com.seibel.distanthorizons.api.interfaces.config.both.IDhApiWorldGenerationConfig;

public interface IDhApiConfig {
    IDhApiWorldGenerationConfig worldGenerator();
}
