/*
 * Checks a parsed flowchart model for cross-reference problems and returns diagnostics instead of
 * throwing. One pass over the nodes records every declared id and which groups have at least one
 * member. Groups with no members then get warnings. Last, each edge endpoint is checked first for
 * identifier shape and then for being a declared node.
 */
package com.lanreren.graph.parser;

import com.lanreren.graph.GraphDiagnostic;
import com.lanreren.graph.lang.Edge;
import com.lanreren.graph.lang.FlowchartGroup;
import com.lanreren.graph.lang.GraphModel;
import com.lanreren.graph.lang.Node;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.NullMarked;

@NullMarked
final class GraphValidator {
    List<GraphDiagnostic> validate(GraphModel model) {
        List<GraphDiagnostic> diagnostics = new ArrayList<>();
        Set<String> nodeIds = new HashSet<>();
        Set<String> populatedGroups = new HashSet<>();
        for (Node node : model.nodes()) {
            nodeIds.add(node.id());
            // Ungrouped nodes are allowed only when the diagram has no groups at all; once any
            // group exists, a node with a null groupId is an error.
            if (node.groupId() != null) populatedGroups.add(node.groupId());
            else if (!model.groups().isEmpty())
                diagnostics.add(new GraphDiagnostic(GraphDiagnostic.Code.MISSING_GROUP, GraphDiagnostic.Severity.ERROR,
                        node.lineIndex(), "Ungrouped node in a grouped diagram: " + node.id(), "Place every node inside a subgraph, or remove all subgraphs."));
        }
        if (model.nodes().isEmpty()) diagnostics.add(new GraphDiagnostic(GraphDiagnostic.Code.EMPTY_GRAPH,
                GraphDiagnostic.Severity.ERROR, 1, "Graph contains no nodes", "Declare at least one node."));
        for (FlowchartGroup group : model.groups()) if (!populatedGroups.contains(group.id()))
            diagnostics.add(new GraphDiagnostic(GraphDiagnostic.Code.EMPTY_GROUP, GraphDiagnostic.Severity.WARNING,
                    group.lineIndex(), "Subgraph contains no nodes: " + group.id(), "Add a node or remove the empty subgraph."));
        for (Edge edge : model.edges()) for (String endpoint : List.of(edge.source(), edge.destination())) {
            // Shape is checked before existence, so a malformed endpoint such as "1A" yields only
            // INVALID_IDENTIFIER and never a second UNKNOWN_NODE.
            if (!endpoint.matches("[A-Za-z_][A-Za-z0-9_]*")) diagnostics.add(new GraphDiagnostic(GraphDiagnostic.Code.INVALID_IDENTIFIER,
                    GraphDiagnostic.Severity.ERROR, edge.lineIndex(), "Invalid endpoint identifier: " + endpoint, "Use [A-Za-z_][A-Za-z0-9_]*."));
            else if (!nodeIds.contains(endpoint)) diagnostics.add(new GraphDiagnostic(GraphDiagnostic.Code.UNKNOWN_NODE,
                    GraphDiagnostic.Severity.ERROR, edge.lineIndex(), "Unknown node: " + endpoint, "Declare the node."));
        }
        return diagnostics;
    }
}
