package church.lowell.mandarinspot;

import com.readpad.poi.ODocWriter;

import java.io.FileInputStream;
import java.io.FileWriter;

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
	
	public void generateMandarinSpotInputFile(String doxPath, String scriptPath) throws Exception {
	}
	
	/**
	 * Converts the .docx to plain text with ODocWriter. The text is written with FileWriter, so it
	 * uses the platform default charset rather than UTF-8.
	 */
	public void generateManuscriptTextFile(String inputDocPath, String outputScriptPath) throws Exception {
		FileInputStream fis = new FileInputStream(inputDocPath);
        XWPFDocument document = new XWPFDocument(fis);		
		
		ODocWriter dw = new ODocWriter();
		String docText = dw.getText(document);
		fis.close();
		// Forces a space after "[Slide:" so that startsWith("[Slide: ") tests later on match.
		// Input that already has a space gets a second one: "[Slide: x" becomes "[Slide:  x".
		docText = docText.replaceAll("\\[Slide:", "[Slide: ");
		// Appends a fixed end marker on its own line after the document text.
		String postamble = "\n\u4E00END\u4E00";
		docText = docText + postamble;
		
		FileWriter fw = new FileWriter(outputScriptPath);
		fw.write(docText);
		fw.close();
	}

}
