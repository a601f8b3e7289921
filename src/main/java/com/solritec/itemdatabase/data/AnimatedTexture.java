package com.solritec.itemdatabase.data;

import java.util.List;

import net.minecraft.resources.Identifier;

public record AnimatedTexture(
        List<Identifier> frameIdentifiers, // Texture identifier for each frame
        List<Integer> frameDelaysMs,       // Precise animation frame-delay timings (in ms)
        int totalDurationMs,               // Complete animation cycle length
        int width,                         // Frame width
        int height                         // Frame height
) {
    /**
     * Returns the frame for the current wall-clock time, so all viewers of one texture stay in
     * step; null only when there are no frames.
     */
    public Identifier getCurrentFrameIdentifier() {
        if (frameIdentifiers.isEmpty()) return null;
        if (frameIdentifiers.size() == 1 || totalDurationMs <= 0) return frameIdentifiers.get(0);

        // Calculate current moment inside the cycle
        long timeInLoop = System.currentTimeMillis() % totalDurationMs;
        long elapsed = 0;

        for (int i = 0; i < frameDelaysMs.size(); i++) {
            elapsed += frameDelaysMs.get(i);
            if (timeInLoop < elapsed) {
                return frameIdentifiers.get(i);
            }
        }
        // Reached when the delays add up to less than totalDurationMs, or when there are fewer
        // delays than frames.
        return frameIdentifiers.get(0);
    }
}
