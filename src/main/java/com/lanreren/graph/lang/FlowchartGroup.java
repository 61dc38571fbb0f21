package com.lanreren.graph.lang;

import org.jspecify.annotations.NullMarked;

/** A flowchart group (subgraph). */
@NullMarked
public record FlowchartGroup(String id, String title, int order, int lineIndex) {}
