// Stand-in for Minecraft's RenderPipeline: a name only; the plain renderer has one way to draw.
package com.mojang.blaze3d.pipeline;

/**
 * Only a name, unlike Minecraft's, which also fixes shaders and vertex format.
 */
public record RenderPipeline(String name) {
}
