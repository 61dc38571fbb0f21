package com.lanreren.graph;

import static com.lanreren.graph.GraphRenderOptions.EdgeRouting.ORTHOGONAL;
import static com.lanreren.graph.GraphRenderOptions.EdgeRouting.POLYLINE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** One test a job, each through {@code GraphApi.render} with a theme made here. */
public class GraphApiTest {
    /**
     * Three nodes and three links, numbered edge:0 to edge:2 in source order. The first link is
     * solid and labelled "calls", the other two are dotted, and the third has the label "ref",
     * which is the same as the reference caption that render(source, ...) passes.
     */
    private static final String PLAIN = """
            flowchart LR
            A["Alpha"]
            B["Beta"]
            C["Gamma"]
            A -- calls --> B
            B -. hint .-> C
            A -. ref .-> C
            """;
    private static final String GROUPED = """
            flowchart LR
            subgraph left["Left"]
            A["a"]
            B["b"]
            end
            subgraph right["Right"]
            direction TB
            C["c"]
            end
            subgraph empty["Empty"]
            end
            C --> A
            A --> B
            """;

    /**
     * Only the border colour, shape and dash flag vary between roles; fill, text colour, font,
     * size, weight and border width are the same for all.
     */
    static GraphStyle style(String border, GraphStyle.Shape shape, boolean dashed) {
        return new GraphStyle("#ffffff", border, "#111111", shape, "SansSerif", 12, false, 1.5, dashed);
    }

    /** Each role has its own border colour, so the role a shape was drawn with can be read off the SVG. */
    static GraphTheme theme(GraphStyle.Shape nodeShape) {
        return role -> switch (role) {
            case GROUP -> style("#000001", GraphStyle.Shape.RECTANGLE, true);
            case GROUP_TITLE -> style("#000002", GraphStyle.Shape.RECTANGLE, false);
            // The nodeShape argument changes only ordinary nodes, so tests can compare ROUNDED and
            // RECTANGLE output while the other roles stay fixed.
            case NODE -> style("#000003", nodeShape, false);
            case SELECTED_NODE -> style("#000004", GraphStyle.Shape.ELLIPSE, false);
            case COVERAGE -> style("#000005", GraphStyle.Shape.RECTANGLE, false);
            case REFERENCE -> style("#000006", GraphStyle.Shape.RECTANGLE, true);
            case NEIGHBOURHOOD -> style("#000007", GraphStyle.Shape.RECTANGLE, true);
        };
    }

    /**
     * Every render through this helper uses the ROUNDED node theme and the reference caption
     * "ref", which the PLAIN source uses as a link label.
     */
    static GraphResultSvg render(String source, Map<String, String> urls, String selected, GraphRenderOptions.EdgeRouting routing) {
        return new GraphApi().render(source, new GraphRenderOptions(theme(GraphStyle.Shape.ROUNDED), GraphRenderOptions.DEFAULT_LAYOUT,
                urls, selected, "ref", routing));
    }

    static GraphResultSvg render(String source) {
        return render(source, Map.of(), null, ORTHOGONAL);
    }

    /**
     * Uses no URLs, no selection and no reference caption, so only the theme and the layout differ
     * between calls.
     */
    static GraphResultSvg render(GraphTheme theme, GraphRenderOptions.Layout layout) {
        return new GraphApi().render(PLAIN, new GraphRenderOptions(theme, layout, Map.of(), null, null, ORTHOGONAL));
    }

    /**
     * Public so the parser test in another package can import it statically. It passes if any
     * diagnostic in the list matches all three fields, whatever else the list holds.
     */
    public static void assertDiagnostic(List<GraphDiagnostic> diagnostics, GraphDiagnostic.Code code, GraphDiagnostic.Severity severity, int line) {
        assertTrue(diagnostics.stream().anyMatch(d -> d.code() == code && d.severity() == severity && d.lineIndex() == line),
                () -> "Expected " + severity + " " + code + " on line " + line + " in " + diagnostics);
    }

    static void assertFailed(GraphResultSvg result, GraphDiagnostic.Code code, int line) {
        assertFalse(result.success());
        assertNull(result.svg());
        assertDiagnostic(result.diagnostics(), code, GraphDiagnostic.Severity.ERROR, line);
    }

