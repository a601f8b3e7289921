// Stand-in for Minecraft's NativeImage: a decoded image held in memory.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage {
    /**
     * Pixels sit in a heap BufferedImage, unlike Minecraft's native memory.
     */
    private final BufferedImage image;

    private NativeImage(BufferedImage image) {
        this.image = image;
    }

    /** Decodes a PNG. */
    public static NativeImage read(InputStream stream) throws IOException {
        BufferedImage image = ImageIO.read(stream);
        if (image == null) throw new IOException("Not a readable image");
        return new NativeImage(image);
    }

    public BufferedImage image() {
        return image;
    }
}
