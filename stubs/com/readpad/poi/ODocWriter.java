package com.readpad.poi;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * Stand-in for the ReadPad POI document writer, which no registry serves. Only getText is
 * called; it hands on to POI's own extractor, which gives the paragraphs one a line.
 */
public class ODocWriter {

	@SuppressWarnings("resource")
	public String getText(XWPFDocument document) {
		// The extractor is not closed: that would close the caller's document.
		return new XWPFWordExtractor(document).getText();
	}
}
