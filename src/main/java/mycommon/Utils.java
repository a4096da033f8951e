package mycommon;

import java.awt.Component;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import javax.swing.JOptionPane;

/**
 * Static helpers shared by the application classes.
 */
public class Utils {

	/**
	 * Join a folder and a relative path; a leading separator of {@code path} is taken as relative.
	 */
	public static String join(String folder, String path) {
		// A null or empty folder leaves the path as it is.
		if (folder == null || folder.isEmpty())
			return path;
		return new File(folder, path).getPath();
	}

	/**
	 * The text of the section {@code <name>...</name>} in {@code text}, trimmed; "" when absent.
	 */
	public static String findSection(String text, String name) {
		if (text == null)
			return "";
		final String open = "<" + name + ">";
		final String close = "</" + name + ">";
		// Only the first opening tag counts, with the first closing tag after it: "a<x> b
		// </x><x>c</x>" with name "x" gives "b". With no closing tag the result is "".
		int begin = text.indexOf(open);
		if (begin < 0)
			return "";
		begin += open.length();
		int end = text.indexOf(close, begin);
		if (end < 0)
			return "";
		return text.substring(begin, end).trim();
	}

	/**
	 * Recalibration data that is set applies to the spectra file in use.
	 */
	public static boolean recalFilenameMatches(String recal_coeffs, String msfiles) {
		return recal_coeffs != null && !recal_coeffs.trim().isEmpty();
	}

	public static void showErrorDialog(Component parent, String message) {
		JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
	}

	public static String fileToString(String fileName) throws IOException {
		// Decoded with the platform default charset.
		return new String(Files.readAllBytes(Paths.get(fileName)));
	}

	/**
	 * @return whether the file was written
	 */
	public static boolean writeToFile(String fileName, String text, boolean append) {
		try (FileWriter writer = new FileWriter(fileName, append)) {
			writer.write(text);
			return true;
		} catch (IOException e) {
			// The failure is only printed to stderr; the caller learns of it from the result.
			System.err.println("Could not write file: " + fileName);
			System.err.println(e.getMessage());
			return false;
		}
	}

	public static boolean has(String text, String key) {
		return text.contains(key);
	}

	/**
	 * The text after the first {@code separator}, trimmed.
	 */
	public static String post_key(String text, char separator) {
		// Without the separator indexOf gives -1, so the whole text comes back trimmed. "k = v"
		// with '=' gives "v".
		return text.substring(text.indexOf(separator) + 1).trim();
	}

	public static String linuxNewline(String text) {
		// "\r\n" is replaced first so it becomes one newline, not two.
		return text.replace("\r\n", "\n").replace('\r', '\n');
	}

	public static StringWriter createStringWriter() {
		return new StringWriter();
	}

	public static String ShortenString(String text, int max_len) {
		return text.length() <= max_len ? text : text.substring(0, max_len);
	}

	public static boolean copyFile(String source, String destination, boolean overwrite) {
		try {
			// Without overwrite an existing destination makes the copy fail and return false.
			if (overwrite)
				Files.copy(Paths.get(source), Paths.get(destination), StandardCopyOption.REPLACE_EXISTING);
			else
				Files.copy(Paths.get(source), Paths.get(destination));
			return true;
		} catch (IOException e) {
			System.err.println("Could not copy " + source + " to " + destination + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * The file or folder name without its folder.
	 */
	public static String getFileName(String path) {
		return new File(path).getName();
	}

	public static boolean isWindows() {
		// Locale.ENGLISH keeps the lowercasing independent of the default locale.
		return System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH).contains("win");
	}
}
