/*
 * Runs the command-line converters end to end and checks what they write. The @BeforeAll step
 * makes two Word files in a shared temp folder and runs the generator's main once in a child JVM.
 * The first two tests then read the pages it left in "out" and "out-eng", so they depend on that
 * step having run. The other tests call MandarinSpotToText.convert and
 * PinyinHtmlGenerator.generateHtml directly on hand-written HTML or text. The last ones run
 * DocxPreprocessor, and the generator's preProcessDocxFile, on generated .docx files to see which
 * script blocks survive.
 */
package church.lowell.mandarinspot;

import static church.lowell.mandarinspot.TestDocs.docx;
import static church.lowell.mandarinspot.TestDocs.java;
import static church.lowell.mandarinspot.TestDocs.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command-line jobs: the lesson generator, MandarinSpotToText, PinyinHtmlGenerator and DocxPreprocessor. */
class GeneratorTest {

	@TempDir
	static File s_Lesson;

	/**
	 * The generator's main, Mandarin and Cantonese then English, in a JVM whose default charset is
	 * ASCII, so each text that is not read and written as UTF-8 loses its Chinese.
	 */
	@BeforeAll
	static void generate() throws Exception {
		// The slide markers are written unevenly on purpose, as "[Slide:1]" and "[Slide:  2]". The
		// text check below expects "[Slide: 1]" and "[Slide: 2]", so the spacing must come out
		// normalized.
		docx(new File(s_Lesson, "Lesson01.Hope.docx"), "[Slide:1]", "你好，世界。", "[Slide:  2]", "我們學習「中文」。");
		docx(new File(s_Lesson, "Eng.docx"), "[Slide: 1]", "Hello and welcome.", "[Slide: 2]", "Let us pray.");
		// Arguments come in pairs, a manuscript then its output folder, and both resolve against
		// s_Lesson because java() starts the child there. With US-ASCII as the default charset,
		// any read or write that does not name UTF-8 turns the Chinese into "?", and the
		// assertions would catch that.
		java(s_Lesson, "-Dfile.encoding=US-ASCII", MandarinSpotManuscriptDriverGenerator.class.getName(),
				"Lesson01.Hope.docx", "out", "Eng.docx", "out-eng");
	}

	@Test
	void generateWritesMandarinCantoneseAndEnglishPages() throws Exception {
		File out = new File(s_Lesson, "out");
		// startsWith rather than equals allows whatever the text copy carries after the two
		// slides.
		assertTrue(read(new File(out, "Lesson01.Hope.txt")).startsWith("[Slide: 1]\n你好，世界。\n[Slide: 2]\n我們學習「中文」。\n"));

		String mandarin = read(new File(out, "MandarinSpotAnnotation.html"));
		// The expected pinyin uses breve marks (ĭ, ă). The converter tests below feed caron marks
		// (ǐ, ǎ) and expect them back unchanged.
		assertTrue(mandarin.contains("<div class=\"py\">nĭhăo</div><div class=\"zh\">你好</div>"), mandarin);
		assertTrue(mandarin.contains("<span class='slide'>[Slide: 2]</span>"), mandarin);
		// The literal "##content##" must not survive into the written page.
		assertFalse(mandarin.contains("##content##"));
		String cantonese = read(new File(out, "MandarinSpotAnnotation-Cant.html"));
		assertTrue(cantonese.contains("mandarinspot-cant.css") && cantonese.contains("<div class=\"zh\">學習</div>"), cantonese);
		// Pinyin goes on one line and Chinese below it, padded so each word starts in the same
		// column. The leading slide marker shrinks to "[]  ", four columns wide, which is why the
		// pinyin line starts with four spaces.
		assertTrue(read(new File(out, "MandarinSpotAnnotation.txt")).startsWith("    nĭhăo  shìjiè\n[]  你好，  世界。\n"));

		String english = read(new File(s_Lesson, "out-eng/EnglishManuscript.html"));
		// In the English page every word gets its own span. The slide break, "//" with a line
		// break, gets a span of its own right after "welcome. ".
		assertTrue(english.contains("<span class=\"word\">welcome. </span><span class=\"word\">//<br /></span>"), english);
		assertTrue(english.contains("<span class=\"slide\">[Slide: 2]</span>"), english);
		// The English run also leaves a plain-text copy of its manuscript in its output folder.
		assertTrue(new File(s_Lesson, "out-eng/Eng.txt").isFile());
	}

