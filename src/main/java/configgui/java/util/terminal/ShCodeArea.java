/*
 * Gives a RichTextFX code area console colouring: every text change reruns one combined regex over
 * the whole text and restyles it from offset 0. The regex joins nine named alternatives, and each
 * match gets the CSS class of the group that matched. Bracketed name tags get a class built from
 * the name itself.
 */
package configgui.java.util.terminal;

import java.util.Collection;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.model.StyleSpans;
import org.fxmisc.richtext.model.StyleSpansBuilder;

public abstract class ShCodeArea extends CodeArea {
    private static final String[] KEYWORDS =
           new String[] {
                "help", "get", "set", "scan", "bpi", "put",
                 "update", "updatelib", "discovertopology"
    };

    private static final String[] KEYWORDS2 =
            new String[] {
                    "status", "getconfig", "setconfig",
                    "compile", "compilelib", "clean",
                    "cleanlib", "start",
                    "stop", "ssh", "exit", "shutdown", "adieu"
            };

    private static final String[] KEYWORDS3 =
            new String[] {
                    "getc", "setc", "deletec", "pcompile", "pstart", "pstop", "prestart",
                    "pstatus", "locexit"
            };

    /**
     * Word boundaries stop a keyword from matching inside a longer word: in "getconfig" the first
     * set's "get" fails because "c" follows, so the second set takes the whole word.
     */
    public static final String KEYWORD_PATTERN = "\\b(" + String.join("|", KEYWORDS) + ")\\b";
    public static final String KEYWORD_PATTERN2 = "\\b(" + String.join("|", KEYWORDS2) + ")\\b";
    public static final String KEYWORD_PATTERN3 = "\\b(" + String.join("|", KEYWORDS3) + ")\\b";
    public static final String KEY_PATTERN = "\"([^\"])*\":";
    /**
     * The closing newline or comma is part of the match, so that character is styled too.
     */
    public static final String VALUE_PATTERN = " \"([^\"])*\"(\n|,)";
    /**
     * The brackets form a character class, so any one newline, parenthesis, colon or space before
     * "> " starts a match that runs to the end of the line.
     */
    public static final String COMMAND_PATTERN = "[\n(: )]>" + " " + "[^\n]*";
    /**
     * Every part except the two colons may be empty, so even "[::]: " matches.
     */
    public static final String TIMESTAMP_PATTERN = "\\[([a-zA-Z])*( )*([a-zA-Z])*( )*(\\d)*( )*(\\d)*:(\\d)*:(\\d)*( )*(\\d)*\\]: ";
    public static final String NAMESTAMP_PATTERN = "\\[(.)*\\]:";
    public static final String ERRORNAMESTAMP_PATTERN = "(.)*\u2045(.)*\u2046:";
    public static final String ERRORLINE_PATTERN = "(.)*\u2045(.)*\u2046:";

    /**
     * Alternation is ordered, so at one position an earlier group wins: TIMESTAMP is tried before
     * the broader NAMESTAMP.
     */
    private static final Pattern PATTERN = Pattern.compile(
            "(?<KEY>" + KEY_PATTERN + ")" + "|" +
                    "(?<VALUE>" + VALUE_PATTERN + ")" + "|" +
                    "(?<KEYWORD>" + KEYWORD_PATTERN + ")" + "|" +
                    "(?<KEYWORD2>" + KEYWORD_PATTERN2 + ")" + "|"+
                    "(?<KEYWORD3>" + KEYWORD_PATTERN3 + ")" + "|"+
                    "(?<COMMAND>" + COMMAND_PATTERN + ")" + "|" +
                    "(?<TIMESTAMP>" + TIMESTAMP_PATTERN + ")" + "|" +
                    "(?<NAMESTAMP>" + NAMESTAMP_PATTERN + ")" + "|" +
                    "(?<ERROR>" + ERRORNAMESTAMP_PATTERN + ")"
    );

    public ShCodeArea() {
        // Every change whose inserted and removed content differ restyles the whole text.
        richChanges()
                .filter(ch -> !ch.getInserted().equals(ch.getRemoved()))
                .subscribe(change -> {
                    setStyleSpans(0, computeHighlighting(getText()));
                });
    }

    private static StyleSpans<Collection<String>> computeHighlighting(String text) {
        // Spans alternate an unstyled gap and a styled match, and their lengths sum to the text
        // length: for "x get y" that is gap 2, keyword 3, tail 2.
        Matcher matcher = PATTERN.matcher(text);
        int lastKwEnd = 0;
        StyleSpansBuilder<Collection<String>> spansBuilder = new StyleSpansBuilder<>();
        while (matcher.find()) {
            String styleClass =
                    matcher.group("KEY") != null ? "key" :
                            matcher.group("VALUE") != null ? "value" :
                                    matcher.group("COMMAND") != null ? "command" :
                                            matcher.group("KEYWORD") != null ? "keyword" :
                                                    matcher.group("KEYWORD2") != null ? "keyword2" :
                                                            matcher.group("KEYWORD3") != null ? "keyword3" :
                                                            matcher.group("TIMESTAMP") != null ? "timestamp" :
                                                                    matcher.group("ERROR") != null ? "error" :
                                                                            matcher.group("NAMESTAMP") != null ? getDetailedNamestamp(matcher.group("NAMESTAMP")) : null;
            // Each match sets exactly one of the nine groups tested above, so the null case is not
            // reached.
            assert styleClass != null;
            spansBuilder.add(Collections.emptyList(), matcher.start() - lastKwEnd);
            spansBuilder.add(Collections.singleton(styleClass), matcher.end() - matcher.start());
            lastKwEnd = matcher.end();
        }
        // For empty text this is the only span, and its length is zero.
        spansBuilder.add(Collections.emptyList(), text.length() - lastKwEnd);
        return spansBuilder.create();
    }

    /**
     * For "[Server]:" this returns "server": at most six characters of the name, so "[ab]:" gives
     * "ab".
     */
    private static String getDetailedNamestamp(String str) {
        // "[Controller]:" gives "contro", and "[]:" gives an empty class.
        return str.substring(1, Math.min(7, str.length() - 2)).trim().toLowerCase();
    }
}
