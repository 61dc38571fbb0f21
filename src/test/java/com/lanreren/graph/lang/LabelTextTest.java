/*
 * Tests LabelText.parse, which turns label markup into runs of text, each with an optional colour.
 * Breaks become "\n" runs in the enclosing span's colour. A nested span overrides the outer colour
 * only until it closes.
 */
package com.lanreren.graph.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

class LabelTextTest {
    @Test
    void breaksAndNestedSpansBecomeRuns() {
        assertEquals(List.of(new LabelText.Run("a", null), new LabelText.Run("\n", null), new LabelText.Run("b ", "#111111"),
                new LabelText.Run("c", "#22AA22"), new LabelText.Run("\n", "#111111"), new LabelText.Run(" d", "#111111"), new LabelText.Run("e", null)),
                LabelText.parse("a<br/><span style=\"color:#111111\">b <span style='color: #22AA22;'>c</span><br > d</span>e"));
    }

    @Test
    void badMarkupIsRejected() {
        // Each label must throw: stray brackets, an unclosed break, tags other than span and br,
        // an unmatched close, a short colour, an unclosed span, and text that is empty or only a
        // break.
        for (String label : List.of("a > b", "a <br", "<b>a</b>", "a</span>", "<span style='color:#fff'>a</span>",
                "<span style='color:#ffffff'>a", " <br> ", ""))
            assertThrows(IllegalArgumentException.class, () -> LabelText.parse(label), label);
    }
}
