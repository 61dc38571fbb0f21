/*
 * Carries laid-out geometry from layout to SVG generation: canvas size, positioned group and node
 * boxes with text and role, and edge paths as point lists with optional label boxes.
 */
package com.lanreren.graph.lang;

import com.lanreren.graph.GraphTheme;

import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public record PositionedGraph(double width, double height, List<Box> groups, List<Box> nodes, List<Path> edges) {
    public PositionedGraph { groups = List.copyOf(groups); nodes = List.copyOf(nodes); edges = List.copyOf(edges); }

    public record Box(String id, TextBlock text, double x, double y, double width, double height, GraphTheme.Role role) {}

    public record Path(Edge edge, List<@NonNull Point> points, @Nullable Box label, GraphTheme.Role role) { public Path { points = List.copyOf(points); } }

    public record Point(double x, double y) {}

    /**
     * Each line list is copied as well as the outer list, so no run list stays mutable.
     */
    public record TextBlock(List<@NonNull List<LabelText.Run>> lines, double width, double height, double lineHeight, double ascent) {
        public TextBlock { lines = lines.stream().map(List::copyOf).toList(); }
    }
}
