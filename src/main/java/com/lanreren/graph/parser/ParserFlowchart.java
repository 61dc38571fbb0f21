/*
 * Parses a line-oriented flowchart subset into a GraphModel, collecting diagnostics rather than
 * throwing. Each non-blank line is checked for XML-legal characters, the first such line must be
 * the header, and later lines are tried in turn as end, direction TB, a declaration, or one of
 * three link forms. The open group and nested depth carry across lines, so node declarations
 * attach to the subgraph that encloses them. After the loop, header and unclosed-group checks and
 * GraphValidator run, and the model is returned only if no diagnostic is an error.
 */
package com.lanreren.graph.parser;

import com.lanreren.graph.GraphDiagnostic;
import com.lanreren.graph.GraphStyle;
import com.lanreren.graph.lang.Edge;
import com.lanreren.graph.lang.FlowchartGroup;
import com.lanreren.graph.lang.GraphLimits;
import com.lanreren.graph.lang.GraphModel;
import com.lanreren.graph.lang.GraphParseResult;
import com.lanreren.graph.lang.LabelText;
import com.lanreren.graph.lang.Node;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** Line-oriented parser for the supported Mermaid flowchart subset. */
@NullMarked
public final class ParserFlowchart {
    /**
     * Group 1 is the optional subgraph keyword, group 2 the id (no whitespace or brackets), and
     * group 3 the label. The greedy label runs to the last `"]`, so `A["x"]` gives null, A, x.
     */
    private static final Pattern DECLARATION = Pattern.compile("(?:(subgraph)\\s+)?([^\\s\\[\\]]+)\\[\"(.*)\"\\]");
    private static final Pattern LINK = Pattern.compile("([^\\s]+)\\s+-->\\s+([^\\s]+)");
    /**
     * `A -- yes --> B` gives A, "yes", B; the lazy label stops at the first ` -->`.
     */
    private static final Pattern LABELED_LINK = Pattern.compile("([^\\s]+)\\s+--\\s+(.+?)\\s+-->\\s+([^\\s]+)");
    /**
     * `A -.-> B` leaves group 2 null, while `A -. note .-> B` captures "note".
     */
    private static final Pattern DASH_LINK = Pattern.compile("([^\\s]+)\\s+-\\.(?:\\s+(.+?)\\s+\\.)?->\\s+([^\\s]+)");

