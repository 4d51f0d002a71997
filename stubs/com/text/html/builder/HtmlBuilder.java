package com.text.html.builder;

import android.text.TextUtils;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

/**
 * Stand-in for the com.text.html.builder HtmlBuilder library (outside code, not served by a
 * registry): builds HTML text for Html.fromHtml, e.g.
 * {@code html.font().color(Color.WHITE).text("a").close()} gives {@code <font color="#FFFFFF">a</font>}.
 * Text is HTML-escaped; close() ends the innermost open tag and does nothing when none is open.
 */
public class HtmlBuilder {

    private final StringBuilder html = new StringBuilder();
    private final Deque<String> openTags = new ArrayDeque<>();

    public Font font() {
        return new Font(this);
    }

    public HtmlBuilder text(String text) {
        html.append(TextUtils.htmlEncode(text));
        return this;
    }

    public HtmlBuilder close() {
        if (!openTags.isEmpty()) {
            html.append("</").append(openTags.pop()).append('>');
        }
        return this;
    }

    @Override
    public String toString() {
        return html.toString();
    }

    /** An open {@code <font>} tag; its attributes are written when its content starts. */
    public static class Font {

        private final HtmlBuilder builder;
        private String color;
        private boolean started;

        Font(HtmlBuilder builder) {
            this.builder = builder;
        }

        public Font color(int color) {
            this.color = String.format(Locale.US, "#%06X", 0xFFFFFF & color);
            return this;
        }

        public Font text(String text) {
            start();
            builder.text(text);
            return this;
        }

        public HtmlBuilder close() {
            start();
            return builder.close();
        }

        private void start() {
            if (!started) {
                started = true;
                builder.html.append("<font").append(color == null ? "" : " color=\"" + color + "\"").append('>');
                builder.openTags.push("font");
            }
        }
    }
}
