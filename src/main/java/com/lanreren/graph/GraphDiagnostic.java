/*
 * Describes one parse or option finding with its code, severity, source line, message and a
 * suggested remedy.
 */
package com.lanreren.graph;

import org.jspecify.annotations.NullMarked;

/** One source-mapped validation finding. Line index zero denotes a whole-document finding. */
@NullMarked
public record GraphDiagnostic(Code code, Severity severity, int lineIndex, String message, String suggestion) {
    /**
     * GraphApi withholds the SVG only when an ERROR is present; warnings travel with a successful
     * result.
     */
    public enum Severity { ERROR, WARNING }
    public enum Code { EXPECTED_FLOWCHART, UNKNOWN_SYNTAX, UNSUPPORTED_INSTRUCTION, INVALID_IDENTIFIER, DUPLICATE_IDENTIFIER,
        MULTIPLE_GROUPS, MISSING_GROUP, NESTED_GROUP, UNEXPECTED_END, UNCLOSED_GROUP, UNKNOWN_NODE, EMPTY_GRAPH, EMPTY_GROUP,
        INVALID_LABEL, INVALID_CHARACTER, LIMIT_EXCEEDED, INVALID_URL, UNKNOWN_OPTION_NODE, SVG_RENDER_FAILED }
}
