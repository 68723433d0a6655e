package com.fenvetro.util;

/**
 * Text for JMX viewers.
 */
public class JmxTextUtil {

    private JmxTextUtil() {}

    /**
     * The text as an HTML page shown line by line: &amp;, &lt; and &gt; escaped, each line break a
     * &lt;br&gt;.
     */
    public static String multiLineHtml(String text) {
        return "<html>" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replaceAll("\r\n|\r|\n", "<br>") + "</html>";
    }
}
