/*
 * Turns a graph model into a positioned graph by building an ELK graph, running the layered
 * algorithm left to right and reading coordinates back. place measures text through
 * GraphTextMetrics and sizes one ELK node per model node. When groups exist it pins each group to
 * an even partition, adds placeholder nodes for empty groups, and routes any edge inside one
 * column through a turn node in the following odd partition. After layout it derives group boxes
 * from their members, shifts everything down by the tallest group title, joins split edge routes
 * and moves endpoints on ellipse nodes onto the ellipse outline.
 */
package com.lanreren.graph.layout;

import com.lanreren.graph.GraphRenderOptions;
import com.lanreren.graph.GraphStyle;
import com.lanreren.graph.GraphTheme;
import com.lanreren.graph.lang.Edge;
import com.lanreren.graph.lang.FlowchartGroup;
import com.lanreren.graph.lang.GraphLimits;
import com.lanreren.graph.lang.GraphModel;
import com.lanreren.graph.lang.GraphSizeException;
import com.lanreren.graph.lang.Node;
import com.lanreren.graph.lang.PositionedGraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.elk.alg.layered.LayeredLayoutProvider;
import org.eclipse.elk.alg.layered.options.CycleBreakingStrategy;
import org.eclipse.elk.alg.layered.options.LayeredOptions;
import org.eclipse.elk.alg.layered.options.LayeringStrategy;
import org.eclipse.elk.alg.layered.options.NodePlacementStrategy;
import org.eclipse.elk.core.data.LayoutMetaDataService;
import org.eclipse.elk.core.math.ElkPadding;
import org.eclipse.elk.core.math.KVector;
import org.eclipse.elk.core.options.CoreOptions;
import org.eclipse.elk.core.options.Direction;
import org.eclipse.elk.core.options.EdgeLabelPlacement;
import org.eclipse.elk.core.options.EdgeRouting;
import org.eclipse.elk.core.options.PortConstraints;
import org.eclipse.elk.core.options.PortSide;
import org.eclipse.elk.core.options.SizeConstraint;
import org.eclipse.elk.core.util.BasicProgressMonitor;
import org.eclipse.elk.graph.ElkBendPoint;
import org.eclipse.elk.graph.ElkEdge;
import org.eclipse.elk.graph.ElkEdgeSection;
import org.eclipse.elk.graph.ElkLabel;
import org.eclipse.elk.graph.ElkNode;
import org.eclipse.elk.graph.ElkPort;
import org.eclipse.elk.graph.util.ElkGraphUtil;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Lays out a graph model with the ELK layered algorithm, running left to right; groups become ordered columns.
 */
@NullMarked
public final class ElkGraphLayout implements GraphLayout {
  static {
    // Registers ELK's reflection support once at class load, before any place call sets properties
    // or runs a layout.
    LayoutMetaDataService.initElkReflect();
  }

