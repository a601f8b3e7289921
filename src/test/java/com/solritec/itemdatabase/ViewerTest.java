/*
 * Drives the viewer end to end in a real window. Once per class it removes the saved config,
 * starts the test catalog server, runs the client initializer, loads the catalog and opens an
 * 854×480 window. Each test opens an ItemDatabaseScreen and feeds it GLFW key codes, clicks and
 * typed characters, then checks the shown item, the owned set, the saved config or a registered
 * texture. All tests share the Minecraft instance, the DatabaseManager caches and
 * CollectionManager, so the state is reset before each test.
 */
package com.solritec.itemdatabase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solritec.itemdatabase.config.ModConfig;
import com.solritec.itemdatabase.data.AnimatedTexture;
import com.solritec.itemdatabase.data.CollectionManager;
import com.solritec.itemdatabase.data.CrateEntry;
import com.solritec.itemdatabase.data.DatabaseManager;
import com.solritec.itemdatabase.data.ItemEntry;
import com.solritec.itemdatabase.data.TextureDownloader;
import com.solritec.itemdatabase.gui.ItemDatabaseScreen;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The viewer as the game stand-in joins it, in a GLFW window on the test's display. */
class ViewerTest {
    private static final Path CONFIG = Path.of("config", "itemdatabase.json");
    private static Minecraft minecraft;

    @BeforeAll
    static void startGame() throws Exception {
        // With no file, ModConfig starts from its defaults, which the click offsets below rely on.
        Files.deleteIfExists(CONFIG);
        minecraft = Minecraft.getInstance();
        // The server must be up before the client initializer runs, so anything it fetches finds
        // the catalog address open.
        CatalogServer.start();
        new ItemDatabaseClient().onInitializeClient();
        Thread.sleep(1000);
        CatalogServer.loadCatalog();
        minecraft.openWindow(854, 480, "Minecraft");
    }

    @BeforeEach
    void noScreenAndNothingOwned() {
        minecraft.setScreen(null);
        minecraft.player = null;
        // Walks a snapshot of the ids, so un-owning does not depend on whether getOwnedIds is a
        // live view.
        for (String id : Set.copyOf(CollectionManager.getOwnedIds())) CollectionManager.setOwned(id, false);
    }

