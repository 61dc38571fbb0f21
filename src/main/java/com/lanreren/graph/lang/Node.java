package com.lanreren.graph.lang;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** A flowchart node with optional containing group. */
@NullMarked
public record Node(String id, String label, @Nullable String groupId, int lineIndex) {}
