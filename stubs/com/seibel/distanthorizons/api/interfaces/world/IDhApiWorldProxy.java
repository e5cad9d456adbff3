// Stand-in for Distant Horizons' world proxy.
package com.seibel.distanthorizons.api.interfaces.world;

import java.util.List;

public interface IDhApiWorldProxy {
    boolean worldLoaded();

    List<IDhApiLevelWrapper> getAllLoadedLevelWrappers();
}
