// Stand-in for Minecraft's client: the state this mod reads, and the host's own part (window,
// input, ticks, frames), with none of the game itself.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Minecraft {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private static final DateTimeFormatter SCREENSHOT_NAME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss");
    private static Minecraft instance;

    /** Non-null once a world is joined. */
    public LocalPlayer player;
    public Screen screen;
    public final Font font = new Font();

    private final TextureManager textureManager = new TextureManager();
    private final Thread clientThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Window window;
    private BufferedImage lastFrame;

    /** The first caller's thread becomes the client thread. */
    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    /** Runs the task at once on the client thread; from any other thread it waits for the next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == clientThread) task.run();
        else tasks.add(task);
    }

    /** Opens the screen with the client, font and size handed to it; null closes it. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            // The previous screen gets no removed() call, as it would in the game.
            screen.init(this, window != null ? window.getWidth() : 854, window != null ? window.getHeight() : 480);
        }
    }

    /** Opens the window and passes its input to the open screen; F2 saves the last frame. */
    public void openWindow(int width, int height, String title) {
        window = new Window(width, height, title);
        long handle = window.handle();
        GLFW.glfwSetKeyCallback(handle, (win, key, scancode, action, mods) -> {
            if (key == GLFW.GLFW_KEY_F2 && action == GLFW.GLFW_PRESS) saveScreenshot();
            else if (screen != null && action != GLFW.GLFW_RELEASE) screen.keyPressed(new KeyEvent(key));
        });
        GLFW.glfwSetCharCallback(handle, (win, codepoint) -> {
            if (screen != null) screen.charTyped(new CharacterEvent(codepoint));
        });
        GLFW.glfwSetMouseButtonCallback(handle, (win, button, action, mods) -> {
            if (screen != null && action == GLFW.GLFW_PRESS) {
                double[] at = cursor(win);
                // Double clicks are never reported, and the cursor is in window units with no GUI
                // scaling, unlike the game.
                screen.mouseClicked(new MouseButtonEvent(at[0], at[1], button), false);
            }
        });
        GLFW.glfwSetScrollCallback(handle, (win, dx, dy) -> {
            if (screen != null) {
                double[] at = cursor(win);
                screen.mouseScrolled(at[0], at[1], dx, dy);
            }
        });
    }

    /** The cursor's x and y in the window. */
    private static double[] cursor(long handle) {
        double[] x = new double[1], y = new double[1];
        GLFW.glfwGetCursorPos(handle, x, y);
        return new double[] {x[0], y[0]};
    }

    /** One client tick: poll input, run queued tasks, then fire END_CLIENT_TICK. */
    public void tick() {
        if (window != null) GLFW.glfwPollEvents();
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners()) {
            listener.onEndTick(this);
        }
    }

    /** Draws the open screen over a plain backdrop into a fresh frame image. */
    public BufferedImage renderFrame() {
        int width = window != null ? window.getWidth() : 854;
        int height = window != null ? window.getHeight() : 480;
        BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(frame);
        g.fill(0, 0, width, height, 0xFF2B3A4A);
        if (screen != null) {
            double[] at = window != null ? cursor(window.handle()) : new double[2];
            screen.extractRenderState(g, (int) at[0], (int) at[1], 0.0f);
        }
        lastFrame = frame;
        return frame;
    }

    /** Saves the last frame to screenshots/ in the game dir and logs its path. */
    public Path saveScreenshot() {
        if (lastFrame == null) return null;
        // Two shots in the same second get the same name, so the later overwrites the earlier; the
        // game adds a number instead.
        Path file = Paths.get("screenshots", LocalDateTime.now().format(SCREENSHOT_NAME) + ".png").toAbsolutePath();
        try {
            Files.createDirectories(file.getParent());
            ImageIO.write(lastFrame, "png", file.toFile());
            LOGGER.info("Saved screenshot as {}", file);
            return file;
        } catch (IOException e) {
            LOGGER.error("Could not save screenshot", e);
            return null;
        }
    }
}
