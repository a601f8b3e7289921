// Stand-in for Minecraft's LocalPlayer: present once a world is joined.
package net.minecraft.client.player;

public class LocalPlayer {
}
