package church.lowell.mandarinspot;

import com.hankcs.hanlp.seg.common.Term;
import com.hankcs.hanlp.tokenizer.TraditionalChineseTokenizer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinHtmlGenerator {

    public static void main(String[] args) {
        
        String inputFilePath = "input.txt";
        String outputFilePath = "output.html";

        try {
            // Read the content of the input text file
            String textContent = new String(Files.readAllBytes(
                Paths.get(inputFilePath)), StandardCharsets.UTF_8);

            // Generate the HTML string
            String htmlResult = generateHtml(textContent);

            // Write the result to the output HTML file
            Files.write(Paths.get(outputFilePath), 
                htmlResult.getBytes(StandardCharsets.UTF_8));
            
            System.out.println("Successfully generated " + outputFilePath);

        } catch (IOException | BadHanyuPinyinOutputFormatCombination e) {
            System.err.println("Error: " + e.getMessage());
        }
    }

    public static String generateHtml(String textContent) throws BadHanyuPinyinOutputFormatCombination {
        StringBuilder output = new StringBuilder();

        // Standard HTML wrapper
        output.append("<div id=\"content\" class=\"content mid\">\n")
              .append("  <div style=\"width:100%;height:0;border:0;border-top:1pt solid #000;margin:5mm 0\"></div>\n")
              .append("  <div title=\"Click a word to add to the list\">\n");
        
        // Configuration for Pinyin4j
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        // Produces tone marks and ü, as in "lǜ", rather than numbered tones.
        format.setToneType(HanyuPinyinToneType.WITH_TONE_MARK);
        format.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);

        // Split source by lines to handle paragraphs/formatting
        String[] lines = textContent.split("\\r?\\n");

        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                // Empty lines become line breaks:
                // Example: <span class="nann"><br></span>
                output.append("  <span class=\"nann\"><br></span>\n");
            } else if (trimmed.startsWith("[Slide:")) {
                // Slide markers control the progress of the slides:
                // Example: <span class="nann"><br>[Slide: Introduction]</span>
                output.append("  <span class=\"nann\"><br>").append(escapeHtml(trimmed)).append("</span>\n");
            } else {
                // Segment the line into words
                List<Term> terms = TraditionalChineseTokenizer.segment(line);
                
                // Tracks the line position after the last matched term, so a repeated word matches
                // its next occurrence rather than its first.
                int traverseIndex = 0;
                for (Term term : terms) {
                    String word = term.word;
                    
                    // Use indexOf to handle spaces or formatting nuances without assuming a fixed 1-to-1 character mapping
                    int newIndex = line.indexOf(word, traverseIndex);
                    
                    // Any gap before the term, of whatever length, becomes a single space span. A
                    // term that is not found (-1) adds no space and advances by its length.
                    if (newIndex > traverseIndex) {
                        output.append("  <span class=\"nann\"> </span>\n"); 
                    }
                    
                    traverseIndex = newIndex >= 0 ? (newIndex + word.length()) : traverseIndex + word.length();

                    // Check if the term is meaningful Chinese text
                    if (word.matches(".*[\\u4e00-\\u9fa5]+.*")) {
                        StringBuilder py = new StringBuilder();
                        StringBuilder zh = new StringBuilder();

                        for (char c : word.toCharArray()) {
                            String charStr = String.valueOf(c);
                            if (charStr.matches("[\\u4e00-\\u9fa5]")) {
                                // For characters with several readings, only the first is used. A
                                // character with no reading adds nothing to py but is still added
                                // to zh.
                                String[] pyArr = PinyinHelper.toHanyuPinyinStringArray(c, format);
                                if (pyArr != null && pyArr.length > 0) {
                                    // Syllables are joined without separators: "你好" gives "nǐhǎo".
                                    py.append(pyArr[0]);
                                }
                                zh.append(c);
                            } else {
                                // Attach punctuation or non-Chinese characters to the Chinese word block.
                                zh.append(c);
                            }
                        }

                        // Write the combined Chinese block (Pinyin + Hanzi)
                        // Example: <div class="ann iann sann" onclick="add(this)"> <div class="py">qián</div><div class="zh">潜</div></div>
                        output.append("  <div class=\"ann iann sann\" onclick=\"add(this)\"> ")
                              .append("<div class=\"py\">").append(py).append("</div>")
                              .append("<div class=\"zh\">").append(escapeHtml(zh.toString())).append("</div>")
                              .append("</div>\n");
                    } else {
                        // Terms without Chinese characters, such as dashes or other symbols, are written as plain text:
                        // Example: <span class="nann">-</span>
                        output.append("  <span class=\"nann\">").append(escapeHtml(word)).append("</span>\n");
                    }
                }
                
                // Add a break at the end of the line
                // Example: <span class="nann"><br></span>
                output.append("  <span class=\"nann\"><br></span>\n");
            }
        }

        // Close the wrapper divs
        output.append("  </div>\n")
              .append("</div>");

        return output.toString();
    }

    /** The manuscript's text as HTML text: "&", "<" and ">" written as entities. */
    static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
