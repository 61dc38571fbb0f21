package com.lanreren.graph.lang;

import java.util.List;

import org.jspecify.annotations.NullMarked;

/** One complete `ParserFlowchart` flowchart graph in source order. */
@NullMarked
public record GraphModel(List<FlowchartGroup> groups, List<Node> nodes, List<Edge> edges) {
    public GraphModel { groups = List.copyOf(groups); nodes = List.copyOf(nodes); edges = List.copyOf(edges); }
}
