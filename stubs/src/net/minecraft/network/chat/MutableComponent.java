// Stand-in for Minecraft's MutableComponent: only what this mod and the host stand-in use.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class MutableComponent implements Component {
    /**
     * Only literal text is held; the game's component holds contents of any kind, such as
     * translations, resolved when visited.
     */
    private final String text;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    /** Its own text, then each sibling's; § codes are kept as written. */
    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text);
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    @Override
    public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parentStyle) {
        Style own = style.applyTo(parentStyle);
        Optional<T> result = consumer.accept(own, text);
        if (result.isPresent()) return result;
        for (Component sibling : siblings) {
            result = sibling.visit(consumer, own);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        return getString();
    }
}
