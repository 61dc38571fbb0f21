/*
 * Parser output: a model, or null when none was built, plus its diagnostics, which GraphApi passes
 * on.
 */
package com.lanreren.graph.lang;

import com.lanreren.graph.GraphDiagnostic;

import java.util.List;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public record GraphParseResult(@Nullable GraphModel model, List<GraphDiagnostic> diagnostics) {
    public GraphParseResult { diagnostics = List.copyOf(diagnostics); }
}
