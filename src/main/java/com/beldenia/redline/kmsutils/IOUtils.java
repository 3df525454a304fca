/*
 * Reads a whole file as UTF-8 text and trims surrounding whitespace and line breaks; an unreadable
 * file throws IOException.
 */
package com.beldenia.redline.kmsutils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class IOUtils {

	/**
	 * The file's text (UTF-8), trimmed.
	 */
	static public String readFile(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
	}
}
