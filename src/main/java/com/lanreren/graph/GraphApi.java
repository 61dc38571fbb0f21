/*
 * Turns flowchart source into an SVG result in four steps: parse, check the options against the
 * parsed node ids, lay out, then generate. Parse and option diagnostics gather in one list, and
 * any ERROR among them stops before layout with no SVG. Theme styles are read once per role into a
 * fixed snapshot that both layout and generator use. An exception from that stage becomes one
 * extra error diagnostic: LIMIT_EXCEEDED for a GraphSizeException and SVG_RENDER_FAILED otherwise.
 */
package com.lanreren.graph;

import com.lanreren.graph.lang.GraphModel;
import com.lanreren.graph.lang.GraphSizeException;
import com.lanreren.graph.layout.ElkGraphLayout;
import com.lanreren.graph.layout.GraphLayout;
import com.lanreren.graph.parser.ParserFlowchart;
import com.lanreren.graph.render.SvgGenerator;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** Entry point for `ParserFlowchart` validation and SVG rendering. */
@NullMarked
public final class GraphApi {
    /**
     * Shared by every render call on this instance.
     */
    private final GraphLayout layout = new ElkGraphLayout();

    public GraphResultSvg render(String mermaidSource, GraphRenderOptions options) {
        Objects.requireNonNull(options);
        var parsed = new ParserFlowchart().parse(mermaidSource);
        var diagnostics = new ArrayList<>(parsed.diagnostics());
        @Nullable GraphModel model = parsed.model();
        // Without a model only the parse diagnostics are returned, and the options are never
        // checked.
        if (model == null) return new GraphResultSvg(false, null, diagnostics);
        var generator = new SvgGenerator();
        diagnostics.addAll(generator.validateOptions(model.nodes().stream().map(node -> node.id()).toList(), options));
        // Warnings alone do not block rendering.
        if (diagnostics.stream().anyMatch(diagnostic -> diagnostic.severity() == GraphDiagnostic.Severity.ERROR)) return new GraphResultSvg(false, null, diagnostics);
        try {
            var styles = new EnumMap<GraphTheme.@NonNull Role, GraphStyle>(GraphTheme.Role.class);
            // A theme that returns null for any role throws here and is reported as
            // SVG_RENDER_FAILED.
            for (var role : GraphTheme.Role.values()) styles.put(role, Objects.requireNonNull(options.theme().style(role)));
            var frozenOptions = new GraphRenderOptions(role -> Objects.requireNonNull(styles.get(role)), options.layout(), options.nodeUrls(),
                    options.selectedNodeId(), options.referenceLabel(), options.edgeRouting());
            var positioned = this.layout.place(model, frozenOptions);
            return new GraphResultSvg(true, generator.generate(positioned, frozenOptions), diagnostics);
        } catch (Exception exception) {
            diagnostics.add(new GraphDiagnostic(exception instanceof GraphSizeException ?
                    GraphDiagnostic.Code.LIMIT_EXCEEDED : GraphDiagnostic.Code.SVG_RENDER_FAILED,
                GraphDiagnostic.Severity.ERROR, 0, "SVG generation failed: " + exception.getClass().getSimpleName() + ": " + exception.getMessage(),
                "Reduce the diagram or check the layout and theme."));
            return new GraphResultSvg(false, null, diagnostics);
        }
    }
}
