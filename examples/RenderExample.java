/*
 * Reads the flowchart source file named by the first argument and turns the remaining flags into
 * render options. It builds a fixed theme and passes both to GraphApi.render. Every diagnostic is
 * printed to standard error. The SVG goes to standard output only when one was produced. Exit
 * status 2 marks a bad command line and status 1 a render that gave no SVG.
 */
import com.lanreren.graph.GraphApi;
import com.lanreren.graph.GraphDiagnostic;
import com.lanreren.graph.GraphRenderOptions;
import com.lanreren.graph.GraphResultSvg;
import com.lanreren.graph.GraphStyle;
import com.lanreren.graph.GraphTheme;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Renders a flowchart file to SVG on standard output, the caller's part only: it supplies the theme and options.
 *
 * <p>Usage: {@code RenderExample FILE [--selected ID] [--reference LABEL] [--link ID=URL]... [--polyline]}</p>
 */
public final class RenderExample {
    public static void main(String[] args) throws Exception {
        // With no file path there is nothing to read, so this exits with the usage status 2, kept
        // apart from the render-failure status 1 used below.
        if (args.length == 0) {
            System.err.println("Usage: RenderExample FILE [--selected ID] [--reference LABEL] [--link ID=URL]... [--polyline]");
            System.exit(2);
        }
        String selected = null;
        String reference = null;
        Map<String, String> links = new HashMap<>();
        GraphRenderOptions.EdgeRouting routing = GraphRenderOptions.EdgeRouting.ORTHOGONAL;
        // Starts at 1 because args[0] is the file path; each flag that takes a value advances i
        // with ++i, so its value is consumed and the loop skips it.
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--selected" -> selected = args[++i];
                case "--reference" -> reference = args[++i];
                case "--link" -> {
                    // Splits on the first '=' only, so "A=docs/a.html?x=1" gives key "A" and URL
                    // "docs/a.html?x=1"; with no '=' the whole argument is the key and the URL is
                    // empty, and a repeated id keeps the last URL.
                    String[] link = args[++i].split("=", 2);
                    links.put(link[0], link.length > 1 ? link[1] : "");
                }
                case "--polyline" -> routing = GraphRenderOptions.EdgeRouting.POLYLINE;
                default -> {
                    System.err.println("Unknown argument: " + args[i]);
                    System.exit(2);
                }
            }
        }
        // The switch expression has no default, so it compiles only while it names every role
        // constant; adding a role without a style here is a compile error.
        GraphTheme theme = role -> switch (role) {
            case GROUP -> new GraphStyle("#f4f6f8", "#8a97a6", "#1f2933", GraphStyle.Shape.RECTANGLE, "SansSerif", 12, false, 1, true);
            case GROUP_TITLE -> new GraphStyle("#dde3ea", "#8a97a6", "#1f2933", GraphStyle.Shape.RECTANGLE, "SansSerif", 13, true, 1, false);
            case NODE -> new GraphStyle("#ffffff", "#3b6ea5", "#1f2933", GraphStyle.Shape.ROUNDED, "SansSerif", 12, false, 1.5, false);
            case SELECTED_NODE -> new GraphStyle("#fff4d6", "#c77d00", "#1f2933", GraphStyle.Shape.ELLIPSE, "SansSerif", 12, true, 2, false);
            case COVERAGE -> new GraphStyle("#ffffff", "#3b6ea5", "#1f2933", GraphStyle.Shape.RECTANGLE, "SansSerif", 11, false, 1.5, false);
            case REFERENCE -> new GraphStyle("#ffffff", "#2e7d32", "#2e7d32", GraphStyle.Shape.RECTANGLE, "SansSerif", 11, false, 1.5, true);
            case NEIGHBOURHOOD -> new GraphStyle("#ffffff", "#7b8794", "#52606d", GraphStyle.Shape.RECTANGLE, "SansSerif", 11, false, 1, true);
        };
        var options = new GraphRenderOptions(theme, GraphRenderOptions.DEFAULT_LAYOUT, links, selected, reference, routing);
        GraphResultSvg result = new GraphApi().render(Files.readString(Path.of(args[0])), options);
        // Diagnostics are printed before the SVG check because warnings can come with a successful
        // render as well as errors with a failed one.
        for (GraphDiagnostic diagnostic : result.diagnostics()) {
            System.err.println(diagnostic.severity() + " " + diagnostic.code() + " line " + diagnostic.lineIndex() + ": "
                    + diagnostic.message() + " (" + diagnostic.suggestion() + ")");
        }
        // A null SVG means the render failed, so nothing is written to standard output and the
        // status is 1.
        if (result.svg() == null) System.exit(1);
        System.out.print(result.svg());
    }
}
