// Stand-in for Voxy World Gen's generation manager: only its pause check.
package com.ethan.voxyworldgenv2.core;

import java.util.function.BooleanSupplier;

public final class ChunkGenerationManager {
    private static final ChunkGenerationManager INSTANCE = new ChunkGenerationManager();

    private volatile BooleanSupplier pauseCheck = () -> false;

    public static ChunkGenerationManager getInstance() {
        return INSTANCE;
    }

    public void setPauseCheck(BooleanSupplier pauseCheck) {
        this.pauseCheck = pauseCheck;
    }
}