  @Override
  public PositionedGraph place(GraphModel model, GraphRenderOptions options) {
    // Every role's style is resolved up front and required to be non-null, so later lookups by
    // role cannot miss; fitEndpoint reads the same map.
    @NonNull Map<GraphTheme.Role, GraphStyle> styles = new EnumMap<>(GraphTheme.Role.class);
    for (GraphTheme.Role role : GraphTheme.Role.values()) {
      styles.put(role, Objects.requireNonNull(options.theme().style(role)));
    }

    GraphRenderOptions.Layout geometry = options.layout();
    // Widest border of any role; the orElse fallback would apply only if the role enum were empty.
    // Example: border widths 1, 2 and 3 give stroke 3, so margin is at least 9.5 and edgeSpacing
    // is max(12, 11) = 12.
    double stroke = styles.values().stream()
        .mapToDouble(GraphStyle::borderWidth).max()
        .orElse(1);
    double margin = Math.max(geometry.margin(), stroke / 2 + 8);
    double edgeSpacing = Math.max(12, stroke + 8);
    boolean grouped = !model.groups().isEmpty();

    ElkNode root = ElkGraphUtil.createGraph();
    root.setProperty(CoreOptions.DIRECTION, Direction.RIGHT);
    root.setProperty(CoreOptions.EDGE_ROUTING,
        options.edgeRouting() == GraphRenderOptions.EdgeRouting.POLYLINE
            ? EdgeRouting.POLYLINE
            : EdgeRouting.ORTHOGONAL);
    // The canvas inset adds node padding to the margin, so with margin 9.5 and padding 10 ELK
    // leaves 19.5 on each side.
    root.setProperty(CoreOptions.PADDING, new ElkPadding(margin + geometry.padding()));
    // A fixed seed keeps repeated layouts of the same model identical.
    root.setProperty(CoreOptions.RANDOM_SEED, 1);
    // Disconnected parts stay in one layered run, so the column order from partitions and preset x
    // locations applies across all of them.
    root.setProperty(CoreOptions.SEPARATE_CONNECTED_COMPONENTS, false);
    root.setProperty(CoreOptions.PARTITIONING_ACTIVATE, grouped);
    root.setProperty(CoreOptions.SPACING_EDGE_EDGE, edgeSpacing);
    root.setProperty(CoreOptions.SPACING_EDGE_NODE, Math.max(20, geometry.padding() + stroke / 2));
    root.setProperty(CoreOptions.SPACING_NODE_NODE, Math.max(geometry.nodeGap(), edgeSpacing));
    root.setProperty(CoreOptions.SPACING_PORT_PORT, edgeSpacing);
    root.setProperty(CoreOptions.SPACING_LABEL_NODE, 12d);
    root.setProperty(CoreOptions.SPACING_EDGE_LABEL, 8d);
    root.setProperty(LayeredOptions.SPACING_EDGE_EDGE_BETWEEN_LAYERS, edgeSpacing);
    // Layer gap is columnGap plus padding on both sides, but never less than two edge spacings;
    // e.g. columnGap 40, padding 10 and edgeSpacing 12 give 60.
    root.setProperty(LayeredOptions.SPACING_NODE_NODE_BETWEEN_LAYERS,
        Math.max(geometry.columnGap() + 2 * geometry.padding(), 2 * edgeSpacing));
    if (grouped) {
      // Interactive strategies keep the preset column and row order given by the node locations and positions.
      // Partition assignment constrains columns; exported group boxes and edge routes make the columns visible.
      root.setProperty(LayeredOptions.LAYERING_STRATEGY, LayeringStrategy.INTERACTIVE);
      root.setProperty(LayeredOptions.CYCLE_BREAKING_STRATEGY, CycleBreakingStrategy.INTERACTIVE);
      root.setProperty(LayeredOptions.CROSSING_MINIMIZATION_SEMI_INTERACTIVE, true);
      root.setProperty(LayeredOptions.NODE_PLACEMENT_STRATEGY, NodePlacementStrategy.INTERACTIVE);
    }
    // Edges are not merged, so every edge is routed on its own and exportPoints can read each
    // one's single section.
    root.setProperty(LayeredOptions.MERGE_EDGES, false);

    Map<String, Integer> columns = new HashMap<>();
    Map<String, PositionedGraph.TextBlock> titles = new HashMap<>();
    List<List<ElkNode>> columnMembers = new ArrayList<>();
    double headerHeight = 0;
    // Group index becomes the column index. Titles wrap to the group width minus padding on both
    // sides, and headerHeight is the tallest title plus half a padding, the band later added above
    // all content.
    for (int i = 0; i < model.groups().size(); i++) {
      FlowchartGroup group = model.groups().get(i);
      columns.put(group.id(), i);
      columnMembers.add(new ArrayList<>());
      PositionedGraph.TextBlock title = GraphTextMetrics.measure(group.title(), Objects.requireNonNull(styles.get(GraphTheme.Role.GROUP_TITLE)), geometry.groupWidth() - 2 * geometry.padding());
      titles.put(group.id(), title);
      headerHeight = Math.max(headerHeight, title.height() + geometry.padding() / 2);
    }

    // Insertion order follows the model, so exported nodes keep model order.
    Map<String, ElkNode> vertices = new LinkedHashMap<>();
    // Captions keep each node's measured text and role; the zero geometry is replaced after
    // layout.
    Map<String, PositionedGraph.Box> captions = new HashMap<>();
    for (Node node : model.nodes()) {
      // A grouped node whose groupId names no group fails here with a NullPointerException.
      int column = grouped ? Objects.requireNonNull(columns.get(node.groupId())) : 0;
      GraphTheme.Role role = node.id().equals(options.selectedNodeId())
          ? GraphTheme.Role.SELECTED_NODE
          : GraphTheme.Role.NODE;
      GraphStyle style = Objects.requireNonNull(styles.get(role));
      // An ellipse gets a factor of sqrt(2): text wraps to a width divided by it and the box is
      // scaled by it, so the text rectangle fits inside the ellipse. Example: groupWidth 200 and
      // padding 10 give a wrap width of 180 / 1.414 - 20 ≈ 107.3.
      double scale = style.shape() == GraphStyle.Shape.ELLIPSE ? Math.sqrt(2) : 1;
      PositionedGraph.TextBlock text = GraphTextMetrics.measure(node.label(), style, (geometry.groupWidth() - 2 * geometry.padding()) / scale - 2 * geometry.padding());
      ElkNode vertex = ElkGraphUtil.createNode(root);
      vertex.setIdentifier(node.id());
      double titleWidth = grouped ? Objects.requireNonNull(titles.get(node.groupId())).width() : 0;
      // Width is at least 80 and at least the group title width, so a node is never narrower than
      // its column title; height is at least minNodeHeight.
      vertex.setDimensions(
          Math.max(Math.max(80, titleWidth), (text.width() + 2 * geometry.padding()) * scale),
          Math.max(geometry.minNodeHeight(), (text.height() + geometry.padding()) * scale));
      // Fixing the current size as the minimum lets ELK enlarge a node to fit its ports but never
      // shrink it below the measured text.
      vertex.setProperty(CoreOptions.NODE_SIZE_MINIMUM, new KVector(vertex.getWidth(), vertex.getHeight()));
      vertex.setProperty(CoreOptions.NODE_SIZE_CONSTRAINTS, EnumSet.of(SizeConstraint.PORTS, SizeConstraint.MINIMUM_SIZE));
      if (grouped) {
        // Groups take even partitions, leaving odd partition 2c+1 for turn nodes between columns c
        // and c+1. The x location c × 1e6 gives the interactive layering the same order, and the y
        // position index × 1e6 keeps model order within a column.
        vertex.setProperty(CoreOptions.PARTITIONING_PARTITION, 2 * column);
        vertex.setLocation(column * 1e6, 0);
        vertex.setProperty(LayeredOptions.POSITION, new KVector(vertex.getX(), columnMembers.get(column).size() * 1e6));
        columnMembers.get(column).add(vertex);
      }
      vertices.put(node.id(), vertex);
      captions.put(node.id(), new PositionedGraph.Box(node.id(), text, 0, 0, 0, 0, role));
    }
    // An empty group still needs a node so its column exists and its box below has members to
    // measure; placeholders are not in vertices, so they are never exported as nodes.
    for (int i = 0; i < columnMembers.size(); i++) {
      if (columnMembers.get(i).isEmpty()) {
        ElkNode placeholder = ElkGraphUtil.createNode(root);
        placeholder.setDimensions(
            Math.max(80, Objects.requireNonNull(titles.get(model.groups().get(i).id())).width()),
            geometry.minNodeHeight());
        placeholder.setLocation(i * 1e6, 0);
        placeholder.setProperty(CoreOptions.PARTITIONING_PARTITION, 2 * i);
        columnMembers.get(i).add(placeholder);
      }
    }

    List<Route> routes = new ArrayList<>();
    for (Edge edge : model.edges()) {
      // STANDARD edges use the coverage style; other edges use the reference style when their
      // label equals the reference label, otherwise the neighbourhood style.
      GraphTheme.Role role = edge.type() == GraphStyle.EdgeType.STANDARD
          ? GraphTheme.Role.COVERAGE
          : edge.label().equals(options.referenceLabel())
          ? GraphTheme.Role.REFERENCE
          : GraphTheme.Role.NEIGHBOURHOOD;
      GraphStyle style = Objects.requireNonNull(styles.get(role));
      ElkNode source = Objects.requireNonNull(vertices.get(edge.source()));
      ElkNode destination = Objects.requireNonNull(vertices.get(edge.destination()));
      // Each edge gets a fresh port at both ends, so edges sharing a node attach at separate
      // points spaced by SPACING_PORT_PORT.
      ElkPort sourcePort = ElkGraphUtil.createPort(source);
      ElkPort destinationPort = ElkGraphUtil.createPort(destination);
      @Nullable ElkEdge returning = null;
      ElkEdge outward;
      // Both ends in the same column, self-loops included: the edge is split into two legs that
      // leave rightward and meet at a one-wide turn node in the odd partition after that column,
      // placed halfway (500000) between this column's x and the next one's.
      if (grouped && source.getProperty(CoreOptions.PARTITIONING_PARTITION).equals(destination.getProperty(CoreOptions.PARTITIONING_PARTITION))) {
        int column = source.getProperty(CoreOptions.PARTITIONING_PARTITION) / 2;
        ElkNode turn = ElkGraphUtil.createNode(root);
        turn.setDimensions(1, edgeSpacing);
        turn.setLocation(column * 1e6 + 500000, 0);
        turn.setProperty(CoreOptions.PARTITIONING_PARTITION, 2 * column + 1);
        // The single port is fixed on the west side at mid-height, so both legs enter the turn
        // node from the left and meet at the same point.
        turn.setProperty(CoreOptions.PORT_CONSTRAINTS, PortConstraints.FIXED_POS);
        ElkPort junction = ElkGraphUtil.createPort(turn);
        junction.setProperty(CoreOptions.PORT_SIDE, PortSide.WEST);
        junction.setLocation(0, edgeSpacing / 2);
        outward = ElkGraphUtil.createSimpleEdge(sourcePort, junction);
        // The returning leg runs from the destination to the junction; the export loop reverses it
        // so the path still ends at the destination.
        returning = ElkGraphUtil.createSimpleEdge(destinationPort, junction);
        returning.setProperty(CoreOptions.EDGE_THICKNESS, style.borderWidth());
        // Counting the turn node as a column member widens the group box to enclose the loop.
        columnMembers.get(column).add(turn);
      } else {
        outward = ElkGraphUtil.createSimpleEdge(sourcePort, destinationPort);
      }
      outward.setProperty(CoreOptions.EDGE_THICKNESS, style.borderWidth());
      PositionedGraph.@Nullable TextBlock label = null;
      if (!edge.label().isEmpty()) {
        label = GraphTextMetrics.measure(edge.label(), style, geometry.groupWidth() - 2 * geometry.padding());
        ElkLabel caption = ElkGraphUtil.createLabel(edge.label(), outward);
        caption.setDimensions(label.width(), label.height());
        // Grouped layouts place the label at the tail, near the source on the outward leg, which
        // for a split edge is the only leg carrying it.
        caption.setProperty(CoreOptions.EDGE_LABELS_PLACEMENT, grouped
            ? EdgeLabelPlacement.TAIL
            : EdgeLabelPlacement.CENTER);
      }
      // Routes are appended in model edge order; the export loop pairs routes.get(i) with
      // model.edges().get(i).
      routes.add(new Route(outward, returning, label, role));
    }

    new LayeredLayoutProvider().layout(root, new BasicProgressMonitor());
    // Rejects NaN or infinite sizes and any layout whose width, or height plus the title band,
    // exceeds GraphLimits.MAX_SVG_DIMENSION.
    if (!Double.isFinite(root.getWidth()) || !Double.isFinite(root.getHeight())
        || root.getWidth() > GraphLimits.MAX_SVG_DIMENSION
        || root.getHeight() + headerHeight > GraphLimits.MAX_SVG_DIMENSION) {
      throw new GraphSizeException("ELK layout exceeds maxSvgDimension");
    }

    List<PositionedGraph.Box> groups = new ArrayList<>();
    for (int i = 0; i < model.groups().size(); i++) {
      List<ElkNode> members = columnMembers.get(i);
      // The box spans its members plus padding on each side; orElseThrow cannot fire because every
      // column holds at least a placeholder. The top is the margin and the bottom includes the
      // header band, e.g. members reaching y 300 with header 24 and padding 10 give bottom 334.
      double left = members.stream().mapToDouble(ElkNode::getX).min().orElseThrow() - geometry.padding();
      double right = members.stream().mapToDouble(node -> node.getX() + node.getWidth()).max().orElseThrow() + geometry.padding();
      double bottom = members.stream().mapToDouble(node -> node.getY() + node.getHeight()).max().orElseThrow() + headerHeight + geometry.padding();
      // Columns must come out left to right without overlap; a group starting before the previous
      // group's right edge is reported as an ELK failure.
      if (!groups.isEmpty() && left < groups.getLast().x() + groups.getLast().width()) {
        throw new IllegalStateException("ELK violated the ordered column constraint");
      }
      FlowchartGroup group = model.groups().get(i);
      groups.add(new PositionedGraph.Box(group.id(), Objects.requireNonNull(titles.get(group.id())),
          left, margin, right - left, bottom - margin, GraphTheme.Role.GROUP));
    }
    Map<String, PositionedGraph.Box> nodes = new LinkedHashMap<>();
    for (Map.Entry<String, ElkNode> entry : vertices.entrySet()) {
      ElkNode vertex = entry.getValue();
      @NonNull String key = Objects.requireNonNull(entry.getKey());
      PositionedGraph.Box caption = Objects.requireNonNull(captions.get(key));
      // Node y moves down by headerHeight to clear the group titles; x and size come straight from
      // ELK.
      nodes.put(key, new PositionedGraph.Box(key, caption.text(),
          vertex.getX(), vertex.getY() + headerHeight, vertex.getWidth(), vertex.getHeight(), caption.role()));
    }
    List<PositionedGraph.Path> paths = new ArrayList<>();
    for (int i = 0; i < model.edges().size(); i++) {
      Edge edge = model.edges().get(i);
      Route route = routes.get(i);
      List<PositionedGraph.@NonNull Point> points = exportPoints(route.outward(), headerHeight);
      @Nullable ElkEdge returning = route.returning();
      // For a split edge the returning leg is reversed and appended, so points run source,
      // junction, destination.
      if (returning != null) {
        List<PositionedGraph.@NonNull Point> returnPoints = exportPoints(returning, headerHeight);
        Collections.reverse(returnPoints);
        points.addAll(returnPoints);
        List<PositionedGraph.Point> joined = new ArrayList<>();
        // Merges the legs: a middle point is dropped when it and its neighbours share one x or one
        // y, and exact repeats such as the doubled junction are skipped. Example:
        // (10,5),(40,5),(40,5),(60,5) reduces to (10,5),(60,5).
        for (PositionedGraph.Point point : points) {
          while (joined.size() >= 2) {
            PositionedGraph.Point previous = joined.get(joined.size() - 2);
            PositionedGraph.Point corner = joined.getLast();
            if ((previous.x() != corner.x() || corner.x() != point.x())
                && (previous.y() != corner.y() || corner.y() != point.y())) {
              break;
            }
            joined.removeLast();
          }
          if (joined.isEmpty() || !joined.getLast().equals(point)) {
            joined.add(point);
          }
        }
        points = joined;
      }
      // Endpoints are fitted after merging, so the neighbour examined is the real last bend.
      fitEndpoint(points, 0, Objects.requireNonNull(nodes.get(edge.source())), styles);
      fitEndpoint(points, points.size() - 1, Objects.requireNonNull(nodes.get(edge.destination())), styles);
      PositionedGraph.@Nullable Box label = null;
      PositionedGraph.@Nullable TextBlock text = route.label();
      if (text != null) {
        // The label position comes from the outward leg's first label, the one created for this
        // edge; its y also moves by headerHeight.
        ElkLabel caption = route.outward().getLabels().getFirst();
        label = new PositionedGraph.Box("edge:" + i, text,
            caption.getX(), caption.getY() + headerHeight, caption.getWidth(), caption.getHeight(), route.role());
      }
      paths.add(new PositionedGraph.Path(edge, points, label, route.role()));
    }
    // Total height includes the title band; the root width already contains ELK's padding.
    return new PositionedGraph(root.getWidth(), root.getHeight() + headerHeight,
        groups, new ArrayList<>(nodes.values()), paths);
  }

