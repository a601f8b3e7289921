// Stand-in for Minecraft's DynamicTexture: holds an image made at run time.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private final NativeImage pixels;

    /**
     * Unlike the game's texture, nothing is uploaded to the GPU here.
     */
    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    @Override
    public BufferedImage image() {
        return pixels.image();
    }

    @Override
    public String toString() {
        return "DynamicTexture[" + label.get() + "]";
    }
}
