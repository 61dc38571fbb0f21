/*
 * Turns an already laid-out graph into an SVG document string, after first checking the hyperlink
 * options and the canvas size. Styles for every theme role are looked up once, then groups, edges
 * and nodes are written in that order, so later ones paint over earlier ones. writeShape,
 * writeText and writeArrowhead share the one XMLStreamWriter and each must be called while the
 * enclosing group or link element is open. validateOptions can also be called alone, and it
 * returns warnings that generate ignores and errors that make it refuse to render.
 */
package com.lanreren.graph.render;

import com.lanreren.graph.GraphDiagnostic;
import com.lanreren.graph.GraphRenderOptions;
import com.lanreren.graph.GraphStyle;
import com.lanreren.graph.GraphTheme;
import com.lanreren.graph.lang.GraphLimits;
import com.lanreren.graph.lang.GraphSizeException;
import com.lanreren.graph.lang.LabelText;
import com.lanreren.graph.lang.PositionedGraph;

import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Generates SVG with {@code javax.xml.stream}.
 *
 * <p>Text is escaped by the stream writer and element order is the
 * {@code PositionedGraph} order. URL validation is also exposed separately
 * through {@link #validateOptions(List, GraphRenderOptions)}.</p>
 */
@NullMarked
public final class SvgGenerator {

    /**
     * Renders a positioned graph.
     *
     * @throws IllegalArgumentException when any hyperlink is unsafe
     * @throws GraphSizeException when the canvas size is not finite, not positive or too large
     * @throws XMLStreamException if writing fails
     */
    public String generate(PositionedGraph graph, GraphRenderOptions options)
            throws XMLStreamException {
        // Only node ids count as known here, so a link keyed to a group or edge id yields an
        // unknown-node warning.
        List<GraphDiagnostic> optionProblems =
                validateOptions(graph.nodes().stream().map(PositionedGraph.Box::id).toList(), options);
        // Warnings such as unknown node ids are tolerated; any ERROR, which only comes from a
        // rejected URL, stops rendering before any output is produced.
        if (optionProblems.stream().anyMatch(
                diagnostic -> diagnostic.severity() == GraphDiagnostic.Severity.ERROR)) {
            throw new IllegalArgumentException("Invalid graph hyperlink options");
        }
        // Double.isFinite rejects NaN and both infinities, and the other tests reject zero,
        // negative and over-50,000 sizes, so the viewBox is always a positive finite box.
        if (!Double.isFinite(graph.width()) || !Double.isFinite(graph.height())
                || graph.width() <= 0 || graph.height() <= 0
                || graph.width() > GraphLimits.MAX_SVG_DIMENSION || graph.height() > GraphLimits.MAX_SVG_DIMENSION) {
            throw new GraphSizeException("Positioned graph exceeds its finite canvas budget");
        }
        // Every role is resolved up front, so the Objects.requireNonNull lookups below fail only
        // if the theme itself returns null for a role.
        Map<GraphTheme.Role, GraphStyle> styles = new EnumMap<>(GraphTheme.Role.class);
        for (GraphTheme.Role role : GraphTheme.Role.values()) {
            styles.put(role, options.theme().style(role));
        }
        StringWriter output = new StringWriter();
        XMLStreamWriter writer = XMLOutputFactory.newDefaultFactory()
                .createXMLStreamWriter(output);
        try {
            writer.writeStartElement("svg");
            writer.writeDefaultNamespace("http://www.w3.org/2000/svg");
            writer.writeAttribute("width", Double.toString(graph.width()));
            writer.writeAttribute("height", Double.toString(graph.height()));
            writer.writeAttribute("viewBox", "0 0 " + graph.width() + " " + graph.height());
            writer.writeAttribute("role", "img");
            writer.writeAttribute("aria-label", "Graph");
            // Groups are written first so that edges and nodes drawn inside them appear on top.
            for (PositionedGraph.Box group : graph.groups()) {
                GraphStyle groupStyle = Objects.requireNonNull(styles.get(GraphTheme.Role.GROUP));
                writer.writeStartElement("g");
                writer.writeAttribute("data-graph-id", "group:" + group.id());
                writeShape(writer, group, groupStyle, true);
                GraphStyle titleStyle = Objects.requireNonNull(styles.get(GraphTheme.Role.GROUP_TITLE));
                writer.writeEmptyElement("rect");
                // The title bar is inset by half the border on the top, left and right so it sits
                // inside the stroke; for example, with border 2, x 10 and width 100 it starts at x
                // 11 and is 98 wide.
                writer.writeAttribute("x", Double.toString(group.x() + groupStyle.borderWidth() / 2.0));
                writer.writeAttribute("y", Double.toString(group.y() + groupStyle.borderWidth() / 2.0));
                writer.writeAttribute("width", Double.toString(group.width() - groupStyle.borderWidth()));
                // Height covers the title text plus padding, less the half-border inset at the
                // top: text height 14, padding 10 and border 2 give 23.
                writer.writeAttribute("height", Double.toString(
                        group.text().height() + options.layout().padding() - groupStyle.borderWidth() / 2.0));
                writer.writeAttribute("fill", titleStyle.fill());
                // The title is centred horizontally and starts half the padding below the group's
                // top edge; writeText adds the ascent to reach the baseline.
                writeText(writer, group.text(), group.x() + group.width() / 2.0,
                        group.y() + options.layout().padding() / 2.0, titleStyle);
                writer.writeEndElement();
            }
            for (int index = 0; index < graph.edges().size(); index++) {
                PositionedGraph.Path path = graph.edges().get(index);
                GraphStyle style = Objects.requireNonNull(styles.get(path.role()));
                writer.writeStartElement("g");
                // Edges carry no id of their own, so their position in graph.edges() serves as the
                // identifier.
                writer.writeAttribute("data-graph-id", "edge:" + index);
                writer.writeAttribute("data-edge-type", path.edge().type().name());
                writer.writeAttribute("data-edge-role", path.role().name());
                StringBuilder points = new StringBuilder();
                for (PositionedGraph.Point point : path.points()) {
                    // Each point becomes "x,y " and the final space is stripped, so the points
                    // attribute is a space-separated list.
                    points.append(point.x()).append(',').append(point.y()).append(' ');
                }
                writer.writeEmptyElement("polyline");
                writer.writeAttribute("points", points.toString().stripTrailing());
                writer.writeAttribute("fill", "none");
                writer.writeAttribute("stroke", style.border());
                writer.writeAttribute("stroke-width", Double.toString(style.borderWidth()));
                writer.writeAttribute("stroke-linejoin", "round");
                if (style.dashed()) {
                    writer.writeAttribute("stroke-dasharray", "5 4");
                }
                // getLast throws NoSuchElementException if a path has no points, so every path
                // needs at least one.
                PositionedGraph.Point tip = path.points().getLast();
                // If every point equals the tip, direction stays equal to tip and writeArrowhead
                // draws nothing, because the length comes out as zero.
                PositionedGraph.Point direction = tip;
                // Walk back to the nearest point that differs from the tip to orient the arrowhead.
                for (int pointIndex = path.points().size() - 2;
                     pointIndex >= 0 && direction.equals(tip); pointIndex--) {
                    direction = path.points().get(pointIndex);
                }
                // Only STANDARD edges get an arrowhead; other edge types end in a bare line.
                if (path.edge().type() == GraphStyle.EdgeType.STANDARD) {
                    writeArrowhead(writer, tip, direction, style);
                }
                PositionedGraph.@Nullable Box label = path.label();
                if (label != null) {
                    // The label box's top edge is passed as y; writeText adds the ascent itself.
                    writeText(writer, label.text(), label.x() + label.width() / 2.0,
                            label.y(), style);
                }
                writer.writeEndElement();
            }
            // Nodes come last so they cover the ends of edges that touch them.
            for (PositionedGraph.Box node : graph.nodes()) {
                GraphStyle style = Objects.requireNonNull(styles.get(node.role()));
                @Nullable String url = options.nodeUrls().get(node.id());
                // A node that has a URL becomes an <a> link element; otherwise it is a plain <g>,
                // and the closing tag at the end of the loop matches either one.
                writer.writeStartElement(url == null ? "g" : "a");
                writer.writeAttribute("data-graph-id", "node:" + node.id());
                if (url != null) {
                    writer.writeAttribute("href", url);
                }
                if (node.role() == GraphTheme.Role.SELECTED_NODE) {
                    writer.writeAttribute("aria-current", "true");
                }
                writeShape(writer, node, style, false);
                // Text is centred vertically in the box: y 20, height 60 and text height 24 give a
                // top of 20 + 18 = 38.
                writeText(writer, node.text(), node.x() + node.width() / 2.0,
                        node.y() + (node.height() - node.text().height()) / 2.0, style);
                writer.writeEndElement();
            }
            writer.writeEndElement();
            writer.flush();
        } finally {
            // The writer is closed even when a write fails, and the partial output is then
            // discarded because the exception propagates.
            writer.close();
        }
        return output.toString();
    }

    /** Returns diagnostics for rendering options. */
    public List<GraphDiagnostic> validateOptions(List<String> nodeIds, GraphRenderOptions options) {
        List<GraphDiagnostic> diagnostics = new ArrayList<>();
        // Ids go into a set so each lookup is constant time; duplicate ids collapse harmlessly.
        Set<String> knownNodes = new HashSet<>(nodeIds);
        // Entries are sorted by node id so the diagnostics come out in the same order whatever the
        // map's iteration order.
        for (Map.Entry<String, String> entry : options.nodeUrls().entrySet().stream()
                .sorted(Map.Entry.comparingByKey()).toList()) {
            // An unknown node is only a warning, and its URL is still checked below, so one entry
            // can produce both diagnostics.
            if (!knownNodes.contains(entry.getKey())) {
                diagnostics.add(new GraphDiagnostic(
                        GraphDiagnostic.Code.UNKNOWN_OPTION_NODE,
                        GraphDiagnostic.Severity.WARNING,
                        0,
                        "Hyperlink refers to unknown node: " + entry.getKey(),
                        "Use a declared node identifier."));
            }
            try {
                // A string that java.net.URI cannot parse throws URISyntaxException and lands in
                // the same catch as the explicit rejections.
                URI uri = new URI(entry.getValue());
                @Nullable String scheme = uri.getScheme();
                // This flags ISO control characters, unpaired surrogate code points and the
                // U+FFFE/U+FFFF noncharacters; codePoints() joins valid surrogate pairs, so
                // ordinary supplementary characters pass.
                boolean controlCharacter = entry.getValue().codePoints().anyMatch(
                        value -> Character.isISOControl(value)
                                || value >= 0xD800 && value <= 0xDFFF
                                || value == 0xFFFE || value == 0xFFFF);
                if (entry.getValue().isBlank() || controlCharacter
                        || entry.getValue().contains("\\") || entry.getValue().startsWith("//")
                        || uri.getRawAuthority() != null && scheme == null
                        || scheme != null && !scheme.equalsIgnoreCase("http")
                        && !scheme.equalsIgnoreCase("https")
                        || scheme != null && (uri.getHost() == null || uri.getRawUserInfo() != null)) {
                    // Throwing here sends explicit rejections through the same catch, so every bad
                    // URL produces exactly one INVALID_URL error.
                    throw new URISyntaxException(entry.getValue(), "Unsupported or unsafe URL");
                }
            } catch (URISyntaxException exception) {
                diagnostics.add(new GraphDiagnostic(
                        GraphDiagnostic.Code.INVALID_URL,
                        GraphDiagnostic.Severity.ERROR,
                        0,
                        "Invalid hyperlink for node: " + entry.getKey(),
                        "Use a fragment, relative path or HTTP(S) URL without credentials"
                                + " or control characters."));
            }
        }
        // A selected node that is not declared is only a warning and never blocks rendering.
        if (options.selectedNodeId() != null && !knownNodes.contains(options.selectedNodeId())) {
            diagnostics.add(new GraphDiagnostic(
                    GraphDiagnostic.Code.UNKNOWN_OPTION_NODE,
                    GraphDiagnostic.Severity.WARNING,
                    0,
                    "Selected node is not declared: " + options.selectedNodeId(),
                    "Select a declared node identifier."));
        }
        return diagnostics;
    }

    private void writeArrowhead(XMLStreamWriter writer, PositionedGraph.Point tip,
                                PositionedGraph.Point previous, GraphStyle style) throws XMLStreamException {
        // The vector points from the previous distinct point towards the tip, giving the direction
        // the arrow points.
        double dx = tip.x() - previous.x();
        double dy = tip.y() - previous.y();
        double length = Math.hypot(dx, dy);
        // Written as !(length > 0) so that NaN lengths are skipped along with zero.
        if (!(length > 0)) {
            return;
        }
        // Normalised to a unit vector so the arrow size does not depend on the length of the last
        // segment.
        dx /= length;
        dy /= length;
        // Arrowheads grow with stroke width so thick edges keep visible heads.
        double size = 7 + style.borderWidth();
        writer.writeEmptyElement("polygon");
        // The triangle is the tip plus two base corners set size back along the direction and
        // size/2 to either side; tip (100,50), previous (0,50) and border 1 give (100,50) (92,46)
        // (92,54).
        writer.writeAttribute("points",
                tip.x() + "," + tip.y() + " "
                        + (tip.x() - size * dx + size * dy / 2) + ","
                        + (tip.y() - size * dy - size * dx / 2) + " "
                        + (tip.x() - size * dx - size * dy / 2) + ","
                        + (tip.y() - size * dy + size * dx / 2));
        // Filled with the edge's stroke colour so the head matches the line.
        writer.writeAttribute("fill", style.border());
    }

    private void writeShape(XMLStreamWriter writer, PositionedGraph.Box box, GraphStyle style,
                            boolean group) throws XMLStreamException {
        // Groups are always rectangles whatever shape their style names; only nodes can be
        // ellipses or rounded.
        if (!group && style.shape() == GraphStyle.Shape.ELLIPSE) {
            writer.writeEmptyElement("ellipse");
            // The ellipse is inscribed in the box, so its centre and radii come from the box's
            // midpoint and half-sizes.
            writer.writeAttribute("cx", Double.toString(box.x() + box.width() / 2.0));
            writer.writeAttribute("cy", Double.toString(box.y() + box.height() / 2.0));
            writer.writeAttribute("rx", Double.toString(box.width() / 2.0));
            writer.writeAttribute("ry", Double.toString(box.height() / 2.0));
        } else {
            writer.writeEmptyElement("rect");
            writer.writeAttribute("x", Double.toString(box.x()));
            writer.writeAttribute("y", Double.toString(box.y()));
            writer.writeAttribute("width", Double.toString(box.width()));
            writer.writeAttribute("height", Double.toString(box.height()));
            if (!group && style.shape() == GraphStyle.Shape.ROUNDED) {
                // Rounded nodes use a fixed 8-unit corner radius regardless of box size.
                writer.writeAttribute("rx", "8");
            }
        }
        writer.writeAttribute("fill", style.fill());
        writer.writeAttribute("stroke", style.border());
        writer.writeAttribute("stroke-width", Double.toString(style.borderWidth()));
        if (style.dashed()) {
            writer.writeAttribute("stroke-dasharray", "5 4");
        }
    }

    private void writeText(XMLStreamWriter writer, PositionedGraph.TextBlock text, double centerX,
                           double y, GraphStyle style) throws XMLStreamException {
        writer.writeStartElement("text");
        // Middle anchoring is why callers pass the horizontal centre rather than the left edge.
        writer.writeAttribute("text-anchor", "middle");
        writer.writeAttribute("fill", style.text());
        writer.writeAttribute("font-size", Integer.toString(style.fontSize()));
        writer.writeAttribute("font-weight", style.bold() ? "bold" : "normal");
        // Map Java logical font names to generic CSS families.
        String family = switch (style.fontFamily()) {
            case "Monospaced", "DialogInput" -> "monospace";
            case "Serif" -> "serif";
            case "SansSerif", "Dialog" -> "sans-serif";
            default -> style.fontFamily();
        };
        writer.writeAttribute("font-family", family);
        // xml:space="preserve" keeps leading, trailing and repeated spaces inside runs from being
        // collapsed.
        writer.writeAttribute("xml", "http://www.w3.org/XML/1998/namespace", "space", "preserve");
        for (int lineIndex = 0; lineIndex < text.lines().size(); lineIndex++) {
            writer.writeStartElement("tspan");
            writer.writeAttribute("x", Double.toString(centerX));
            // Each line gets an absolute baseline: top y 38, ascent 12 and line height 16 put
            // lines at 50, 66 and so on.
            writer.writeAttribute("y", Double.toString(y + text.ascent() + lineIndex * text.lineHeight()));
            for (LabelText.Run run : text.lines().get(lineIndex)) {
                // Runs are nested tspans with no position of their own, so they follow one another
                // on the line and can override only the colour.
                writer.writeStartElement("tspan");
                if (run.color() != null) {
                    writer.writeAttribute("fill", run.color());
                }
                // writeCharacters escapes markup characters, so label text cannot inject elements.
                writer.writeCharacters(run.text());
                writer.writeEndElement();
            }
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }
}
