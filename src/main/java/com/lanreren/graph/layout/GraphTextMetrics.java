/*
 * Wraps label text to a width with AWT line breaking in the style's font and returns the lines,
 * each split back into the coloured runs that LabelText.parse produced, together with the width
 * and height that layout uses.
 */
package com.lanreren.graph.layout;

import com.lanreren.graph.GraphStyle;
import com.lanreren.graph.lang.GraphSizeException;
import com.lanreren.graph.lang.LabelText;
import com.lanreren.graph.lang.PositionedGraph;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.text.AttributedString;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;

/**
 * Measures wrapped label text with the font of the given style.
 */
@NullMarked
final class GraphTextMetrics {
  static PositionedGraph.TextBlock measure(String text, GraphStyle style, double width) {
    Font font = new Font(style.fontFamily(), style.bold() ? Font.BOLD : Font.PLAIN, style.fontSize());
    FontRenderContext context = new FontRenderContext(null, true, true);
    LineMetrics metrics = font.getLineMetrics("Ag", context);
    // Line height is the font's line height plus 2, rounded up; e.g. 14.3 gives 17.
    double lineHeight = Math.ceil(metrics.getHeight() + 2);
    // Empty text returns no lines and zero size before the width check, so empty labels never fail
    // on narrow columns.
    if (text.isEmpty()) {
      return new PositionedGraph.TextBlock(List.of(), 0, 0, lineHeight, metrics.getAscent());
    }
    if (width < style.fontSize()) {
      throw new GraphSizeException("Column is too narrow for the configured font");
    }
    List<LabelText.Run> runs = LabelText.parse(text);
    StringBuilder plain = new StringBuilder();
    for (LabelText.Run run : runs) {
      plain.append(run.text());
    }
    @NonNull List<@NonNull List<LabelText.Run>> lines = new ArrayList<>();
    double measuredWidth = 0;
    int paragraphStart = 0;
    // The -1 limit keeps trailing empty strings, so "a\n" yields an empty second line;
    // paragraphStart tracks each paragraph's offset in the joined text, counting one for each
    // newline.
    for (String paragraph : plain.toString().split("\n", -1)) {
      if (paragraph.isEmpty()) {
        lines.add(List.of());
        paragraphStart++;
        continue;
      }
      AttributedString attributed = new AttributedString(paragraph);
      attributed.addAttribute(TextAttribute.FONT, font);
      LineBreakMeasurer measurer = new LineBreakMeasurer(attributed.getIterator(), BreakIterator.getLineInstance(Locale.ROOT), context);
      while (measurer.getPosition() < paragraph.length()) {
        int start = measurer.getPosition();
        measurer.nextLayout((float) width);
        // No progress means not even one character fits, which would otherwise loop forever.
        if (measurer.getPosition() <= start) {
          throw new GraphSizeException("Text cannot fit within the configured width");
        }
        String line = paragraph.substring(start, measurer.getPosition()).stripTrailing();
        measuredWidth = Math.max(measuredWidth, font.getStringBounds(line, context).getWidth());
        List<LabelText.Run> fragments = new ArrayList<>();
        int runStart = 0;
        // Each run overlapping the line's range in the joined text contributes its overlapping
        // substring with its colour; trailing whitespace is left out because the range uses the
        // stripped length.
        for (LabelText.Run run : runs) {
          int left = Math.max(paragraphStart + start, runStart);
          int right = Math.min(paragraphStart + start + line.length(), runStart + run.text().length());
          if (left < right) {
            fragments.add(new LabelText.Run(run.text().substring(left - runStart, right - runStart), run.color()));
          }
          runStart += run.text().length();
        }
        lines.add(fragments);
      }
      paragraphStart += paragraph.length() + 1;
    }
    // A single character wider than the width can still land alone on a line; the tolerance of 1
    // allows for rounding.
    if (measuredWidth > width + 1) {
      throw new GraphSizeException("A text character is wider than its available space");
    }
    return new PositionedGraph.TextBlock(lines, measuredWidth, lines.size() * lineHeight, lineHeight, metrics.getAscent());
  }
}
