// Stand-in for Minecraft's launcher with Fabric Loader: loads the mods that fabric.mod.json names,
// opens the window, joins a world, then ticks and draws about twenty times a second until the
// window closes. It does the game's part for this mod and no more.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private static final long TICK_NANOS = 50_000_000L;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Minecraft minecraft = Minecraft.getInstance();

        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(Main.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (InputStreamReader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mods.add(JsonParser.parseReader(reader).getAsJsonObject());
            }
        }
        for (Object entrypoint : entrypoints(mods, "main")) ((ModInitializer) entrypoint).onInitialize();
        for (Object entrypoint : entrypoints(mods, "client")) ((ClientModInitializer) entrypoint).onInitializeClient();

        minecraft.openWindow(854, 480, "Minecraft");
        minecraft.player = new LocalPlayer();
        LOGGER.info("Joined a world; {} mod(s) loaded", mods.size());

        long window = minecraft.getWindow().handle();
        while (!GLFW.glfwWindowShouldClose(window)) {
            long start = System.nanoTime();
            minecraft.tick();
            minecraft.renderFrame();
            long left = TICK_NANOS - (System.nanoTime() - start);
            if (left > 0) Thread.sleep(left / 1_000_000L);
        }
        GLFW.glfwDestroyWindow(window);
        GLFW.glfwTerminate();
        System.exit(0);
    }

    private static List<Object> entrypoints(List<JsonObject> mods, String kind) throws Exception {
        List<Object> created = new ArrayList<>();
        for (JsonObject mod : mods) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(kind)) continue;
            for (JsonElement name : entrypoints.getAsJsonArray(kind)) {
                // Each entry is taken as a plain class name with a no-argument constructor; Fabric
                // Loader also accepts objects naming an adapter, and field or method references,
                // which fail here.
                created.add(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance());
            }
        }
        return created;
    }
}
