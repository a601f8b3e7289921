// Stand-in for Minecraft's EditBox: a one-line text field with only what this mod uses.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class EditBox {
    private static final int KEY_BACKSPACE = 259;

    private final Font font;
    private int x;
    private int y;
    private int width;
    private final int height;
    private Component hint = Component.empty();
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder = s -> {};
    private boolean focused;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this.font = font;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setMaxLength(int maxLength) {
        // A value already longer than the new limit is kept whole here, where the game's field
        // cuts it to fit.
        this.maxLength = maxLength;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public boolean isFocused() {
        return focused;
    }

    public String getValue() {
        return value;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /** Backspace removes the last character; other keys are not the field's. */
    public boolean keyPressed(KeyEvent event) {
        // Only backspace, at the value's end, is handled; the game's field also moves a cursor,
        // deletes forward and selects.
        if (!focused || event.key() != KEY_BACKSPACE) return false;
        if (!value.isEmpty()) {
            value = value.substring(0, value.length() - 1);
            responder.accept(value);
        }
        return true;
    }

    /** A typed character is added while the value is under the max length. */
    public boolean charTyped(CharacterEvent event) {
        if (!focused || Character.isISOControl(event.codepoint()) || event.codepoint() == '§') return false;
        if (value.length() < maxLength) {
            value = value + Character.toString(event.codepoint());
            responder.accept(value);
        }
        return true;
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(x - 1, y - 1, x + width + 1, y + height + 1, focused ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.fill(x, y, x + width, y + height, 0xFF000000);
        int textY = y + (height - 8) / 2;
        if (value.isEmpty()) {
            g.text(font, hint, x + 4, textY, 0xFF707070);
        } else {
            g.text(font, Component.literal(value + (focused ? "_" : "")), x + 4, textY, 0xFFE0E0E0);
        }
    }
}
