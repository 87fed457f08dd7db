package com.openspot.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the OpenSpot file utilities, which no registry serves. Only copyFile is called.
 */
public class OFileUtil {

	/**
	 * Copies one file. An existing target is replaced when overwrite is set and kept otherwise.
	 */
	public static void copyFile(String from, String to, boolean overwrite) throws IOException {
		Path target = Paths.get(to);
		if (!overwrite && Files.exists(target)) {
			return;
		}
		Files.copy(Paths.get(from), target, StandardCopyOption.REPLACE_EXISTING);
	}
}
