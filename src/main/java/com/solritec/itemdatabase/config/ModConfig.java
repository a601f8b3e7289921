/*
 * Holds one shared settings object per process: get() loads it from the JSON file on its first
 * call, callers change the public fields in place, and save() writes them back pretty-printed.
 */
package com.solritec.itemdatabase.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The card's position and scale, kept in itemdatabase.json in the config directory; a missing or
 * unreadable file leaves the defaults.
 */
public class ModConfig {
    /**
     * Gson skips static fields, so only the three instance fields below reach the file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final File CONFIG_FILE = new File(
            FabricLoader.getInstance().getConfigDir().toFile(),
            "itemdatabase.json"
    );

    private static ModConfig instance;

    public int cardOffsetX = 0;
    public int cardOffsetY = 0;
    public float uiScale = 1.0f;

    public static synchronized ModConfig get() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    private static ModConfig load() {
        if (CONFIG_FILE.exists()) {
            try (FileReader reader = new FileReader(CONFIG_FILE)) {
                // Gson builds the object through the no-argument constructor, so keys missing from
                // the file keep their defaults; an empty file gives null and falls through to a
                // fresh default object.
                ModConfig loaded = GSON.fromJson(reader, ModConfig.class);
                if (loaded != null) {
                    return loaded;
                }
            } catch (Exception e) {
                // Malformed JSON or a read error is only printed, and the file stays as it was
                // until the next save().
                e.printStackTrace();
            }
        }
        return new ModConfig();
    }

    public synchronized void save() {
        try {
            if (!CONFIG_FILE.getParentFile().exists()) {
                CONFIG_FILE.getParentFile().mkdirs();
            }
            try (FileWriter writer = new FileWriter(CONFIG_FILE)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
