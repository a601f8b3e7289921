// Stand-in for Minecraft's GuiGraphicsExtractor: a plain renderer that draws into the frame's image
// with java.awt instead of the game's GPU pipeline.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

/** Colours are ARGB; the pose applies to all that is drawn; the scissor clips in pose space. */
public class GuiGraphicsExtractor {
    private static final java.awt.Font PLAIN = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10);
    private static final java.awt.Font BOLD = PLAIN.deriveFont(java.awt.Font.BOLD);

    private final Graphics2D graphics;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private Shape scissor;

    public GuiGraphicsExtractor(BufferedImage frame) {
        this.graphics = frame.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        prepare(color).fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void outline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void horizontalLine(int x1, int x2, int y, int color) {
        fill(Math.min(x1, x2), y, Math.max(x1, x2) + 1, y + 1, color);
    }

    /**
     * The font argument is ignored: glyphs come from a fixed java.awt monospaced font, each
     * stepped Font.CHAR_WIDTH along, while the game draws with the Font passed in.
     */
    public void text(Font font, Component text, int x, int y, int color) {
        drawText(text, x, y, color);
    }

    public void text(Font font, FormattedCharSequence line, int x, int y, int color) {
        drawText(line.text(), x, y, color);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        drawText(text, x - font.width(text) / 2, y, color);
    }

    /** Draws the (u, v, width, height) part of the texture, the whole of which spans textureWidth x textureHeight. */
    public void blit(RenderPipeline pipeline, Identifier id, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(id);
        if (texture == null) return;
        BufferedImage image = texture.image();
        // The pipeline argument is ignored and the texture is drawn with plain alpha blending,
        // whereas the game renders through the given pipeline.
        float sx = (float) image.getWidth() / textureWidth;
        float sy = (float) image.getHeight() / textureHeight;
        prepare(0xFFFFFFFF).drawImage(image, x, y, x + width, y + height, Math.round(u * sx), Math.round(v * sy),
                Math.round((u + width) * sx), Math.round((v + height) * sy), null);
    }

    /**
     * Only one scissor is held, so a new one replaces the last and disableScissor drops all
     * clipping, whereas the game keeps scissors on a stack, intersecting nested ones and restoring
     * the outer one on disable.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        scissor = transform().createTransformedShape(new Rectangle2D.Float(x1, y1, x2 - x1, y2 - y1));
    }

    public void disableScissor() {
        scissor = null;
    }

    /** Text with § codes left out: a colour code recolours the rest of its piece, "l" makes it bold. */
    private void drawText(FormattedText text, int x, int y, int color) {
        int alpha = color & 0xFF000000;
        int[] cursor = {x};
        text.visit((style, piece) -> {
            int pieceColor = style.getColor() != null ? alpha | style.getColor().getValue() : color;
            int current = pieceColor;
            boolean bold = style.isBold();
            for (int i = 0; i < piece.length(); i++) {
                char c = piece.charAt(i);
                if (c == '§' && i + 1 < piece.length()) {
                    char code = Character.toLowerCase(piece.charAt(++i));
                    TextColor legacy = TextColor.fromLegacyCode(code);
                    if (legacy != null) {
                        current = alpha | legacy.getValue();
                        bold = false;
                    } else if (code == 'r') {
                        current = pieceColor;
                        bold = style.isBold();
                    } else if (code == 'l') {
                        bold = true;
                    }
                    continue;
                }
                Graphics2D g = prepare(current);
                g.setFont(bold ? BOLD : PLAIN);
                g.drawString(String.valueOf(c), cursor[0], y + 8);
                cursor[0] += Font.CHAR_WIDTH;
            }
            return Optional.empty();
        }, Style.EMPTY);
    }

    private Graphics2D prepare(int argb) {
        graphics.setTransform(new AffineTransform());
        graphics.setClip(scissor);
        graphics.setTransform(transform());
        graphics.setComposite(AlphaComposite.SrcOver);
        graphics.setColor(new Color(argb, true));
        return graphics;
    }

    private AffineTransform transform() {
        Matrix3x2f m = pose;
        return new AffineTransform(m.m00, m.m01, m.m10, m.m11, m.m20, m.m21);
    }
}
