// Stand-in for ML Kit's Text: recognized text as blocks of lines, each line with its box.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.List;

/** The text found in an image. */
public final class Text {
    private final List<TextBlock> blocks;

    Text(List<TextBlock> blocks) { this.blocks = blocks; }

    public List<TextBlock> getTextBlocks() { return blocks; }

    /** A block of text: lines that belong together, top to bottom. */
    public static final class TextBlock {
        private final List<Line> lines;

        TextBlock(List<Line> lines) { this.lines = lines; }

        public List<Line> getLines() { return lines; }
    }

    /** One line: its words joined by spaces, and the box around them in the image's pixels. */
    public static final class Line {
        private final String text;
        private final Rect box;

        Line(String text, Rect box) {
            this.text = text;
            this.box = box;
        }

        public String getText() { return text; }

        public Rect getBoundingBox() { return box; }
    }
}
