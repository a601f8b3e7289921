// Stand-in for Minecraft's Component: only what this mod and the host stand-in use.
package net.minecraft.network.chat;

/** A chat text: its own literal text and style, then its siblings. */
public interface Component extends FormattedText {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }
}
