// Stand-in for Fabric Loader's FabricLoader: only what this mod uses, written for its build and runs.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.nio.file.Paths;

/** The game dir is the working directory; mods keep their settings in its config folder. */
public class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return Paths.get("").toAbsolutePath().resolve("config");
    }
}
