// Stand-in for Distant Horizons' API result.
package com.seibel.distanthorizons.api.objects;

public final class DhApiResult {
    public final boolean success;
    public final String message;

    public DhApiResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }
}
