package church.lowell.mandarinspot;

import com.readpad.poi.ODocWriter;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

public class DocxPreprocessor {
	
	
	public static void main(String[] args) {
		try {
			String inputDocPath = "D:\\localdocuments\\tts\\Theology1\\Lecture02\\TTS_T1_Lecture2.docx";
			String outputScriptPath = "D:\\localdocuments\\tts\\Theology1\\Lecture02\\TTS_T1_Lecture2.txt";
			
			DocxPreprocessor pre = new DocxPreprocessor();
			pre.generateMandarinSpotInputFile(inputDocPath, outputScriptPath);
			System.out.println("DONE");
		} catch (Exception e ) {
			e.printStackTrace();
		}

	}
	
	static String START_SCRIPT_BLOCK = "{{";
	static String END_SCRIPT_BLOCK = "}}";
	
	boolean m_UseScriptBlocks = true;

	public void setUseScriptBlocks(boolean useScriptBlocks) {
		m_UseScriptBlocks = useScriptBlocks;
	}

	public DocxPreprocessor() {
	}
	
	/**
	 * Writes the text to annotate, in UTF-8: the whole document, or with script blocks on, only the
	 * text inside each {{ ... }} block, in order, each block ending a line.
	 */
	public void generateMandarinSpotInputFile(String docxPath, String scriptPath) throws Exception {
		String docText;
		try (FileInputStream fis = new FileInputStream(docxPath); XWPFDocument document = new XWPFDocument(fis)) {
			docText = new ODocWriter().getText(document);
		}
		
		if (m_UseScriptBlocks) {
			StringBuilder sb = new StringBuilder();
			int start = docText.indexOf(START_SCRIPT_BLOCK);
			while (start >= 0) {
				int end = docText.indexOf(END_SCRIPT_BLOCK, start + START_SCRIPT_BLOCK.length());
				if (end < 0) {
					break;
				}
				sb.append(docText.substring(start + START_SCRIPT_BLOCK.length(), end).trim()).append("\n");
				start = docText.indexOf(START_SCRIPT_BLOCK, end + END_SCRIPT_BLOCK.length());
			}
			docText = sb.toString();
		}
		Files.writeString(Paths.get(scriptPath), docText, StandardCharsets.UTF_8);
	}
	
	/**
	 * Converts the .docx to plain text with ODocWriter. The text is written in UTF-8.
	 */
	public void generateManuscriptTextFile(String inputDocPath, String outputScriptPath) throws Exception {
		String docText;
		try (FileInputStream fis = new FileInputStream(inputDocPath); XWPFDocument document = new XWPFDocument(fis)) {
			ODocWriter dw = new ODocWriter();
			docText = dw.getText(document);
		}
		// Forces exactly one space after "[Slide:" so that startsWith("[Slide: ") tests later on
		// match: "[Slide:x" and "[Slide:  x" both become "[Slide: x".
		docText = docText.replaceAll("\\[Slide: *", "[Slide: ");
		// Appends a fixed end marker on its own line after the document text.
		String postamble = "\n\u4E00END\u4E00";
		docText = docText + postamble;
		
		FileWriter fw = new FileWriter(outputScriptPath, StandardCharsets.UTF_8);
		fw.write(docText);
		fw.close();
	}

}
