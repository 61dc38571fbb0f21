package com.lanreren.graph.layout;

import com.lanreren.graph.GraphRenderOptions;
import com.lanreren.graph.lang.GraphModel;
import com.lanreren.graph.lang.PositionedGraph;

import org.jspecify.annotations.NullMarked;

/**
 * Determines every visual position of one graph kind.
 */
@NullMarked
public interface GraphLayout {
  /**
   * @param model    canonical graph model
   * @param options  render options
   *
   * @return complete positioned graph
   */
  PositionedGraph place(GraphModel model, GraphRenderOptions options);
}
