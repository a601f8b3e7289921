// Stand-in for Minecraft's CharacterEvent: a typed character, by code point.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint) {
}
