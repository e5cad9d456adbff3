// Stand-in for Voxy's instance: ingest on for every world.
package me.cortex.voxy.commonImpl;

import me.cortex.voxy.common.world.service.VoxelIngestService;

public final class VoxyInstance {
    private final VoxelIngestService ingestService = new VoxelIngestService();

    public boolean isIngestEnabled(WorldIdentifier world) {
        return true;
    }

    public VoxelIngestService getIngestService() {
        return ingestService;
    }
}
