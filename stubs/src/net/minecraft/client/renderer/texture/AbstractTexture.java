// Stand-in for Minecraft's AbstractTexture: a texture the plain renderer can draw.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

public abstract class AbstractTexture {
    public abstract BufferedImage image();
}
