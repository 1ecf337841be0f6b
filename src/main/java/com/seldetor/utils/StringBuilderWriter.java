/*
 * A Writer that collects everything written into an in-memory StringBuilder, read back through
 * toString. close and flush do nothing, so the writer stays usable after close.
 */
package com.seldetor.utils;

import java.io.Serializable;
import java.io.Writer;

public class StringBuilderWriter extends Writer implements Serializable {

    /**
     * Holds all written text; the capacity constructor only presizes it.
     */
    private final StringBuilder builder;

    public StringBuilderWriter() {
        builder = new StringBuilder();
    }

    public StringBuilderWriter(final int capacity) {
        builder = new StringBuilder(capacity);
    }

    @Override
    public void close() {
    }

    @Override
    public void flush() {
    }

    @Override
    public void write(final String value) {
        // A null string is skipped instead of being written.
        if (value != null) {
            builder.append(value);
        }

    }

    @Override
    public void write(char[] chars, int offset, int length) {
        if (chars != null) {
            // The third argument is a count, not an end index: chars "abcd" with offset=1 and
            // length=2 appends "bc".
            builder.append(chars, offset, length);
        }
    }

    @Override
    public String toString() {
        return builder.toString();
    }

    @Override
    public Writer append(final char value) {
        builder.append(value);
        return this;
    }

    @Override
    public Writer append(final CharSequence value) {
        // StringBuilder appends "null" for a null sequence here, unlike write(String).
        builder.append(value);
        return this;
    }

    @Override
    public Writer append(final CharSequence value, final int start, final int end) {
        // end is exclusive: value "abcd" with start 1 and end 3 adds "bc".
        builder.append(value, start, end);
        return this;
    }
}