    /**
     * Asserts success first, with the diagnostics as the message, so a failed render shows its
     * reasons instead of failing inside the XML parser; the factory stays namespace-unaware, so
     * the unprefixed XPath names below match SVG elements.
     */
    static Document svg(GraphResultSvg result) throws Exception {
        assertTrue(result.success(), () -> result.diagnostics().toString());
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(result.svg())));
    }

    /**
     * The context may be a Document or an Element; relative paths such as "polyline" or "*[1]" are
     * evaluated against that element.
     */
    static NodeList select(Object context, String xpath) throws Exception {
        return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, context, XPathConstants.NODESET);
    }

    static Element first(Object context, String xpath) throws Exception {
        // item(0) is null when nothing matches, so a caller then fails on its first use of the
        // result rather than here.
        return (Element) select(context, xpath).item(0);
    }

    static Element element(Document document, String graphId) throws Exception {
        // The id is placed inside single quotes in the XPath, so ids containing a quote cannot be
        // looked up this way.
        NodeList found = select(document, "//*[@data-graph-id='" + graphId + "']");
        // Requires exactly one match, which catches a duplicated id as well as a missing one.
        assertEquals(1, found.getLength(), graphId);
        return (Element) found.item(0);
    }

    /** The outline of a node or group element as x, y, width, height. */
    static double[] box(Element element) throws Exception {
        // Takes the first child element as the outline, which relies on the renderer drawing the
        // shape before any text.
        Element shape = first(element, "*[1]");
        if (shape.getTagName().equals("ellipse")) {
            double rx = number(shape, "rx"), ry = number(shape, "ry");
            // An ellipse box is derived from its centre and radii: cx=50, cy=30, rx=20, ry=10
            // gives {30, 20, 40, 20}.
            return new double[] { number(shape, "cx") - rx, number(shape, "cy") - ry, 2 * rx, 2 * ry };
        }
        return new double[] { number(shape, "x"), number(shape, "y"), number(shape, "width"), number(shape, "height") };
    }

    static double number(Element element, String attribute) {
        // A missing attribute reads as "", which makes parseDouble throw NumberFormatException.
        return Double.parseDouble(element.getAttribute(attribute));
    }

    static double[][] points(Document document, String graphId) throws Exception {
        // Expects single-space-separated "x,y" pairs: "10,20 10,40 30,40" gives three points. Only
        // the first polyline in the edge is read.
        String[] pairs = first(element(document, graphId), "polyline").getAttribute("points").split(" ");
        double[][] points = new double[pairs.length][];
        for (int i = 0; i < pairs.length; i++) {
            String[] xy = pairs[i].split(",");
            points[i] = new double[] { Double.parseDouble(xy[0]), Double.parseDouble(xy[1]) };
        }
        return points;
    }

    @Test
    void plainFlowchartRendersNodesLinksArrowheadsAndLabels() throws Exception {
        Document document = svg(render(PLAIN));
        // Counts every id starting with "node:", so an extra node element would fail the test as
        // well as a missing one.
        assertEquals(3, select(document, "//*[starts-with(@data-graph-id,'node:')]").getLength());
        for (String id : List.of("node:A", "node:B", "node:C")) element(document, id);
        // The solid link carries one arrowhead polygon and the dotted one none.
        assertEquals(1, select(element(document, "edge:0"), "polygon").getLength());
        assertEquals(0, select(element(document, "edge:1"), "polygon").getLength());
        assertEquals("STANDARD", element(document, "edge:0").getAttribute("data-edge-type"));
        assertEquals("DASH", element(document, "edge:1").getAttribute("data-edge-type"));
        // The whole text content of the edge must equal the label, so an edge element holds no
        // other text.
        assertEquals("calls", element(document, "edge:0").getTextContent());
        assertEquals("hint", element(document, "edge:1").getTextContent());
    }

    @Test
    void subgraphsBecomeOrderedColumnsHoldingTheirNodes() throws Exception {
        GraphResultSvg result = render(GROUPED);
        assertDiagnostic(result.diagnostics(), GraphDiagnostic.Code.EMPTY_GROUP, GraphDiagnostic.Severity.WARNING, 10);
        assertEquals(1, result.diagnostics().size(), () -> result.diagnostics().toString());
        Document document = svg(result);
        // Columns must run left to right in declaration order. Each one may touch the right edge
        // of the previous column but not overlap it.
        double previousRight = Double.NEGATIVE_INFINITY;
        for (String group : List.of("left", "right", "empty")) {
            double[] column = box(element(document, "group:" + group));
            assertTrue(column[0] >= previousRight, group + " overlaps or precedes the column before it");
            previousRight = column[0] + column[2];
        }
        assertEquals("Left", element(document, "group:left").getTextContent());
        for (String[] member : new String[][] { { "A", "left" }, { "B", "left" }, { "C", "right" } }) {
            double[] node = box(element(document, "node:" + member[0]));
            double[] group = box(element(document, "group:" + member[1]));
            // Containment is checked on all four sides of the group box, not only its left and top
            // edges.
            assertTrue(node[0] >= group[0] && node[1] >= group[1] && node[0] + node[2] <= group[0] + group[2]
                    && node[1] + node[3] <= group[1] + group[3], member[0] + " lies outside " + member[1]);
        }
        assertTrue(points(document, "edge:1").length >= 2, "link inside one subgraph");
    }

    @Test
    void invalidSourceGivesNoSvgAndLineMappedErrors() {
        GraphResultSvg result = render("flowchart LR\nA[\"a\"]\n\nA ==> B\n");
        assertFailed(result, GraphDiagnostic.Code.UNKNOWN_SYNTAX, 4);
    }

    @Test
    void nodeUrlsBecomeLinksAndUnsafeOrUnknownOnesAreReported() throws Exception {
        // A node with a URL is drawn as an <a> element that carries the data-graph-id itself, with
        // a plain href attribute.
        Element linked = element(svg(render(PLAIN, Map.of("A", "https://example.org/a"), null, ORTHOGONAL)), "node:A");
        assertEquals("a", linked.getTagName());
        assertEquals("https://example.org/a", linked.getAttribute("href"));

        // An unsafe URL is an error, not a warning, so the whole render fails and no SVG is
        // returned.
        assertFailed(render(PLAIN, Map.of("A", "javascript:alert(1)"), null, ORTHOGONAL), GraphDiagnostic.Code.INVALID_URL, 0);

        // A URL for an undeclared node only warns, and the SVG is still produced.
        GraphResultSvg unknown = render(PLAIN, Map.of("Z", "#z"), null, ORTHOGONAL);
        assertDiagnostic(unknown.diagnostics(), GraphDiagnostic.Code.UNKNOWN_OPTION_NODE, GraphDiagnostic.Severity.WARNING, 0);
        assertNotNull(unknown.svg());
    }

    @Test
    void selectionAndReferenceChooseTheirRoles() throws Exception {
        Document document = svg(render(PLAIN, Map.of(), "B", ORTHOGONAL));
        Element selected = element(document, "node:B");
        assertEquals("true", selected.getAttribute("aria-current"));
        // The first child's stroke has the SELECTED_NODE border colour, so the selected node was
        // drawn with that role's style.
        assertEquals("#000004", first(selected, "*[1]").getAttribute("stroke"));
        // getAttribute returns "" for a missing attribute, so this asserts that A has no
        // aria-current.
        assertEquals("", element(document, "node:A").getAttribute("aria-current"));
        // With B selected, the test expects A→B as COVERAGE, B→C as NEIGHBOURHOOD and A→C,
        // labelled "ref", as REFERENCE.
        assertEquals("COVERAGE", element(document, "edge:0").getAttribute("data-edge-role"));
        assertEquals("NEIGHBOURHOOD", element(document, "edge:1").getAttribute("data-edge-role"));
        assertEquals("REFERENCE", element(document, "edge:2").getAttribute("data-edge-role"));
        assertEquals("#000006", first(element(document, "edge:2"), "polyline").getAttribute("stroke"));

        // An undeclared selection is only a warning, so the render still succeeds.
        GraphResultSvg undeclared = render(PLAIN, Map.of(), "Z", ORTHOGONAL);
        assertTrue(undeclared.success());
        assertDiagnostic(undeclared.diagnostics(), GraphDiagnostic.Code.UNKNOWN_OPTION_NODE, GraphDiagnostic.Severity.WARNING, 0);
    }

    @Test
    void orthogonalRoutingKeepsSegmentsAxisAlignedAndPolylineRenders() throws Exception {
        // The two appended links make four edges: edge:0 C→A, edge:1 A→B, edge:2 A→C dotted and
        // edge:3 B→C.
        String source = GROUPED + "A -. ref .-> C\nB --> C\n";
        Document document = svg(render(source, Map.of(), "A", ORTHOGONAL));
        for (int edge = 0; edge < 4; edge++) {
            double[][] points = points(document, "edge:" + edge);
            // Each pair of consecutive points must share x or y; the 1e-6 tolerance absorbs
            // floating-point rounding in the routed coordinates.
            for (int i = 1; i < points.length; i++)
                assertTrue(Math.abs(points[i][0] - points[i - 1][0]) < 1e-6 || Math.abs(points[i][1] - points[i - 1][1]) < 1e-6,
                        "edge:" + edge + " has a diagonal segment");
        }
        // Counts polylines across the whole document, so polyline routing must still give one per
        // edge and nothing else may draw a polyline.
        assertEquals(4, select(svg(render(source, Map.of(), null, POLYLINE)), "//polyline").getLength());
    }

    @Test
    void richLabelsBreakColourAndWrapAndBadMarkupIsRejected() throws Exception {
        Document document = svg(render("""
                flowchart LR
                A["one<br>two"]
                B["<span style='color:#ff0000'>red</span> text"]
                C["a long label that has to wrap because it is much wider than the single column allows"]
                """));
        // One <br> gives two tspan lines directly under the node's text element.
        assertEquals(2, select(element(document, "node:A"), "text/tspan").getLength());
        // The span colour shows up as a fill attribute on the tspan that holds the coloured words.
        assertEquals("red", first(element(document, "node:B"), ".//tspan[@fill='#ff0000']").getTextContent());
        // No line break is written, so the extra tspans can only come from wrapping the text to
        // the column width.
        assertTrue(select(element(document, "node:C"), "text/tspan").getLength() > 1);

        assertFailed(render("flowchart LR\nA[\"<b>bold</b>\"]\n"), GraphDiagnostic.Code.INVALID_LABEL, 2);
    }

    @Test
    void themeShapesAndCustomLayoutShapeTheSvg() throws Exception {
        // Selecting A draws it as an ellipse through SELECTED_NODE, while B keeps the ROUNDED node
        // shape with rx 8.
        Document rounded = svg(render(PLAIN, Map.of(), "A", ORTHOGONAL));
        assertEquals(1, select(element(rounded, "node:A"), "ellipse").getLength());
        assertEquals("8", first(element(rounded, "node:B"), "rect").getAttribute("rx"));
        Document plain = svg(render(theme(GraphStyle.Shape.RECTANGLE), GraphRenderOptions.DEFAULT_LAYOUT));
        assertFalse(first(element(plain, "node:B"), "rect").hasAttribute("rx"));

        // The second Layout argument is the gap in the constructor order that GraphOptionsTest
        // uses; raising it to 400 must move B more than 250 units right of its default-layout
        // position.
        GraphResultSvg wide = render(theme(GraphStyle.Shape.ROUNDED), new GraphRenderOptions.Layout(260, 400, 24, 24, 20, 44));
        assertTrue(box(element(svg(wide), "node:B"))[0] > box(element(plain, "node:B"))[0] + 250);
    }

    @Test
    void sourceAndLayoutBudgetsGiveLimitExceeded() {
        assertFailed(render("flowchart LR\n" + "%".repeat(200_000)), GraphDiagnostic.Code.LIMIT_EXCEEDED, 1);
        GraphResultSvg tooWide = render(theme(GraphStyle.Shape.ROUNDED), new GraphRenderOptions.Layout(260, 50_000, 24, 24, 20, 44));
        assertFailed(tooWide, GraphDiagnostic.Code.LIMIT_EXCEEDED, 0);
    }

    @Test
    void aThemeWithoutAStyleForARoleFailsTheRender() {
        // Returning null for a single role is enough to make the render fail with a diagnostic
        // instead of throwing.
        GraphTheme partial = role -> role == GraphTheme.Role.NEIGHBOURHOOD ? null : theme(GraphStyle.Shape.ROUNDED).style(role);
        assertFailed(render(partial, GraphRenderOptions.DEFAULT_LAYOUT), GraphDiagnostic.Code.SVG_RENDER_FAILED, 0);
    }
}
