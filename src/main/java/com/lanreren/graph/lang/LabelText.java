/*
 * Turns a label with limited HTML into text runs, reading left to right tag by tag: plain text,
 * span colour changes and <br> breaks. A stack of open span colours gives each run the innermost
 * colour. Any other tag, a stray '>', an unclosed tag, an unbalanced span or a label with no text
 * throws IllegalArgumentException.
 */
package com.lanreren.graph.lang;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** Parses the approved HTML-label subset into immutable text runs and explicit line breaks. */
@NullMarked
public final class LabelText {
    /**
     * Accepts only a single color declaration quoted by matching quotes; group 2 captures the hex
     * colour.
     */
    private static final Pattern SPAN = Pattern.compile("<span\\s+style\\s*=\\s*(['\"])\\s*color\\s*:\\s*(#[0-9a-fA-F]{6})\\s*;?\\s*\\1\\s*>");

    private LabelText() { }

    public static List<Run> parse(String label) {
        var runs = new ArrayList<Run>(); var colors = new ArrayList<String>();
        for (int offset = 0; offset < label.length();) {
            int tag = label.indexOf('<', offset); int end = tag < 0 ? label.length() : tag;
            if (end > offset) {
                String text = label.substring(offset, end);
                if (text.indexOf('>') >= 0) throw new IllegalArgumentException("Unexpected markup delimiter");
                runs.add(new Run(text, colors.isEmpty() ? null : colors.getLast()));
            }
            if (tag < 0) break;
            int close = label.indexOf('>', tag);
            if (close < 0) throw new IllegalArgumentException("Unclosed label tag");
            String element = label.substring(tag, close + 1); Matcher span = SPAN.matcher(element);
            // Example: a<span style='color:#ff0000'>b<br>c</span> yields a with no colour, then b,
            // \n and c in #ff0000.
            if (element.matches("<br\\s*/?>")) runs.add(new Run("\n", colors.isEmpty() ? null : colors.getLast()));
            else if (span.matches()) colors.add(span.group(2));
            else if (element.equals("</span>") && !colors.isEmpty()) colors.removeLast();
            else throw new IllegalArgumentException("Unsupported label tag or unbalanced span");
            offset = close + 1;
        }
        // An empty label yields no runs, and allMatch over none is true, so it is rejected too.
        if (!colors.isEmpty() || runs.stream().allMatch(run -> run.text().isBlank())) throw new IllegalArgumentException("Labels require text and balanced spans");
        return List.copyOf(runs);
    }

    public record Run(String text, @Nullable String color) {
        public Run { if (color != null && !color.matches("#[0-9a-fA-F]{6}")) throw new IllegalArgumentException("Text color must be an RGB hex value"); }
    }
}