	/** Each page finds every stylesheet and script it names beside it, and the slideshow its settings. */
	@Test
	void generatedPagesFindWhatTheyLink() throws Exception {
		// Each entry is an output folder and a page in it. Both folders get a slideshow.html of
		// their own.
		String[][] pages = { { "out", "MandarinSpotAnnotation.html" }, { "out", "MandarinSpotAnnotation-Cant.html" },
				{ "out-eng", "EnglishManuscript.html" }, { "out", "slideshow.html" }, { "out-eng", "slideshow.html" } };
		for (String[] page : pages) {
			String html = read(new File(s_Lesson, page[0] + "/" + page[1]));
			// Catches every double-quoted src or href value. Single-quoted attributes are not
			// checked.
			Matcher m = Pattern.compile("(?:src|href)=\"([^\"]+)\"").matcher(html);
			int linked = 0;
			for (; m.find(); linked++) {
				// Each link is resolved against the page's own folder, so every stylesheet, script
				// and config it names must have been copied next to it.
				assertTrue(new File(s_Lesson, page[0] + "/" + m.group(1)).isFile(), page[1] + " links " + m.group(1));
			}
			// linked > 0 stops a page with no matched links from passing vacuously. Every page,
			// the slideshow included, must reference config.js.
			assertTrue(linked > 0 && html.contains("config.js"), page[1]);
			// Only the slideshow may lack the onBodyLoad call in its body tag.
			assertTrue(page[1].startsWith("slideshow") || html.contains("onload=\"onBodyLoad();\""), page[1]);
		}
	}

	@Test
	void mandarinSpotToTextAlignsPinyinOverChinese() throws Exception {
		File html = new File(s_Lesson, "annotated.html");
		// Written as UTF-8, the encoding main is expected to read it with.
		Files.writeString(html.toPath(), "<div class=\"ann\"> <div class=\"py\">nǐhǎo</div><div class=\"zh\">你好</div></div>"
				+ "<span class=\"nann\">，</span><br><span class='slide'>[Slide: 2]</span>"
				+ "<div class=\"ann\"> <div class=\"py\">shìjiè</div><div class=\"zh\">世界</div></div>", StandardCharsets.UTF_8);
		File txt = new File(s_Lesson, "aligned.txt");
		MandarinSpotToText.main(new String[] { html.getPath(), txt.getPath() });
		// The <br> before the slide marker ends the first line pair, and "[]  " indents the second
		// pinyin line by four spaces. The "，" has no pinyin, so it joins the Chinese line with
		// nothing above it.
		assertEquals("nǐhǎo\n你好，\n    shìjiè\n[]  世界\n", read(txt));
	}

	@Test
	void mandarinSpotToTextWrapsAtTheWidthLimit() {
		String word = "<div class=\"ann\"> <div class=\"py\">zhōngwén</div><div class=\"zh\">中文</div></div>";
		// convert works on a string and returns the text, so no files are needed.
		String[] lines = MandarinSpotToText.convert(word.repeat(7)).split("\n");
		// A word is 24 units wide and 6 apart: six fit in 180 units, the seventh starts a new pair.
		assertEquals(4, lines.length);
		// The first pinyin line holds six words separated by two spaces each, with no padding
		// after the last.
		assertEquals("zhōngwén  ".repeat(5) + "zhōngwén", lines[0]);
		// The second pair holds only the seventh word and its Chinese.
		assertEquals("zhōngwén", lines[2]);
		assertEquals("中文", lines[3]);
	}

	@Test
	void mandarinSpotToTextMergesClosingAndOpeningPunctuation() {
		String html = "<div class=\"ann\"> <div class=\"py\">hǎo</div><div class=\"zh\">好</div></div>"
				+ "<span class=\"nann\">，</span><span class=\"nann\">」</span><span class=\"nann\">「</span>"
				+ "<div class=\"ann\"> <div class=\"py\">zhōngwén</div><div class=\"zh\">中文</div></div>";
		// Punctuation with no pinyin sticks to the Chinese: "，」" follows 好, and "「" sits right
		// before 中文. The pinyin line is padded so "zhōngwén" lines up with its Chinese.
		assertEquals("hǎo   zhōngwén\n好，」  「中文\n", MandarinSpotToText.convert(html));
	}

	@Test
	void mandarinSpotToTextShrinksSlideMarkers() {
		String html = "<span class=\"nann\"><br>[Slide: Intro]</span><span class='slide'>Outline</span><br>"
				+ "<span class=\"slide\">[Slide: 3]</span>";
		// "[Slide: Intro]" inside a nann span, and the text of any "slide" span whatever it says,
		// both become "[]". Each <br> ends a line, including the one that opens the nann span,
		// which gives the leading newline. The marker after the later <br> starts a pair whose
		// pinyin line is empty.
		assertEquals("\n[]  []\n\n[]\n", MandarinSpotToText.convert(html));
	}

