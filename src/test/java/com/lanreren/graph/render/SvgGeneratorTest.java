package com.lanreren.graph.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanreren.graph.GraphDiagnostic;
import com.lanreren.graph.GraphRenderOptions;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SvgGeneratorTest {
    private static List<GraphDiagnostic.Code> check(String url) {
        var options = new GraphRenderOptions(role -> { throw new AssertionError("validation needs no theme"); },
                GraphRenderOptions.DEFAULT_LAYOUT, Map.of("A", url), null, null, GraphRenderOptions.EdgeRouting.ORTHOGONAL);
        return new SvgGenerator().validateOptions(List.of("A"), options).stream().map(GraphDiagnostic::code).toList();
    }

    @Test
    void fragmentsRelativePathsAndHttpUrlsAreAccepted() {
        for (String url : List.of("#a", "docs/a.html?x=1", "/a", "https://example.org/a", "HTTP://example.org"))
            assertEquals(List.of(), check(url), url);
    }

    @Test
    void unsafeUrlsGiveOneInvalidUrlEach() {
        for (String url : List.of("javascript:alert(1)", "ftp://example.org/a", "https://user:pw@example.org/a", "https:///a",
                "//example.org/a", "a\\b", " ", "a\u0007b", "a b", "a\uFFFFb"))
            assertEquals(List.of(GraphDiagnostic.Code.INVALID_URL), check(url), url);
    }

    @Test
    void unknownNodesAndSelectionAreWarningsAndUrlsAreStillChecked() {
        var options = new GraphRenderOptions(role -> { throw new AssertionError(); }, GraphRenderOptions.DEFAULT_LAYOUT,
                Map.of("Z", "javascript:x", "Y", "#y"), "X", null, GraphRenderOptions.EdgeRouting.ORTHOGONAL);
        var diagnostics = new SvgGenerator().validateOptions(List.of("A"), options);
        assertEquals(List.of(GraphDiagnostic.Code.UNKNOWN_OPTION_NODE, GraphDiagnostic.Code.UNKNOWN_OPTION_NODE,
                GraphDiagnostic.Code.INVALID_URL, GraphDiagnostic.Code.UNKNOWN_OPTION_NODE), diagnostics.stream().map(GraphDiagnostic::code).toList());
        assertEquals(List.of(GraphDiagnostic.Severity.WARNING, GraphDiagnostic.Severity.WARNING, GraphDiagnostic.Severity.ERROR,
                GraphDiagnostic.Severity.WARNING), diagnostics.stream().map(GraphDiagnostic::severity).toList());
    }
}
