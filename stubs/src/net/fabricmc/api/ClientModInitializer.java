// Stand-in for Fabric Loader's ClientModInitializer: only what this mod uses, written for its build and runs.
package net.fabricmc.api;

/** The "client" entrypoint, which the host runs after every "main" one. */
public interface ClientModInitializer {
    void onInitializeClient();
}
