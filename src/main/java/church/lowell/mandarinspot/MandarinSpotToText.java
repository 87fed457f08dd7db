/*
 * Turns pinyin-annotated HTML into plain text in which each display line is a pinyin row above a
 * Chinese row, padded with spaces so each word's pinyin sits over its characters. convert strips
 * unneeded markup, splits the text at line breaks, and reads each segment into WordGroup pairs
 * from annotation divs and bare text runs. mergePunctuation joins punctuation and brackets onto
 * neighbouring words. processLineWrapping cuts the groups into chunks that fit a fixed width, and
 * renderAlignedPair pads each chunk into its two rows. All widths are counted in units from
 * getCharWidthUnits, not in characters.
 */
package church.lowell.mandarinspot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MandarinSpotToText {
    /**
     * Width of one ASCII character, and of one output space, in units.
     */
    private static final int UNIT = 3; 
    private static final int CJK_WIDTH_UNITS = 5; 
    /**
     * 180 units is 60 ASCII characters or 36 ideographs.
     */
    private static final int MAX_VISUAL_WIDTH = 180; 
    /**
     * The gap between words is 6 units, which is two spaces.
     */
    private static final int WORD_SPACING = 6; 

    /**
     * Three alternatives are tried at each position: a whole annotation div with its pinyin and
     * Chinese captured, a run of text, or a single tag, which convert ignores. The dot does not
     * match newlines, so each part of a div must sit on one line.
     */
    private static final Pattern BLOCK_PATTERN = Pattern.compile(
            "<div class=\"ann[^\"]*\"[^>]*>\\s*<div class=\"py\">(.*?)</div>\\s*<div class=\"zh\">(.*?)</div>\\s*</div>" +
            "|[^<]+" + 
            "|<[^>]+>"  
    );

    public static void main(String[] args) {
        if (args.length < 2) {
            System.out.println("Usage: java MandarinSpotToText <input.html> <output.txt>");
            return;
        }
        try {
            String html = Files.readString(Path.of(args[0]), StandardCharsets.UTF_8);
            Files.writeString(Path.of(args[1]), convert(html), StandardCharsets.UTF_8);
            System.out.println("Processing complete. [Slide: ...] replaced with []. Aligned for 12pt/60-width using spaces.");
        } catch (IOException e) {
            System.err.println("Error: " + e.getMessage());
        }
    }

    public static String convert(String html) {
        StringBuilder sb = new StringBuilder();
        
        // Script and style elements are removed first so that their text is not read as words. The
        // (?s) flag lets an element span several lines.
        html = html.replaceAll("(?s)<(script|style).*?>.*?</\\1>", "");

        Pattern spanPattern = Pattern.compile("(?i)<span class=['\"]slide['\"][^>]*>(.*?)</span>");
        Matcher m = spanPattern.matcher(html);
        // A slide span that already holds "[Slide: ...]" is unwrapped to its text, and any other
        // slide span's text is wrapped in that form. Text runs later shorten the marker to "[]".
        html = m.replaceAll(match -> {
            String inner = match.group(1);
            return inner.trim().matches("(?i)\\[Slide:.*\\]") ? inner : "[Slide: " + inner + "]";
        });

        // Non-breaking spaces, tabs and other space separators collapse to a single space while
        // newlines are kept. Spaces just inside ASCII or fullwidth parentheses are removed.
        html = html.replace("&nbsp;", " ")
                   .replaceAll("[\\p{Zs}\\t]+", " ")
                   .replaceAll("([(\uff08])\\s+", "$1")
                   .replaceAll("\\s+([)\uff09])", "$1");

        // A <br> with or without a slash, an empty div, or //<br> ends a display line. For //<br>,
        // the leftmost match begins at the slashes, so they are dropped too.
        String[] lines = html.split("(<br\\s*/?>|<div>\\s*</div>|//<br>)");
        for (String line : lines) {
            if (line.trim().isEmpty()) continue;

            List<WordGroup> groups = new ArrayList<>();
            Matcher tagM = BLOCK_PATTERN.matcher(line);
            while (tagM.find()) {
                String block = tagM.group();
                // The annotation block is matched again to pull out its two parts. Bare text
                // becomes a group with empty pinyin, and tags add nothing.
                if (block.startsWith("<div class=\"ann")) {
                    Matcher cm = Pattern.compile("<div class=\"py\">(.*?)</div>\\s*<div class=\"zh\">(.*?)</div>").matcher(block);
                    if (cm.find()) groups.add(new WordGroup(cm.group(1), cm.group(2)));
                } else if (!block.startsWith("<")) {
                    String txt = block.replaceAll("\\[Slide:[^\\]]*\\]", "[]")
                                      .replaceAll("[\\r\\n]+", " ").trim();
                    if (!txt.isEmpty()) groups.add(new WordGroup("", txt));
                }
            }

            // An annotation div whose parts are empty after stripping would otherwise take up
            // width and spacing.
            groups.removeIf(g -> g.pinyin.isEmpty() && g.chinese.isEmpty());
            mergePunctuation(groups);

            if (!groups.isEmpty()) {
                sb.append(processLineWrapping(groups));
            }
        }
        return sb.toString();
    }

    /**
     * A group absorbs the next one when the next group's Chinese starts with a listed comma, stop
     * or closing bracket, or when the current group ends with an opening bracket. The i-- step
     * checks the same group again against its new neighbour, so runs collapse into one. For
     * example, [shàngdì 上帝][，][ài 爱] becomes [shàngdì 上帝，][ài 爱], with the pinyin joined without a
     * space.
     */
    private static void mergePunctuation(List<WordGroup> groups) {
        for (int i = 0; i < groups.size(); i++) {
            WordGroup g = groups.get(i);
            if (i + 1 < groups.size()) {
                WordGroup next = groups.get(i + 1);
                String punctZh = "^[\uff0c\u3002\uff01\uff1f\uff1a\uff1b\u3001\uff09\u300b\u300d\u300f\u3011\u3015\u3017\u301e\ufe36\ufe3a\ufe3e\ufe40\ufe44\ufe5a\ufe5c\ufe5e].*";
                if (next.chinese.matches(punctZh)) {
                    g.pinyin = g.pinyin + next.pinyin;
                    g.chinese = g.chinese + next.chinese;
                    groups.remove(i + 1);
                    i--;
                } else if (g.chinese.matches(".*[(\uff08\u3008\u300a\u300c\u300e\u3010\u3014\u3016\u301d\ufe59\ufe5b\ufe5d\uff04]$")) {
                    g.pinyin = g.pinyin + next.pinyin;
                    g.chinese = g.chinese + next.chinese;
                    groups.remove(i + 1);
                    i--;
                }
            }
        }
    }
    
    /**
     * Joins two pinyin strings with one space, returning the other string when either is empty.
     */
    private static String combinePinyin(String p1, String py2) {
        if (p1.isEmpty()) return py2;
        if (py2.isEmpty()) return p1;
        return p1 + " " + py2;
    }

    /**
     * Fills chunks greedily, charging each group its wider row plus WORD_SPACING. A chunk is
     * emitted before the group that would push it past MAX_VISUAL_WIDTH. If every group is 30
     * units wide, five groups fit (5 × 36 = 180) and the sixth starts a new chunk. A group wider
     * than the limit still forms a chunk by itself.
     */
    private static String processLineWrapping(List<WordGroup> allGroups) {
        StringBuilder output = new StringBuilder();
        List<WordGroup> currentChunk = new ArrayList<>();
        int currentWidth = 0;

        for (WordGroup g : allGroups) {
            int w = Math.max(getVisualWidth(g.pinyin), getVisualWidth(g.chinese));
            if (currentWidth + w > MAX_VISUAL_WIDTH && !currentChunk.isEmpty()) {
                output.append(renderAlignedPair(currentChunk));
                currentChunk.clear();
                currentWidth = 0;
            }
            currentChunk.add(g);
            currentWidth += w + WORD_SPACING;
        }
        if (!currentChunk.isEmpty()) output.append(renderAlignedPair(currentChunk));
        return output.toString();
    }

    private static String renderAlignedPair(List<WordGroup> chunk) {
        StringBuilder line1 = new StringBuilder();
        StringBuilder line2 = new StringBuilder();

        int cursor1 = 0;
        int cursor2 = 0;

        for (WordGroup g : chunk) {
            int w1 = getVisualWidth(g.pinyin);
            int w2 = getVisualWidth(g.chinese);

            line1.append(g.pinyin);
            line2.append(g.chinese);

            int end1 = cursor1 + w1;
            int end2 = cursor2 + w2;

            // Both rows are padded to a shared target, the farther end plus WORD_SPACING, with the
            // space count rounded up. For example, shàngdì is 21 units and 上帝 is 10, so the target
            // is 27: the pinyin row gets 2 spaces and the Chinese row 6, leaving the cursors at 27
            // and 28. Each cursor keeps its rounding surplus.
            int target = Math.max(end1, end2) + WORD_SPACING;

            int pad1 = ceilDiv(target - end1, UNIT);
            int pad2 = ceilDiv(target - end2, UNIT);

            for (int i = 0; i < pad1; i++) line1.append(" ");
            for (int i = 0; i < pad2; i++) line2.append(" ");

            cursor1 = end1 + pad1 * UNIT;
            cursor2 = end2 + pad2 * UNIT;
        }

        
        // Trailing padding is stripped from both rows, and each row ends with a newline.
        return line1.toString().stripTrailing()+"\n"+line2.toString().stripTrailing() +"\n" ;
    }
    
    private static int ceilDiv(int x, int y) {
        // This is a ceiling division for non-negative x and positive y, so ceilDiv(17, 3) is 6.
        return (x + y - 1) / y;
    }

    private static int getVisualWidth(String text) {
        if (text == null || text.isEmpty()) return 0;
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            w += getCharWidthUnits(text.charAt(i));
        }
        return w;
    }

    /**
     * Ideographs and the listed fullwidth comma, colon, semicolon, marks and parentheses count 5
     * units. The ideographic stop and enumeration comma count 3, and corner and double angle
     * quotes count 2. ASCII and everything else, including accented pinyin letters, count 3.
     */
    private static int getCharWidthUnits(char c) {
        if (c <= 127) return UNIT; 
        if (c == '，' || c == '：' || c == '；' || c == '！' || c == '？' || c == '（' || c == '）') {
            return CJK_WIDTH_UNITS; 
        }
        if (c == '。' || c == '、') {
            return UNIT; 
        }
        if (c == '「' || c == '」' || c == '『' || c == '』' || c == '《' || c == '》') {
            return CJK_WIDTH_UNITS - UNIT; 
        }
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS ||
            block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A ||
            block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS) {
            return CJK_WIDTH_UNITS; 
        }
        return UNIT; 
    }

    /**
     * The fields are mutable so that mergePunctuation can fold a neighbour's text into a group.
     * Only the Chinese part has entities decoded.
     */
    private static class WordGroup {
        String pinyin, chinese;
        WordGroup(String p, String z) {
            // Markup is stripped, the text's "&", "<" and ">" entities read back and whitespace
            // trimmed, so empty blocks can be removed afterwards.
            this.pinyin = p.replaceAll("<[^>]*>", "").trim();
            this.chinese = z.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").trim();
        }
    }
}
