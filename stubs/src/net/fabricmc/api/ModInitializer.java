// Stand-in for Fabric Loader's ModInitializer: only what this mod uses, written for its build and runs.
package net.fabricmc.api;

/** The "main" entrypoint, which the host runs first. */
public interface ModInitializer {
    void onInitialize();
}
