// Stand-in for Minecraft's FormattedText: only what this mod and the host stand-in use.
package net.minecraft.network.chat;

import java.util.Optional;

/** Text in styled pieces, as Font measures and cuts it. */
public interface FormattedText {
    String getString();

    /** Hands the consumer each piece with its style; stops at, and returns, the first non-empty answer. */
    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parentStyle);

    @FunctionalInterface
    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
