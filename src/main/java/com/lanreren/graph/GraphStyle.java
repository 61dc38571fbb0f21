/*
 * Validated presentation for one theme role: colours must be six-digit hex, font size 6 to 72, and
 * border width above 0 and at most 10.
 */
package com.lanreren.graph;

import java.util.Objects;

import org.jspecify.annotations.NullMarked;

/** Concrete presentation for one semantic node or group role. */
@NullMarked
public record GraphStyle(String fill, String border, String text, Shape shape, String fontFamily,
        int fontSize, boolean bold, double borderWidth, boolean dashed) {
    /**
     * EdgeType is carried by Edge, not by any style field.
     */
    public enum Shape { RECTANGLE, ROUNDED, ELLIPSE } public enum EdgeType { STANDARD, DASH }
    public GraphStyle {
        // Font names are 1 to 64 letters, digits, spaces or hyphens, beginning with a letter.
        if (!(fill.matches("#[0-9a-fA-F]{6}") && border.matches("#[0-9a-fA-F]{6}") && text.matches("#[0-9a-fA-F]{6}")) ||
                !fontFamily.matches("[A-Za-z][A-Za-z0-9 -]{0,63}")) throw new IllegalArgumentException("Expected RGB colors and a plain font family");
        Objects.requireNonNull(shape); if (fontSize < 6 || fontSize > 72 || !Double.isFinite(borderWidth) || borderWidth <= 0 || borderWidth > 10)
            throw new IllegalArgumentException("Invalid font size or border width");
    }
}