    public GraphParseResult parse(String source) {
        List<GraphDiagnostic> diagnostics = new ArrayList<>();
        // Checked before splitting, so oversized input is never scanned line by line and the
        // result carries a null model.
        if (source.length() > GraphLimits.MAX_SOURCE_CHARS) {
            diagnostics.add(new GraphDiagnostic(GraphDiagnostic.Code.LIMIT_EXCEEDED,
                    GraphDiagnostic.Severity.ERROR, 1, "Source exceeds the character budget", "Shorten the Mermaid source."));
            return new GraphParseResult(null, diagnostics);
        }
        Map<String, FlowchartGroup> groups = new LinkedHashMap<>();
        Map<String, Node> nodes = new LinkedHashMap<>();
        List<Edge> edges = new ArrayList<>();
        @Nullable FlowchartGroup currentGroup = null;
        int nestedDepth = 0;
        boolean headerSeen = false;
        // A limit of -1 keeps trailing empty strings, so array positions stay aligned with source
        // lines and index + 1 is the 1-based line number for CRLF, LF or CR endings alike.
        String[] lines = source.split("\\r\\n|\\n|\\r", -1);
        for (int index = 0; index < lines.length; index++) {
            String line = lines[index].strip();
            if (line.isEmpty()) continue; // Skip blank lines.
            int lineIndex = index + 1;
            // The accepted ranges follow the XML 1.0 character set. A rejected line is skipped
            // entirely, so it cannot serve as the header.
            if (line.codePoints().anyMatch(c -> !(c == '\t' || c >= 0x20 && c <= 0xD7FF
                    || c >= 0xE000 && c <= 0xFFFD || c >= 0x10000 && c <= 0x10FFFF))) {
                diagnostics.add(new GraphDiagnostic(GraphDiagnostic.Code.INVALID_CHARACTER,
                        GraphDiagnostic.Severity.ERROR, lineIndex, "Line contains a character forbidden in XML 1.0", "Remove the invalid character."));
                continue;
            }
            // The first usable line is consumed as the header even when wrong, so a bad header
            // costs one error and parsing goes on.
            if (!headerSeen) {
                headerSeen = true;
                if (!line.equals("flowchart LR")) diagnostics.add(new GraphDiagnostic(GraphDiagnostic.Code.EXPECTED_FLOWCHART,
                        GraphDiagnostic.Severity.ERROR, lineIndex, "Expected flowchart LR", "Start the diagram with flowchart LR."));
                continue;
            }
            if (line.equals("end")) {
                // nestedDepth counts rejected nested subgraphs, and their end lines are consumed
                // first. For subgraph G, subgraph H, end, end: the first end drops depth to 0 and
                // the second closes G.
                if (nestedDepth > 0) nestedDepth--;
                else if (currentGroup == null) diagnostics.add(new GraphDiagnostic(GraphDiagnostic.Code.UNEXPECTED_END,
                        GraphDiagnostic.Severity.ERROR, lineIndex, "end has no matching subgraph", "Remove end or open a subgraph first."));
                else currentGroup = null;
                continue;
            }
            Matcher declaration; Matcher link; Matcher labeledLink; Matcher dashedLink;
            // Accepted only inside a group, and it adds nothing to the model.
            if (line.equals("direction TB")) {
                if (currentGroup == null) diagnostics.add(new GraphDiagnostic(GraphDiagnostic.Code.MISSING_GROUP,
                        GraphDiagnostic.Severity.ERROR, lineIndex, "direction TB requires a subgraph", "Place direction TB inside a subgraph."));
            } else if ((declaration = DECLARATION.matcher(line)).matches()) {
                String id = declaration.group(2);
                boolean groupDeclaration = declaration.group(1) != null;
                // An invalid id is reported, but the declaration is still stored; the final error
                // check keeps the model from being returned.
                if (!id.matches("[A-Za-z_][A-Za-z0-9_]*")) diagnostics.add(new GraphDiagnostic(GraphDiagnostic.Code.INVALID_IDENTIFIER,
                        GraphDiagnostic.Severity.ERROR, lineIndex, "Invalid identifier: " + id, "Use [A-Za-z_][A-Za-z0-9_]*."));
                // Decoded before the nesting check, so label errors on a rejected nested subgraph
                // line are still reported.
                String label = decodeLabel(declaration.group(3), true, lineIndex, diagnostics);
                if (groupDeclaration && currentGroup != null) {
                    nestedDepth++;
                    diagnostics.add(new GraphDiagnostic(GraphDiagnostic.Code.NESTED_GROUP,
                            GraphDiagnostic.Severity.ERROR, lineIndex, "Nested subgraphs are unsupported", "Close the current subgraph first."));
                    continue;
                }
                // Only declarations are skipped inside a rejected nested subgraph; link lines
                // there still reach the edge list.
                if (nestedDepth > 0) continue;
                // Groups and nodes share one id namespace, and the first declaration wins. If A
                // was declared in G1, then `A["x"]` inside G2 is MULTIPLE_GROUPS, while the same
                // line at top level is DUPLICATE_IDENTIFIER.
                if (groups.containsKey(id) || nodes.containsKey(id)) {
                    @Nullable Node previous = nodes.get(id);
                    diagnostics.add(new GraphDiagnostic(!groupDeclaration && previous != null && currentGroup != null
                            && !Objects.equals(previous.groupId(), currentGroup.id())
                            ? GraphDiagnostic.Code.MULTIPLE_GROUPS : GraphDiagnostic.Code.DUPLICATE_IDENTIFIER,
                            GraphDiagnostic.Severity.ERROR, lineIndex, "Identifier already declared: " + id,
                            "Declare each group and node once with a unique identifier."));
                } else if (groupDeclaration) {
                    // The size before insertion is the zero-based order, so the first group gets
                    // 0.
                    currentGroup = new FlowchartGroup(id, label, groups.size(), lineIndex);
                    groups.put(id, currentGroup);
                } else nodes.put(id, new Node(id, label, currentGroup == null ? null : currentGroup.id(), lineIndex));
            } else if ((link = LINK.matcher(line)).matches()) {
                // Endpoints are raw tokens, checked later by GraphValidator once all declarations
                // are known, so a link may name a node declared further down.
                edges.add(new Edge(Objects.requireNonNull(link.group(1)), Objects.requireNonNull(link.group(2)),
                        GraphStyle.EdgeType.STANDARD, "", lineIndex));
            } else if ((labeledLink = LABELED_LINK.matcher(line)).matches()) {
                edges.add(new Edge(Objects.requireNonNull(labeledLink.group(1)), Objects.requireNonNull(labeledLink.group(3)),
                        GraphStyle.EdgeType.STANDARD, decodeLabel(labeledLink.group(2), false, lineIndex, diagnostics), lineIndex));
            } else if ((dashedLink = DASH_LINK.matcher(line)).matches()) {
                edges.add(new Edge(Objects.requireNonNull(dashedLink.group(1)), Objects.requireNonNull(dashedLink.group(3)),
                        GraphStyle.EdgeType.DASH,
                        dashedLink.group(2) == null ? "" : decodeLabel(dashedLink.group(2), false, lineIndex, diagnostics), lineIndex));
            } else diagnostics.add(new GraphDiagnostic(line.matches("(?:flowchart|graph|direction|style|classDef|class|click|linkStyle|subgraph|end|%%|---).*")
                    ? GraphDiagnostic.Code.UNSUPPORTED_INSTRUCTION : GraphDiagnostic.Code.UNKNOWN_SYNTAX,
                    GraphDiagnostic.Severity.ERROR, lineIndex, "Unsupported or malformed instruction",
                    "Use a quoted node/group declaration, end, direction TB, A --> B or A -. Label .-> B."));
            // Checked after every line, and parsing stops at the first overflow, leaving the rest
            // of the source unread.
            if (groups.size() > GraphLimits.MAX_GROUPS || nodes.size() > GraphLimits.MAX_NODES || edges.size() > GraphLimits.MAX_EDGES) {
                diagnostics.add(new GraphDiagnostic(GraphDiagnostic.Code.LIMIT_EXCEEDED, GraphDiagnostic.Severity.ERROR,
                        lineIndex, "Graph exceeds the group, node or edge budget", "Reduce the number of groups, nodes or links."));
                break;
            }
        }
        // Reached when the source has only blank lines or lines with forbidden characters.
        if (!headerSeen) diagnostics.add(new GraphDiagnostic(GraphDiagnostic.Code.EXPECTED_FLOWCHART,
                GraphDiagnostic.Severity.ERROR, 1, "Missing flowchart LR header", "Start the diagram with flowchart LR."));
        if (currentGroup != null) diagnostics.add(new GraphDiagnostic(GraphDiagnostic.Code.UNCLOSED_GROUP,
                GraphDiagnostic.Severity.ERROR, currentGroup.lineIndex(), "Unclosed subgraph: " + currentGroup.id(), "Add end after its last declaration."));
        GraphModel model = new GraphModel(new ArrayList<>(groups.values()), new ArrayList<>(nodes.values()), edges);
        // Runs even after parse errors, so structural and reference problems are reported
        // together.
        diagnostics.addAll(new GraphValidator().validate(model));
        // Any ERROR nulls the model; warnings such as empty groups leave it in place.
        return new GraphParseResult(diagnostics.stream().anyMatch(d -> d.severity() == GraphDiagnostic.Severity.ERROR)
                ? null : model, diagnostics);
    }

