package com.lanreren.graph;

import java.util.List;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** Parsing and render validation results with either a complete SVG or no renderable artifact. */
@NullMarked
public record GraphResultSvg(boolean success, @Nullable String svg, List<GraphDiagnostic> diagnostics) {
    public GraphResultSvg { diagnostics = List.copyOf(diagnostics); if (success != (svg != null)) throw new IllegalArgumentException("Success must match SVG availability"); }
}
