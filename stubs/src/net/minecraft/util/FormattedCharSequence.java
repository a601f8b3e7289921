// Stand-in for Minecraft's FormattedCharSequence: only what this mod and the host stand-in use.
package net.minecraft.util;

import net.minecraft.network.chat.FormattedText;

/** One line of wrapped text, as Font.split gives it. */
public record FormattedCharSequence(FormattedText text) {
}
