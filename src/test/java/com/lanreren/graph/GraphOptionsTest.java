package com.lanreren.graph;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** The validation rules of styles, layouts and the reference caption. */
class GraphOptionsTest {
    private static GraphStyle style(String colour, String font, int size, double border) {
        return new GraphStyle(colour, "#000000", "#000000", GraphStyle.Shape.RECTANGLE, font, size, false, border, false);
    }

    private static GraphRenderOptions.Layout layout(double groupWidth, double padding, double minNodeHeight, double gap) {
        return new GraphRenderOptions.Layout(groupWidth, gap, 24, 24, padding, minNodeHeight);
    }

    private static GraphRenderOptions options(String reference) {
        return new GraphRenderOptions(role -> style("#000000", "Dialog", 12, 1), GraphRenderOptions.DEFAULT_LAYOUT, Map.of(),
                null, reference, GraphRenderOptions.EdgeRouting.ORTHOGONAL);
    }

    private static void assertAllRejected(List<Executable> invalid) {
        for (Executable executable : invalid) assertThrows(IllegalArgumentException.class, executable);
    }

    @Test
    void stylesNeedRgbColoursAPlainFontAndBoundedSizes() throws Throwable {
        style("#a0B1c2", "Open Sans-2", 6, 10);
        style("#a0B1c2", "Dialog", 72, 0.5);
        assertAllRejected(List.of(() -> style("red", "Dialog", 12, 1), () -> style("#fff", "Dialog", 12, 1),
                () -> style("#ffffff", "Dialog; x", 12, 1), () -> style("#ffffff", "1Dialog", 12, 1),
                () -> style("#ffffff", "Dialog", 5, 1), () -> style("#ffffff", "Dialog", 73, 1),
                () -> style("#ffffff", "Dialog", 12, 0), () -> style("#ffffff", "Dialog", 12, 10.5),
                () -> style("#ffffff", "Dialog", 12, Double.NaN)));
    }

    @Test
    void layoutsStayFiniteBoundedAndRoomyEnoughForText() {
        layout(120, 20, 24, 0);
        layout(50_000, 10, 24, 50_000);
        assertAllRejected(List.of(() -> layout(260, 20, 44, -1), () -> layout(260, 20, 44, Double.NaN),
                () -> layout(260, 20, 44, 50_001), () -> layout(260, 9, 44, 10), () -> layout(119, 20, 44, 10),
                () -> layout(260, 20, 23, 10)));
    }

    @Test
    void referenceCaptionMustBeValidNonBlankText() {
        options("see\talso \uD83D\uDE00");
        options("x".repeat(2_000));
        assertAllRejected(List.of(() -> options(" "), () -> options("a\u0001"), () -> options("x".repeat(2_001)),
                () -> options("a\uD800")));
    }
}
