package org.dmfs.mimedir;

import java.io.OutputStream;

import lombok.SneakyThrows;

/**
 * Writes text to an OutputStream, folding lines that exceed the line limit
 * with CRLF followed by a space.
 */
public final class FoldingWriter {
    // line break
    private static final byte[] CRLF = new byte[]{'\r', '\n'};
    // line break used for folding
    private static final byte[] CRLF_SPACE = new byte[]{'\r', '\n', ' '};

    private final OutputStream out;
    private final int lineLimit;
    /**
     * Set by enableFolding or when a write ends exactly at the limit. The next non-empty write
     * then starts with CRLF and a space.
     */
    private boolean foldPending = false;
    /**
     * Characters on the current line. A continuation line starts at 1 for its leading space.
     */
    private int column = 0;

    public FoldingWriter(final OutputStream out) {
        this.out = out;
        // The limit includes the leading space, so continuation lines carry 76 characters of text.
        this.lineLimit = 77; // maximum line length
    }

    /**
     * Requests that the next write starts on a new folded line if the current
     * line is not empty.
     */
    public final FoldingWriter enableFolding() {
        this.foldPending = true;
        return this;
    }

    /**
     * Writes the given text, folding it where it exceeds the line limit. No
     * line break is added at the end.
     */
    @SneakyThrows
    public final FoldingWriter write(final String text) {
        if (text != null && text.length() != 0) {
            final int textLength = text.length();

            // start a folded line if requested
            if (foldPending && column != 0) {
                out.write(CRLF_SPACE);
                column = 1;
            }

            // fold long lines
            if ((column + textLength) > lineLimit) {
                int start = 0;
                int chunkLength;
                while (true) {
                    // For example, at column 70 a 20-character text writes 7 characters, folds,
                    // then writes 13, leaving column 14. Lengths are counted in chars, not bytes.
                    int end = Math.min(lineLimit + start - column, textLength);
                    chunkLength = end - start;
                    out.write(text.substring(start, end).getBytes());
                    if (end >= textLength) {
                        break;
                    }
                    out.write(CRLF_SPACE);
                    column = 1;
                    start = end;
                }
                column = column + chunkLength;
            }
            else {
                out.write(text.getBytes());
                column = column + textLength;
            }
            // Any earlier request is consumed here. An enableFolding issued at column 0 is
            // therefore dropped.
            foldPending = column == lineLimit;
        }
        return this;
    }

    /**
     * Writes the given text like <code>write()</code> and adds a line break.
     */
    @SneakyThrows
    public final FoldingWriter writeLine(final String content) {
        this.write(content);
        out.write(CRLF);
        // foldPending is not cleared here, but at column 0 the next write does not fold.
        column = 0;
        return this;
    }

}