	@Test
	void pinyinHtmlGeneratorWritesOutputHtmlFromInputTxt() throws Exception {
		File folder = new File(s_Lesson, "pinyin");
		folder.mkdir();
		Files.writeString(new File(folder, "input.txt").toPath(), "[Slide: 1]\n你好\n", StandardCharsets.UTF_8);
		// Run with no arguments, so it reads input.txt and writes output.html in its working
		// directory.
		java(folder, PinyinHtmlGenerator.class.getName());
		String html = read(new File(folder, "output.html"));
		// A slide marker becomes a nann span that opens with <br>. Each Chinese term becomes an
		// "ann iann sann" div with an add(this) click handler. The end of each input line becomes
		// a nann span holding only <br>.
		assertTrue(html.contains("<span class=\"nann\"><br>[Slide: 1]</span>\n"
				+ "  <div class=\"ann iann sann\" onclick=\"add(this)\"> <div class=\"py\">nĭhăo</div><div class=\"zh\">你好</div></div>\n"
				+ "  <span class=\"nann\"><br></span>\n"), html);
	}

	@Test
	void pinyinHtmlGeneratorMarksGapsBlankLinesAndNonChineseTerms() throws Exception {
		// The input mixes a space between terms, trailing Latin text after a hyphen, and an empty
		// line.
		String html = PinyinHtmlGenerator.generateHtml("你好 世界-ABC\n\n你好");
		// The space between 你好 and 世界 survives as a nann span of its own.
		assertTrue(html.contains("<div class=\"zh\">你好</div></div>\n  <span class=\"nann\"> </span>\n"
				+ "  <div class=\"ann iann sann\" onclick=\"add(this)\"> <div class=\"py\">shìjiè</div>"), html);
		// "-ABC" has no pinyin, so it is kept as plain nann text. The two newlines give two <br>
		// spans before the next term.
		assertTrue(html.contains("<span class=\"nann\">-ABC</span>\n  <span class=\"nann\"><br></span>\n"
				+ "  <span class=\"nann\"><br></span>\n  <div class=\"ann"), html);
	}

	@Test
	void docxPreprocessorMainWritesTheScriptBlocks() throws Exception {
		File folder = new File(s_Lesson, "pre");
		folder.mkdir();
		// Run with no arguments, DocxPreprocessor processes a file of exactly this name in its
		// working directory. On a system whose separator is "/", the backslashes are simply part
		// of one file name.
		String base = "D:\\localdocuments\\tts\\Theology1\\Lecture02\\TTS_T1_Lecture2";
		// Only text between "{{" and "}}" is kept, and a block may span paragraphs. Text before
		// "{{" or after "}}" in the same paragraph is dropped, and each kept piece is trimmed and
		// written on its own line.
		docx(new File(folder, base + ".docx"), "Notes for the speaker", "{{ 你好，世界。", "[Slide: 2] }} not read", "{{我們學習。}}");
		// java() has already checked that the exit code was 0. The printed DONE shows the run went
		// all the way through.
		assertTrue(java(folder, DocxPreprocessor.class.getName()).contains("DONE"));
		assertEquals("你好，世界。\n[Slide: 2]\n我們學習。\n", read(new File(folder, base + ".txt")));
	}

	@Test
	void scriptBlocksAreKeptOnlyWhenOn() throws Exception {
		// One block opened and closed inside a paragraph, and one that is never closed.
		File doc = docx(new File(s_Lesson, "blocks.docx"), "before {{ 你好 }} after", "{{ 世界");
		File txt = new File(s_Lesson, "blocks.txt");
		new MandarinSpotManuscriptDriverGenerator().preProcessDocxFile(doc.getPath(), txt.getPath());
		// The unclosed "{{ 世界" yields nothing, so text counts only once its block is closed. The
		// generator's preprocessing keeps to script blocks without being told to.
		assertEquals("你好\n", read(txt));

		DocxPreprocessor pre = new DocxPreprocessor();
		pre.setUseScriptBlocks(false);
		// With script blocks off, every paragraph is copied whole, braces and surrounding words
		// included.
		pre.generateMandarinSpotInputFile(doc.getPath(), txt.getPath());
		assertEquals("before {{ 你好 }} after\n{{ 世界\n", read(txt));
	}
}
