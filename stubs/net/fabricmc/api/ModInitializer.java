// Stand-in for Fabric loader's ModInitializer.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
