// Stand-in for Distant Horizons' wrapper of a Minecraft object.
package com.seibel.distanthorizons.api.interfaces;

public interface IDhApiUnsafeWrapper {
    Object getWrappedMcObject();
}
