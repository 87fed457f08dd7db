/*
 * Builds real Word and PowerPoint files with POI, reads files as UTF-8, and runs a main in a child
 * JVM and returns what it printed. The tests in both packages import these as statics. The child
 * gets the test JVM's own java binary and classpath, and a non-zero exit fails the calling test.
 */
package church.lowell.mandarinspot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * The input a user would have, Word and PowerPoint files made with POI, and a program's main run in
 * a JVM of its own, as a user starts it.
 */
public class TestDocs {

	/**
	 * Each string becomes one paragraph holding a single run, so the text reaches the readers
	 * unsplit. The file is returned so that a call can be nested as an argument.
	 */
	public static File docx(File file, String... paragraphs) throws Exception {
		try (XWPFDocument document = new XWPFDocument(); OutputStream out = new FileOutputStream(file)) {
			for (String paragraph : paragraphs) {
				document.createParagraph().createRun().setText(paragraph);
			}
			document.write(out);
		}
		return file;
	}

	/**
	 * The slides are blank. Only their count matters, and it sets how many slide images get
	 * written.
	 */
	public static File pptx(File file, int slides) throws Exception {
		try (XMLSlideShow show = new XMLSlideShow(); OutputStream out = new FileOutputStream(file)) {
			for (int i = 0; i < slides; i++) {
				show.createSlide();
			}
			show.write(out);
		}
		return file;
	}

	public static String read(File file) throws Exception {
		// Names UTF-8 so the result never depends on the default charset, which generate sets to
		// ASCII in its child.
		return Files.readString(file.toPath(), StandardCharsets.UTF_8);
	}

	/** Runs java with the test classpath in the given folder and returns what it printed. */
	public static String java(File folder, String... args) throws Exception {
		// Same java.home and classpath as the test JVM, so the child sees the classes under test
		// and their libraries.
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(args));
		// Stderr is merged into stdout, so one read gets everything and a crash's stack trace is
		// captured.
		Process process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
		// Reading to the end before waitFor drains the pipe. A child whose output filled an unread
		// pipe would never exit.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The captured output is the failure message, so a failed run shows what it printed.
		assertEquals(0, process.waitFor(), output);
		return output;
	}
}
