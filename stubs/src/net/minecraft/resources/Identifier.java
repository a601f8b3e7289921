// Stand-in for Minecraft's Identifier: only what this mod and the host stand-in use.
package net.minecraft.resources;

/** "namespace:path"; equal by value. */
public record Identifier(String namespace, String path) {
    /**
     * Nothing is validated in this stub; Minecraft throws on invalid characters.
     */
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
