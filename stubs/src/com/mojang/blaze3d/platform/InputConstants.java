// Stand-in for Minecraft's InputConstants: only what this mod uses.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    /** True while GLFW reports the key pressed in that window. */
    public static boolean isKeyDown(Window window, int key) {
        return GLFW.glfwGetKey(window.handle(), key) == GLFW.GLFW_PRESS;
    }

    private InputConstants() {}
}
