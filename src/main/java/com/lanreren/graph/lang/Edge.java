/*
 * A typed, labelled connection from source to destination, with its source line.
 */
package com.lanreren.graph.lang;

import com.lanreren.graph.GraphStyle;

import org.jspecify.annotations.NullMarked;

@NullMarked
public record Edge(String source, String destination, GraphStyle.EdgeType type, String label, int lineIndex) {}
