/*
 * Builds test inputs (MGF spectra text and a three-protein FASTA), opens a window on them, and
 * runs searches by polling until Run is enabled again. closeDialogs collects and disposes
 * option-pane dialogs, so their messages become a list that tests can assert on.
 */
package brataza;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Test helpers: input files, a window on them, and its Run button pressed the way a user does.
 */
class Runs {
	static final String FASTA = ">P1 first\nMKTAYIAKQRQISFVKSHFSRQ\n>P2 second\nMSDKPDMAEIEKFDKSKLKKTET\n>P3 third\nMAGRSGDSDEELIRTVRLIK\n";

	static {
		// Runs once at class load, before any window exists: user.home is moved to a temp folder,
		// and the install folder gets a core count of 2.
		System.setProperty("user.home", System.getProperty("java.io.tmpdir") + "/brataza-test-home");
		try {
			Files.writeString(Path.of(MyUtils.getJarPath(), "available_cores.txt"), "2");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Each spectrum has charge 2+, three fixed peaks and a PEPMASS of 400 + 57.3·i, about 457.3
	 * for i=1; a count of 0 gives an empty string.
	 */
	static String mgf(int count) {
		String text = "";
		for (int i = 1; i <= count; i++)
			text += "BEGIN IONS\nTITLE=scan=" + i + "\nPEPMASS=" + (400 + i * 57.3) + " 1000\nCHARGE=2+\n"
					+ "100.1 200\n237.2 300\n350.3 400\nEND IONS\n";
		return text;
	}

	/** A window on spectra {@code spectraName} (with {@code spectra} text) and the three-protein database. */
	static Brataza window(Path folder, String spectraName, String spectra) throws IOException {
		Path ms = folder.resolve(spectraName);
		Files.writeString(ms, spectra);
		Files.writeString(folder.resolve("db.fasta"), FASTA);
		States states = new States();
		states.msfiles = ms.toString();
		states.dbfiles = folder.resolve("db.fasta").toString();
		states.min_chunk_size = "2";
		return new Brataza(states);
	}

	/** Press Run and wait for the search to complete; the messages of the dialogs shown meanwhile are closed. */
	static List<String> run(Brataza brataza) throws InterruptedException {
		// Clears dialogs left over from earlier steps, so they are not counted as this run's
		// messages.
		closeDialogs();
		List<String> messages = new ArrayList<String>();
		brataza.run_button.doClick();
		long deadline = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
			messages.addAll(closeDialogs());
			// The && binds before the ||, so the run ends once Run is enabled and either the label
			// reports completion or a message has arrived; the extra 300 ms catches dialogs shown
			// just after.
			if (brataza.run_button.isEnabled() && brataza.progress_label.getText().startsWith("Search complete")
					|| brataza.run_button.isEnabled() && !messages.isEmpty()) {
				Thread.sleep(300);
				messages.addAll(closeDialogs());
				return messages;
			}
		}
		throw new AssertionError("The search did not end; messages: " + messages);
	}

	static List<String> closeDialogs() {
		List<String> messages = new ArrayList<String>();
		for (Window window : Window.getWindows()) {
			// Only showing dialogs whose first content component is a JOptionPane count, and
			// String.valueOf turns a null message into "null".
			if (window instanceof JDialog && window.isShowing()
					&& ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane) {
				messages.add(String.valueOf(((JOptionPane) ((JDialog) window).getContentPane().getComponent(0)).getMessage()));
				window.dispose();
			}
		}
		return messages;
	}

	static String read(File file) throws IOException {
		return Files.readString(file.toPath());
	}
}
