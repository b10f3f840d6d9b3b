package uk.gov.alleza.maestro.common.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.stream.Collectors;

public class StringUtils {

	/**
	 * Joins the key and its subkeys with the separator, e.g. "Default", "OutputFile" gives
	 * "Default.OutputFile".
	 */
	public static String concatWith(String separator, String key, String... subkeys) {
		StringBuilder stringBuilder = new StringBuilder(key);
		for (String subkey : subkeys) {
			stringBuilder.append(separator).append(subkey);
		}
		return stringBuilder.toString();
	}

	/**
	 * The file's lines joined with "\n" and no trailing newline, or null when it cannot be read.
	 */
	public static String readFile(String filename) {
		try (BufferedReader reader = new BufferedReader(new FileReader(filename))) {
			return reader.lines().collect(Collectors.joining("\n"));
		} catch (IOException | UncheckedIOException e) {
			return null;
		}
	}

	/**
	 * A figure that does not parse gives the largest double, so it fails an upper limit.
	 */
	public static double parseDoubleOrMax(String value) {
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException | NullPointerException e) {
			return Double.MAX_VALUE;
		}
	}

	/**
	 * A figure that does not parse gives the lowest double, so it fails a lower limit.
	 */
	public static double parseDoubleOrMin(String value) {
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException | NullPointerException e) {
			return -Double.MAX_VALUE;
		}
	}

	private StringUtils() {}
}
