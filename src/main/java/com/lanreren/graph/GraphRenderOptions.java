/*
 * Holds the settings for one render and validates them on construction. Every instance therefore
 * has a non-null theme, layout and routing, an unmodifiable URL map, and an acceptable caption.
 */
package com.lanreren.graph;

import com.lanreren.graph.lang.GraphLimits;

import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

public record GraphRenderOptions(GraphTheme theme, Layout layout, Map<String, String> nodeUrls,
        @Nullable String selectedNodeId, @Nullable String referenceLabel, EdgeRouting edgeRouting) {
    public enum EdgeRouting { ORTHOGONAL, POLYLINE }

    public GraphRenderOptions {
        theme = Objects.requireNonNull(theme); layout = Objects.requireNonNull(layout);
        edgeRouting = Objects.requireNonNull(edgeRouting); nodeUrls = Map.copyOf(nodeUrls);
        if (referenceLabel != null) {
            // The caption must be nonblank and at most MAX_LABEL_CHARS long, and use only tab or
            // code points in 0x20–0xD7FF, 0xE000–0xFFFD or 0x10000–0x10FFFF. This excludes
            // newlines, other control characters and lone surrogates.
            if (referenceLabel.isBlank() || referenceLabel.length() > GraphLimits.MAX_LABEL_CHARS ||
                    referenceLabel.codePoints().anyMatch(c -> c != '\t' && (c < 0x20 || c > 0xD7FF)
                            && (c < 0xE000 || c > 0xFFFD) && (c < 0x10000 || c > 0x10FFFF)))
                throw new IllegalArgumentException("Reference caption must be valid nonblank text");
        }
    }

    /**
     * Passes the room check: padding 20 is at least 10, 260 minus 2 × 20 leaves 220, and 44 is at
     * least 24.
     */
    public static final Layout DEFAULT_LAYOUT = new Layout(260, 100, 24, 24, 20, 44);

    public record Layout(double groupWidth, double columnGap, double nodeGap, double margin, double padding, double minNodeHeight) {
        public Layout {
            for (double value : new double[] { groupWidth, columnGap, nodeGap, margin, padding, minNodeHeight })
                if (!Double.isFinite(value) || value < 0 || value > GraphLimits.MAX_SVG_DIMENSION)
                    throw new IllegalArgumentException("Layout dimensions must be finite and between 0 and " + GraphLimits.MAX_SVG_DIMENSION);
            if (padding < 10 || groupWidth - 2 * padding < 80 || minNodeHeight < 24)
                throw new IllegalArgumentException("Layout must leave room for node text and borders");
        }
    }
}