  /**
   * Copies the single section's start, bend points and end in order, shifting each y by offsetY;
   * any other section count is rejected.
   */
  private List<PositionedGraph.@NonNull Point> exportPoints(ElkEdge edge, double offsetY) {
    if (edge.getSections().size() != 1) {
      throw new IllegalStateException("Expected one complete ELK edge section");
    }
    ElkEdgeSection section = edge.getSections().getFirst();
    List<PositionedGraph.@NonNull Point> points = new ArrayList<>();
    points.add(new PositionedGraph.Point(section.getStartX(), section.getStartY() + offsetY));
    for (ElkBendPoint bend : section.getBendPoints()) {
      points.add(new PositionedGraph.Point(bend.getX(), bend.getY() + offsetY));
    }
    points.add(new PositionedGraph.Point(section.getEndX(), section.getEndY() + offsetY));
    return points;
  }

  /**
   * ELK knows rectangular ports but not ellipse boundaries. Its final perpendicular approach is retained and its
   * endpoint is moved to the ellipse intersection, avoiding a duplicate or diagonal terminal segment.
   */
  private void fitEndpoint(List<PositionedGraph.Point> points, int index, PositionedGraph.Box node,
      Map<GraphTheme.Role, GraphStyle> styles) {
    // Only nodes whose role style is an ellipse are adjusted; others keep ELK's rectangle
    // endpoint.
    if (Objects.requireNonNull(styles.get(node.role())).shape() != GraphStyle.Shape.ELLIPSE) {
      return;
    }
    PositionedGraph.Point tip = points.get(index);
    PositionedGraph.Point neighbour = points.get(index == 0 ? 1 : index - 1);
    double centreX = node.x() + node.width() / 2;
    double centreY = node.y() + node.height() / 2;
    // A horizontal final segment keeps its y and takes the ellipse x on the tip's side: x = cx ±
    // w/2·sqrt(1 − ((y−cy)/(h/2))²). Example: box 100×60 at the origin, tip (100,45): (15/30)² =
    // 0.25, so x = 50 + 50·0.866 ≈ 93.3. Otherwise the segment is treated as vertical and y is
    // solved the same way; max(0, …) puts a tip outside the span on the centre line.
    if (Math.abs(tip.y() - neighbour.y()) < 0.001) {
      points.set(index, new PositionedGraph.Point(centreX + Math.copySign(
          node.width() / 2 * Math.sqrt(Math.max(0, 1 - Math.pow((tip.y() - centreY) / (node.height() / 2), 2))),
          tip.x() - centreX), tip.y()));
    } else {
      points.set(index, new PositionedGraph.Point(tip.x(), centreY + Math.copySign(
          node.height() / 2 * Math.sqrt(Math.max(0, 1 - Math.pow((tip.x() - centreX) / (node.width() / 2), 2))),
          tip.y() - centreY)));
    }
  }

  /**
   * Holds what the export loop needs per edge: the outward leg, the returning leg only for split
   * edges, the measured label text or null, and the style role.
   */
  private record Route(
      ElkEdge outward,
      @Nullable ElkEdge returning,
      PositionedGraph.@Nullable TextBlock label,
      GraphTheme.Role role
  ) {
  }
}