    private static String xdotool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("xdotool"));
        command.addAll(List.of(args));
        // stderr is merged into stdout, so a non-zero exit fails with xdotool's own message; the
        // trimmed output is a window id for "search".
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(0, process.waitFor(), out);
        return out;
    }

    /**
     * Up to 100 ticks with 50 ms pauses, about five seconds; gives false on timeout instead of
     * failing, so callers choose whether to assert.
     */
    private static boolean tickUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            minecraft.tick();
            if (done.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    private static ItemDatabaseScreen open(ItemEntry item) {
        ItemDatabaseScreen screen = new ItemDatabaseScreen(item);
        minecraft.setScreen(screen);
        return screen;
    }

    private static void press(ItemDatabaseScreen screen, int... keys) {
        for (int key : keys) screen.keyPressed(new KeyEvent(key));
    }

    /** A click at a point of the drawer, in the card's own units (the card is at its reset place and scale). */
    private static void click(ItemDatabaseScreen screen, int localX, int localY) {
        // The frame is drawn before the click, so the click meets the screen as last rendered;
        // card point (0,0) is window point (262,130), and negative x reaches the drawer to its
        // left.
        minecraft.renderFrame();
        screen.mouseClicked(new MouseButtonEvent(262 + localX, 130 + localY, 0), false);
    }

    private static String current(ItemDatabaseScreen screen) {
        return screen.getCurrentItem().id();
    }

    @Test
    void holdingOInAWorldOpensTheViewerOnTheFirstCrateItem() throws Exception {
        // The pattern is anchored, so only a window titled exactly "Minecraft" matches.
        String window = xdotool("search", "--name", "^Minecraft$");
        xdotool("mousemove", "--window", window, "400", "200");
        xdotool("keydown", "--window", window, "o");
        try {
            // 79 is GLFW's O; waiting until GLFW sees it held rules out a race with the X server.
            assertTrue(tickUntil(() -> InputConstants.isKeyDown(minecraft.getWindow(), 79)));
            minecraft.tick();
            // Without a player the held key opens nothing.
            assertNull(minecraft.screen);

            minecraft.player = new LocalPlayer();
            minecraft.tick();
            ItemDatabaseScreen screen = assertInstanceOf(ItemDatabaseScreen.class, minecraft.screen);
            // The screen opens on the first value of ITEM_CACHE, which the next line requires to
            // be a crate item.
            assertEquals(DatabaseManager.ITEM_CACHE.values().iterator().next().id(), current(screen));
            assertTrue(screen.getCurrentItem().isCrateItem());
        } finally {
            xdotool("keyup", "--window", window, "o");
            // Waits for the release to register, so later tests do not start with O still held.
            tickUntil(() -> !InputConstants.isKeyDown(minecraft.getWindow(), 79));
        }
    }

    @Test
    void keysStepThroughItemsAndSwitchCratesAndMisc() {
        ItemDatabaseScreen screen = open(DatabaseManager.CRATE_ITEMS.get("101"));
        List<String> seen = new ArrayList<>();
        // 68 (GLFW's D) steps forward; four steps from 101 visit four distinct ids and wrap back
        // to 101, so the step cycles through all four catalog crate items.
        for (int i = 0; i < 4; i++) {
            seen.add(current(screen));
            press(screen, 68);
        }
        assertEquals(4, Set.copyOf(seen).size());
        assertEquals("101", current(screen));
        // 65 (A) goes back one, wrapping from 101 to the fourth; then two presses of 262 (right
        // arrow) reach the second and 263 (left arrow) returns to 101.
        press(screen, 65);
        assertEquals(seen.get(3), current(screen));
        press(screen, 262, 262);
        assertEquals(seen.get(1), current(screen));
        press(screen, 263);
        assertEquals("101", current(screen));

        // 258 (Tab) switches between crate and misc items.
        press(screen, 258);
        assertFalse(screen.getCurrentItem().isCrateItem());
        press(screen, 258);
        assertTrue(screen.getCurrentItem().isCrateItem());

        // 256 (Escape) closes the screen.
        press(screen, 256);
        assertNull(minecraft.screen);
    }

    @Test
    void spaceTogglesOwnedAndTheOwnedFilterFollows() {
        ItemDatabaseScreen screen = open(DatabaseManager.CRATE_ITEMS.get("101"));
        // 32 (Space) flips the shown item's owned state.
        press(screen, 32);
        assertTrue(CollectionManager.isOwned("101"));
        press(screen, 68, 32);
        String second = current(screen);
        assertTrue(CollectionManager.isOwned(second));

        // 67 (C) opens the drawer whose controls the next clicks hit.
        press(screen, 67);
        click(screen, -30, 44);   // the "Collect" mode
        click(screen, -104, 77);  // the "Owned" filter
        String shown = current(screen);
        press(screen, 32);
        assertFalse(CollectionManager.isOwned(shown));
        // With only 101 and the second item owned, the filter shows just those two, so un-owning
        // the shown one leaves the other in view.
        String left = "101".equals(shown) ? second : "101";
        assertEquals(left, current(screen));
        press(screen, 32);
        // Un-owning the last owned item empties the filtered list, so the screen shows no item.
        assertNull(screen.getCurrentItem());
    }

    @Test
    void resetPutsTheCardBackAndSavesTheConfig() throws Exception {
        // Non-default values are saved first, so the zeros read back prove that 82 (R) rewrote the
        // file.
        ModConfig.get().cardOffsetX = 40;
        ModConfig.get().uiScale = 1.3f;
        ModConfig.get().save();
        press(open(DatabaseManager.CRATE_ITEMS.get("101")), 82);
        JsonObject saved = JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject();
        assertEquals(0, saved.get("cardOffsetX").getAsInt());
        assertEquals(0, saved.get("cardOffsetY").getAsInt());
        assertEquals(1.0f, saved.get("uiScale").getAsFloat());
    }

    @Test
    void drawerRowsExpandSelectAndFilter() {
        ItemDatabaseScreen screen = open(DatabaseManager.CRATE_ITEMS.get("301"));
        List<ItemEntry> seasonal = DatabaseManager.CRATES.get(1).items();
        press(screen, 67);
        // The first click expands the crate's row; the next one, 11 units lower, selects the first
        // item inside it.
        click(screen, -150, 80);  // the first Seasonal crate's row
        click(screen, -150, 91);  // its first item
        assertEquals(seasonal.get(0).id(), current(screen));

        click(screen, -150, 27);  // the search box
        for (char c : seasonal.get(1).itemName().toLowerCase().toCharArray()) screen.charTyped(new CharacterEvent(c));
        // With the search box focused, D is taken as typing and does not change the item.
        press(screen, 68);
        assertEquals(seasonal.get(0).id(), current(screen));
        // The search leaves only the second item in that row, so the same point now selects it.
        click(screen, -150, 91);  // the first row left
        assertEquals(seasonal.get(1).id(), current(screen));
        // Guards against the test passing only because both ids are equal.
        assertNotEquals(seasonal.get(0).id(), seasonal.get(1).id());
    }

    @Test
    void aServedGifBecomesARegisteredAnimation() throws Exception {
        // Deleting the cached copy forces a fresh download from the catalog server.
        Files.deleteIfExists(Path.of("itemdatabase_cache", "test_gif.gif"));
        String url = System.getProperty("itemdatabase.api") + "/static/images/Icons/101.gif";
        // The first call gives null while the download runs; the animation is registered by later
        // ticks.
        assertNull(TextureDownloader.getOrLoadTexture(url, "test_gif"));
        assertTrue(tickUntil(() -> TextureDownloader.getTextureInfo("test_gif") != null));

        AnimatedTexture animation = TextureDownloader.getTextureInfo("test_gif");
        assertEquals(2, animation.frameIdentifiers().size());
        assertEquals(List.of(300, 500), animation.frameDelaysMs());
        // The total is the sum of the frame delays, 300 + 500 = 800 ms.
        assertEquals(800, animation.totalDurationMs());
        assertEquals(32, animation.width());
        for (var id : animation.frameIdentifiers()) assertNotNull(minecraft.getTextureManager().getTexture(id));
        assertTrue(Files.size(Path.of("itemdatabase_cache", "test_gif.gif")) > 0);
    }
}