    /**
     * Turns raw label text into display text and reports problems without failing. In quoted
     * labels, \\ and \" are unescaped and any other backslash or quote is flagged; link labels are
     * copied as they are. Null becomes empty. The decoded text is always returned, even when
     * errors were added.
     */
    private String decodeLabel(@Nullable String encoded, boolean quoted, int lineIndex, List<GraphDiagnostic> diagnostics) {
        if (encoded == null) encoded = "";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < encoded.length(); i++) {
            char character = encoded.charAt(i);
            // `a\"b` becomes `a"b`. In `a\nb`, the backslash is kept and flagged, and the n is
            // appended on the next pass.
            if (quoted && character == '\\' && i + 1 < encoded.length()
                    && (encoded.charAt(i + 1) == '\\' || encoded.charAt(i + 1) == '"')) text.append(encoded.charAt(++i));
            else {
                text.append(character);
                // Each offending character adds its own diagnostic, so two stray quotes give two
                // errors.
                if (quoted && (character == '\\' || character == '"')) diagnostics.add(new GraphDiagnostic(
                        GraphDiagnostic.Code.INVALID_LABEL, GraphDiagnostic.Severity.ERROR, lineIndex,
                        "Unsupported escape or unescaped quote in label", "Escape quotes as \\\" and backslashes as \\\\."));
            }
        }
        try {
            // The parsed value is discarded; the call serves only to surface markup errors through
            // its exception.
            LabelText.parse(text.toString());
        } catch (IllegalArgumentException e) {
            diagnostics.add(new GraphDiagnostic(GraphDiagnostic.Code.INVALID_LABEL,
                    GraphDiagnostic.Severity.ERROR, lineIndex, "Invalid label: " + e.getMessage(),
                    "Use text, <br> and balanced spans with an RGB color style."));
        }
        // Length is measured on the unescaped text in UTF-16 units.
        if (text.length() > GraphLimits.MAX_LABEL_CHARS) diagnostics.add(new GraphDiagnostic(GraphDiagnostic.Code.LIMIT_EXCEEDED,
                GraphDiagnostic.Severity.ERROR, lineIndex, "Label exceeds the character budget", "Shorten the label."));
        return text.toString();
    }
}
