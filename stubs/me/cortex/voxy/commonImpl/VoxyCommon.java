// Stand-in for Voxy's entry point.
package me.cortex.voxy.commonImpl;

public final class VoxyCommon {
    private static final VoxyInstance INSTANCE = new VoxyInstance();

    public static VoxyInstance getInstance() {
        return INSTANCE;
    }
}
