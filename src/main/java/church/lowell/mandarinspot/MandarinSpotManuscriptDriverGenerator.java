/*
 * Builds a presentation folder from a Word manuscript. Templates are copied in, the document
 * becomes plain text, and that text becomes annotated HTML pages plus an aligned text file.
 * generate runs the Mandarin pass and writes MandarinSpotAnnotation.txt through
 * MandarinSpotToText. It then switches the shared language field to Cantonese and repeats the copy
 * and annotation steps. generateEnglish reuses the same instance state to copy the English assets
 * and write EnglishManuscript.html. copyFiles and generateAnnotation read the template folder,
 * target folder and language fields, so the setters must run first, as both entry points do.
 */
package church.lowell.mandarinspot;

import com.openspot.util.OFileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.StringTokenizer;

public class MandarinSpotManuscriptDriverGenerator {
	
	public static final String DEFAULT_TEMPLATE_FOLDER_PATH = "c:\\ileenumsci\\rsrc\\MandarinSpotTemplates\\";

	/**
	 * The first two arguments drive generate. The English pass runs only when four or more
	 * arguments are given, so a lone third argument is ignored.
	 */
	public static void main(String[] args) {
		try {
			MandarinSpotManuscriptDriverGenerator g = new MandarinSpotManuscriptDriverGenerator();
			g.generate(args[0], args[1]);
			if (args.length>3) {
				g.generateEnglish(args[2], args[3]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public void generate(String docxPath, String outpath) throws Exception {
		outpath = withTrailingSeparator(outpath);
		String nameWithoutExtension;
		{
			String name = new File(docxPath).getName();
			int idxOfPeriod = name.lastIndexOf(".");
			// Keeps the name up to the last period, so "a.b.docx" becomes "a.b". A name without a
			// period gives lastIndexOf -1, and substring throws.
			nameWithoutExtension = name.substring(0, idxOfPeriod);
		}
		// Both passes write the plain text to the same name in the output folder, for example
		// "out/Lecture2.txt" for "Lecture2.docx".
		String myScriptPath = outpath + nameWithoutExtension + ".txt";
		
		
		// Both paths must be set before copyFiles, which builds every source and destination name
		// by appending to them. On a fresh instance the language is still the constructor's
		// Mandarin.
		setTemplateFolderPath(resolveTemplateFolderPath());
		setTargetFolderPath( outpath );
		copyFiles();
		
		// This writes the whole document as text, with "[Slide:" markers normalized and an END
		// line appended, not only the script blocks.
		convertDocxFileToText(docxPath, myScriptPath);
		
		// generateAnnotation returns the bare generateHtml fragment rather than the templated
		// page, so the text file below is built from that fragment.
		String convertedToHTML = generateAnnotation(myScriptPath);
		String mandarinTextPath = outpath + "MandarinSpotAnnotation.txt";
		writeMandarinSpotTextFile( convertedToHTML, mandarinTextPath);
		
		// Cantonese changes only the copied stylesheet, script and template name, because the
		// markup comes from the same generator. Its page is written beside the Mandarin one, and
		// its returned fragment is not needed.
		setLanguage( MandarinSpotManuscriptDriverGenerator.CANTONESE);
		copyFiles();
		generateAnnotation(myScriptPath);
	}
	
	
	public void generateEnglish(String docxPath, String outpath) throws Exception {
		outpath = withTrailingSeparator(outpath);
		String nameWithoutExtension;
		{
			String name = new File(docxPath).getName();
			int idxOfPeriod = name.lastIndexOf(".");
			nameWithoutExtension = name.substring(0, idxOfPeriod);
		}
		String myScriptPath = outpath + nameWithoutExtension + ".txt";
		
		// The language is set before copyFiles so that the English stylesheet and script are
		// copied. The shared slideshow.html and config.js are copied again.
		setLanguage( MandarinSpotManuscriptDriverGenerator.ENGLISH);
		setTemplateFolderPath(resolveTemplateFolderPath());
		setTargetFolderPath( outpath );
		copyFiles();
		convertDocxFileToText(docxPath, myScriptPath);
		preProcessEnglishScript(myScriptPath, outpath + "EnglishManuscript.html");

	}

	/**
	 * Lookup order is: the mandarinspot.templates.path system property if it names an existing
	 * folder, then rsrc/MandarinSpotTemplates under the code location or its parent, then the
	 * fixed default. A jar in app/lib checks app/lib/rsrc/MandarinSpotTemplates and then
	 * app/rsrc/MandarinSpotTemplates, while a classes folder checks itself and the folder above
	 * it.
	 */
	private String resolveTemplateFolderPath() {
		String configuredPath = System.getProperty("mandarinspot.templates.path");
		if (configuredPath != null) {
			File configuredFolder = new File(configuredPath);
			if (configuredFolder.isDirectory()) {
				return withTrailingSeparator(configuredPath);
			}
		}

		// Any exception while resolving the code location, such as a null code source or a URI
		// that is not a file, falls through to the default.
		try {
			File sourceLocation = new File(MandarinSpotManuscriptDriverGenerator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			File sourceFolder = sourceLocation.isFile() ? sourceLocation.getParentFile() : sourceLocation;
			File[] candidateRoots = new File[] {
				sourceFolder,
				sourceFolder == null ? null : sourceFolder.getParentFile()
			};
			for (File candidateRoot : candidateRoots) {
				if (candidateRoot == null) {
					continue;
				}
				File candidateTemplates = new File(candidateRoot, "rsrc/MandarinSpotTemplates");
				if (candidateTemplates.isDirectory()) {
					return withTrailingSeparator(candidateTemplates.getAbsolutePath());
				}
			}
		} catch (Exception e) {
			// Fall back to the default path below.
		}

		return DEFAULT_TEMPLATE_FOLDER_PATH;
	}

	/**
	 * Either slash counts as a trailing separator, so "C:/x/" is returned unchanged while "out"
	 * gets the platform separator appended.
	 */
	private String withTrailingSeparator(String folderPath) {
		if (folderPath.endsWith("\\") || folderPath.endsWith("/")) {
			return folderPath;
		}
		return folderPath + File.separator;
	}
	
	/**
	 * Language codes compared by copyFiles and generateAnnotation. Any value other than CANTONESE
	 * or ENGLISH takes the Mandarin branch in copyFiles.
	 */
	static int MANDARIN = 0;
	static int CANTONESE = 1;
	static int ENGLISH = 2;
	static String ANNOTATION_TEMPLATE_CANTONESE = "MandarinSpotAnnotation-Cant.html";
	static String ANNOTATION_TEMPLATE_MANDARIN = "MandarinSpotAnnotation.html";
	
	int m_Language;
	
	String m_TemplateFolderPath;
	String m_TargetFolderPath;	
	/**
	 * This starts as the Mandarin template, and generateAnnotation may switch it to the Cantonese
	 * one. Nothing sets it back, so later calls on the same instance keep the Cantonese name.
	 */
	String m_AnnotationFilename = ANNOTATION_TEMPLATE_MANDARIN;
	String m_DictionaryFilename = "AnnotationDictionary.txt";
	
	public MandarinSpotManuscriptDriverGenerator() {
		m_Language = MandarinSpotManuscriptDriverGenerator.MANDARIN;
	}
	
	public void setLanguage(int language) {
		m_Language = language;
	}
	
	public void setTemplateFolderPath(String folderPath) {
		m_TemplateFolderPath = folderPath;
	}
	
	public void setTargetFolderPath(String folderPath) {
		m_TargetFolderPath = folderPath;
		new File(m_TargetFolderPath).mkdirs();
	}
	
	/**
	 * Copies the stylesheet and script that match m_Language, then the slideshow page and
	 * config.js shared by every language.
	 */
	public void copyFiles() throws Exception {
		if (m_Language == CANTONESE) {
			String source = m_TemplateFolderPath + "mandarinspot-cant.css";
			OFileUtil.copyFile(source, m_TargetFolderPath + "mandarinspot-cant.css", true);
			source = m_TemplateFolderPath + "render-cant.js";
			OFileUtil.copyFile(source, m_TargetFolderPath + "render-cant.js", true);	
		} else if (m_Language == ENGLISH) {
			OFileUtil.copyFile(m_TemplateFolderPath + "mandarinspot-eng.css", m_TargetFolderPath + "mandarinspot-eng.css", true);
			OFileUtil.copyFile(m_TemplateFolderPath + "render-eng.js", m_TargetFolderPath + "render-eng.js", true);
		}else {
			OFileUtil.copyFile(m_TemplateFolderPath + "mandarinspot.css", m_TargetFolderPath + "mandarinspot.css", true);
			OFileUtil.copyFile(m_TemplateFolderPath + "render.js", m_TargetFolderPath + "render.js", true);
		}

		OFileUtil.copyFile(m_TemplateFolderPath + "slideshow.html", m_TargetFolderPath + "slideshow.html", true);
		OFileUtil.copyFile(m_TemplateFolderPath + "config.js", m_TargetFolderPath + "config.js", true);
	}
	
	/**
	 * Runs the Word document preprocessor with script blocks enabled.
	 */
	public void preProcessDocxFile(String docxPath, String myScriptPath) throws Exception {
		DocxPreprocessor pre = new DocxPreprocessor();
		pre.setUseScriptBlocks(true);
		pre.generateMandarinSpotInputFile(docxPath, myScriptPath);
	}
	
	
	public String generateAnnotation(String myScriptPath) throws Exception {
		
		if (m_Language == CANTONESE) {
			m_AnnotationFilename = ANNOTATION_TEMPLATE_CANTONESE;
		}
		String html;
		String content;
		
		{
			StringBuffer sb = new StringBuffer();
			try (LineNumberReader lnr = new LineNumberReader(new FileReader(myScriptPath, StandardCharsets.UTF_8))) {
				String line = lnr.readLine();
				while (line != null) {
					// Blank and whitespace-only lines are dropped, so generateHtml never receives
					// an empty line and writes none of its empty-line breaks.
					if (line.trim().length() > 0 ) {
						sb.append(line);
						sb.append("\r\n");
					}
					line = lnr.readLine();
				}
			}
			String scriptText = sb.toString();
			
			html = PinyinHtmlGenerator.generateHtml(scriptText);
				
			content = html;
			
			
			System.out.println(content);
			
			// The template is read as UTF-8, as the result below is written.
			html = new String(Files.readAllBytes(Paths.get(m_TemplateFolderPath + m_AnnotationFilename)), StandardCharsets.UTF_8);
			// Every occurrence of the placeholder in the template receives the fragment.
			html = html.replace("##content##", content);
			
			html = html.replace("onclick=\"add(this)\"", "");	// Disable the MandarinSpot click handler.
			// These three replacements form a chain, so their order matters. A slide line arrives
			// as <span class="nann"><br>[Slide: x]</span> and becomes <span
			// class="nann">//<br>[Slide: x]</span>, then <span class="nann">//<br /></span><span
			// class='slide'>[Slide: x]</span>. The next replacement removes the leading empty
			// span. Ordinary line ends keep <br> and end up as //<br>.
			html = html.replace("<br>", "//<br>");
			html = html.replace("<br>[Slide:", "<br /></span><span class='slide'>[Slide:");

			html = html.replace("<span class=\"nann\">//<br /></span>", "");
			// The page is saved under the template's own file name, so the Mandarin and Cantonese
			// passes produce separate pages.
			String outpath = m_TargetFolderPath + m_AnnotationFilename;
			{

				OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream( outpath ), "UTF8");
				Writer w = new BufferedWriter( out );
				w.write( html );
				w.close();
			}
		}
		
		// The fragment returned here is untemplated, taken before any of the replacements above.
		return content;
		
	}
	
	private void writeMandarinSpotTextFile(String mandarinHTML, String outputPath) throws Exception {
		   // MandarinSpotToText turns the markup into pinyin rows over Chinese rows; the result is
		   // then written as UTF-8.
		   String convertedText = MandarinSpotToText.convert(mandarinHTML);
		   
           Writer writer = new BufferedWriter( new OutputStreamWriter( 
				new FileOutputStream( outputPath), "UTF8"));
           writer.write( convertedText );
           writer.close();	
	}
	
	
	
	
	
	/**
	 * Writes each non-slide line as one span per whitespace-separated token, followed by a "//"
	 * break span. Lines starting with "[Slide: " become a single slide span. The script is read
	 * and the page written in UTF-8.
	 */
	public void preProcessEnglishScript(String myScriptPath, String outputHTMLPath ) throws Exception {
		try (FileWriter fw = new FileWriter(outputHTMLPath, StandardCharsets.UTF_8)) {
			fw.write("<html>");
			fw.write("<head>\n\t<meta http-equiv=\"Content-Type\" content=\"; charset=utf-8\" />\n" + 
					"\t<link rel=\"stylesheet\" href=\"mandarinspot-eng.css\">\n" + 
					"\t<script src=\"render-eng.js\"></script>\n" + 
					"\t<script src=\"config.js\"></script>\n" + 
					"</head>\t");
			fw.write("<body onload=\"onBodyLoad();\"> ");
			fw.write("<div id=\"content\">");
			
			try (LineNumberReader lnr = new LineNumberReader(new FileReader(myScriptPath, StandardCharsets.UTF_8))) {
				String s = lnr.readLine();
				while (s != null) {
					s = s.trim();
					
					// Slide detection needs exactly one space after the colon, which
					// generateManuscriptTextFile enforces. The appended END line is not a slide
					// line, so it becomes a word span. Blank lines write nothing because they have
					// no tokens and zero length.
					if (!s.startsWith("[Slide: ")) {
						StringTokenizer st = new StringTokenizer(s);
						while (st.hasMoreTokens() ) {
							fw.write("<span class=\"word\">" + PinyinHtmlGenerator.escapeHtml(st.nextToken()) + " </span>");
						}
						if (s.length() > 0) {
							fw.write( "<span class=\"word\">//<br /></span>\r\n");
						}
					} else {
						fw.write("<span class=\"slide\">");
						fw.write(PinyinHtmlGenerator.escapeHtml(s));
						fw.write("</span>");
					}
					fw.flush();
					
					s = lnr.readLine();
				}
			}
			
			
			
			fw.write("</div>");
			fw.write("</body></html>");
		}
	}
	
	
	public void convertDocxFileToText(String docxPath, String myScriptPath) throws Exception {
		DocxPreprocessor pre = new DocxPreprocessor();
		// This uses the whole-document conversion, not the script-block one, so every paragraph
		// reaches the annotators.
		pre.generateManuscriptTextFile(docxPath, myScriptPath);			
	}	
}
