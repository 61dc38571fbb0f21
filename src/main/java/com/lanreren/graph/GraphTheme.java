/*
 * Maps each semantic role to a style; GraphApi rejects null styles.
 */
package com.lanreren.graph;

import org.jspecify.annotations.NullMarked;

@NullMarked
public interface GraphTheme {
    enum Role { GROUP, GROUP_TITLE, NODE, SELECTED_NODE, COVERAGE, REFERENCE, NEIGHBOURHOOD }
    GraphStyle style(Role role);
}
