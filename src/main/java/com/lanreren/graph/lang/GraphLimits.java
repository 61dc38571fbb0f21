/*
 * Fixed ceilings on source size, counts of groups, nodes, edges and label characters, and SVG
 * dimensions; GraphRenderOptions enforces the label and dimension limits.
 */
package com.lanreren.graph.lang;

import org.jspecify.annotations.NullMarked;

/** Resource ceilings for flowchart source and rendering. */
@NullMarked
public final class GraphLimits {
    public static final int MAX_SOURCE_CHARS = 200_000;
    public static final int MAX_GROUPS = 32;
    public static final int MAX_NODES = 500;
    public static final int MAX_EDGES = 2_000;
    public static final int MAX_LABEL_CHARS = 2_000;
    public static final int MAX_SVG_DIMENSION = 50_000;

    private GraphLimits() {}
}
