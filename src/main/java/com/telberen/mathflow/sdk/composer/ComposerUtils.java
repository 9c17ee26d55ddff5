package com.telberen.mathflow.sdk.composer;

/**
 * Small string helpers for building MathML markup by hand. Text is inserted as given, with no
 * escaping of '<' or '&'.
 */
public class ComposerUtils {

    /**
     * Make a start or end tag out of the given String (convenience function)
     *
     * @param tag
     * @param end true if end tag, false if start
     * @return String with tags
     */
    public final static String makeTag(final String tag, final boolean end) {
        // makeTag("mi", true) gives "</mi>" and makeTag("mi", false) gives "<mi>".
        final StringBuffer out = new StringBuffer("<");
        if (end) {
            out.append('/');
        }
        out.append(tag);
        out.append(">");
        return out.toString();
    }

    /**
     * Wrap text in tag (convenience function)
     *
     * @param tag
     * @param text
     * @return String wrapped in tag
     */
    public final static String wrapInTags(final String tag, final String text) {
        return makeTag(tag, false) + text + makeTag(tag, true);
    }

    /**
     * Wrap text in tag (convenience function)
     *
     * @param tag
     * @param i
     * @return String wrapped in tag
     */
    public final static String wrapInTags(final String tag, final int i) {
        // wrapInTags("mn", 3) gives "<mn>3</mn>".
        return makeTag(tag, false) + i + makeTag(tag, true);
    }
}
