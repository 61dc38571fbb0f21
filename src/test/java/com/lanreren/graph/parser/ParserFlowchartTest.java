package com.lanreren.graph.parser;

import static com.lanreren.graph.GraphApiTest.assertDiagnostic;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanreren.graph.GraphDiagnostic.Code;
import com.lanreren.graph.GraphDiagnostic.Severity;
import com.lanreren.graph.GraphStyle;
import com.lanreren.graph.lang.Edge;
import com.lanreren.graph.lang.GraphModel;
import com.lanreren.graph.lang.GraphParseResult;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class ParserFlowchartTest {
    private static GraphParseResult parse(String... lines) {
        return new ParserFlowchart().parse(String.join("\n", lines));
    }

    private static void assertError(Code code, int line, String... lines) {
        GraphParseResult result = parse(lines);
        assertNull(result.model());
        assertDiagnostic(result.diagnostics(), code, Severity.ERROR, line);
    }

    @Test
    void headerMustBeTheFirstNonBlankLine() {
        assertError(Code.EXPECTED_FLOWCHART, 1, "graph TD", "A[\"a\"]");
        assertError(Code.EXPECTED_FLOWCHART, 1, "", "  ");
        assertError(Code.EMPTY_GRAPH, 1, "flowchart LR");
        assertNotNull(parse("", "  flowchart LR  ", "A[\"a\"]").model());
    }

    @Test
    void unknownSyntaxIsToldFromUnsupportedInstructions() {
        assertError(Code.UNKNOWN_SYNTAX, 3, "flowchart LR", "A[\"a\"]", "A ==> A");
        assertError(Code.UNSUPPORTED_INSTRUCTION, 3, "flowchart LR", "A[\"a\"]", "style A fill:#fff");
        assertError(Code.UNSUPPORTED_INSTRUCTION, 2, "flowchart LR", "direction LR", "A[\"a\"]");
    }

    @Test
    void identifiersAreCheckedAndDeclaredOnce() {
        assertError(Code.INVALID_IDENTIFIER, 2, "flowchart LR", "1A[\"a\"]");
        assertError(Code.INVALID_IDENTIFIER, 3, "flowchart LR", "A[\"a\"]", "A --> 1B");
        assertError(Code.DUPLICATE_IDENTIFIER, 3, "flowchart LR", "A[\"a\"]", "A[\"again\"]");
        assertError(Code.DUPLICATE_IDENTIFIER, 3, "flowchart LR", "subgraph G[\"g\"]", "G[\"node\"]", "end");
        assertError(Code.MULTIPLE_GROUPS, 6, "flowchart LR", "subgraph G[\"g\"]", "A[\"a\"]", "end",
                "subgraph H[\"h\"]", "A[\"a\"]", "end");
    }

    @Test
    void subgraphStructureIsEnforced() {
        GraphParseResult nested = parse("flowchart LR", "subgraph G[\"g\"]", "A[\"a\"]", "subgraph H[\"h\"]", "B[\"b\"]", "end", "end");
        assertNull(nested.model());
        assertDiagnostic(nested.diagnostics(), Code.NESTED_GROUP, Severity.ERROR, 4);
        assertEquals(1, nested.diagnostics().size(), () -> "the nested end closes the nested subgraph: " + nested.diagnostics());
        assertError(Code.UNEXPECTED_END, 3, "flowchart LR", "A[\"a\"]", "end");
        assertError(Code.UNCLOSED_GROUP, 2, "flowchart LR", "subgraph G[\"g\"]", "A[\"a\"]");
        assertError(Code.MISSING_GROUP, 2, "flowchart LR", "direction TB", "A[\"a\"]");
        assertError(Code.MISSING_GROUP, 5, "flowchart LR", "subgraph G[\"g\"]", "A[\"a\"]", "end", "B[\"b\"]");
        String groups = IntStream.range(0, 33).mapToObj(i -> "subgraph G" + i + "[\"g\"]\nend").collect(Collectors.joining("\n"));
        assertError(Code.LIMIT_EXCEEDED, 66, "flowchart LR", groups);
    }

    @Test
    void linksNeedDeclaredEndpointsAndKeepTheirKindAndLabel() {
        assertError(Code.UNKNOWN_NODE, 3, "flowchart LR", "A[\"a\"]", "A --> B");
        GraphModel model = parse("flowchart LR", "A -- go on --> B", "A -.-> B", "B -. back .-> A", "A[\"a\"]", "B[\"b\"]").model();
        assertNotNull(model);
        assertEquals(List.of(new Edge("A", "B", GraphStyle.EdgeType.STANDARD, "go on", 2),
                new Edge("A", "B", GraphStyle.EdgeType.DASH, "", 3),
                new Edge("B", "A", GraphStyle.EdgeType.DASH, "back", 4)), model.edges());
    }

    @Test
    void labelsDecodeEscapesAndRejectBadTextAndCharacters() {
        GraphModel model = parse("flowchart LR", "A[\"say \\\"hi\\\" \\\\ now\"]").model();
        assertNotNull(model);
        assertEquals("say \"hi\" \\ now", model.nodes().getFirst().label());
        assertError(Code.INVALID_LABEL, 2, "flowchart LR", "A[\"a \\n b\"]");
        assertError(Code.INVALID_LABEL, 2, "flowchart LR", "A[\"a \" b\"]");
        assertError(Code.INVALID_LABEL, 3, "flowchart LR", "A[\"a\"]", "A -- <i>x</i> --> A");
        assertError(Code.LIMIT_EXCEEDED, 2, "flowchart LR", "A[\"" + "x".repeat(2_001) + "\"]");
        GraphParseResult control = parse("flowchart LR", "A[\"a\u0001\"]", "A[\"a\"]");
        assertFalse(control.diagnostics().stream().anyMatch(d -> d.code() == Code.DUPLICATE_IDENTIFIER));
        assertDiagnostic(control.diagnostics(), Code.INVALID_CHARACTER, Severity.ERROR, 2);
    }
}
