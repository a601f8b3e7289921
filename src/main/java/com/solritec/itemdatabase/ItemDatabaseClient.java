package com.solritec.itemdatabase;

import com.mojang.blaze3d.platform.InputConstants;
import com.solritec.itemdatabase.data.DatabaseManager;
import com.solritec.itemdatabase.data.ItemEntry;
import com.solritec.itemdatabase.gui.ItemDatabaseScreen;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import org.lwjgl.glfw.GLFW;

public class ItemDatabaseClient implements ClientModInitializer {
    private static boolean wasKeyPressed = false;

    @Override
    public void onInitializeClient() {
        ItemDatabase.LOGGER.info("[ItemDatabase] Pre-loading BlossomCraft item database...");
        // Loads the item database once at client start so the first key press can read ITEM_CACHE
        // without waiting.
        DatabaseManager.preloadDatabase();

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Reset key state while not in a world or without a window
            if (client.player == null || client.getWindow() == null) {
                wasKeyPressed = false;
                return;
            }

            // Directly poll the physical keyboard state for key 'O' relative to our current window session
            boolean isKeyDown = InputConstants.isKeyDown(client.getWindow(), GLFW.GLFW_KEY_O);

            // Trigger on initial fresh manual press when no other menus or prompts are focused
            if (isKeyDown && !wasKeyPressed && client.screen == null) {
                // Locate the first item in the cache to load immediately
                ItemEntry entry = DatabaseManager.ITEM_CACHE.values().stream()
                        .findFirst()
                        .orElse(null);

                client.execute(() -> {
                    client.setScreen(new ItemDatabaseScreen(entry));
                });
            }

            // Stored after the check so the next tick compares against this tick's state.
            wasKeyPressed = isKeyDown;
        });
    }
}
