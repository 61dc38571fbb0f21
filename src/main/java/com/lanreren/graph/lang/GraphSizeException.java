package com.lanreren.graph.lang;

import org.jspecify.annotations.NullMarked;

/** Internal rendering-size limit with a user-presentable message. */
@NullMarked
public final class GraphSizeException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public GraphSizeException(String message) { super(message); }
}
