/*
 * Drives whole runs of a Brataza window through failures and checks that each one surfaces as a
 * dialog message, that Run comes back enabled, and that a later run still works. runWithEngine
 * swaps a shell script in as the engine under a temporary jar path, and starts a side thread that
 * can act while Runs.run blocks.
 */
package brataza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JDialog;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FailuresTest {

	private static Brataza textModeWindow(Path dir, String spectra) throws Exception {
		Brataza brataza = Runs.window(dir, "a.mgf", spectra);
		brataza.run_states.schema_version = "0";
		brataza.run_states.brataza_sqlite_enable = "0";
		return brataza;
	}

	/** Run with an engine that runs {@code script} in place of the search engine. */
	private static List<String> runWithEngine(Brataza brataza, Path dir, String script, Runnable whileRunning) throws Exception {
		String jarPath = MyUtils.getJarPath();
		// The script and a core count of 2 go under dir/install, and the jar path points there for
		// the run; the finally block restores the old path for later tests.
		Path engine = Files.createDirectories(dir.resolve("install/bin")).resolve("brataza_demo");
		Files.writeString(engine, "#!/bin/sh\n" + script + "\n");
		engine.toFile().setExecutable(true);
		Files.writeString(dir.resolve("install/available_cores.txt"), "2");
		MyUtils.setJarPath(dir.resolve("install").toString());
		try {
			new Thread(whileRunning).start();
			return Runs.run(brataza);
		} finally {
			MyUtils.setJarPath(jarPath);
		}
	}

	@Test
	void engineErrorMessageEndsTheRunAndANewRunStartsClean(@TempDir Path dir) throws Exception {
		// Three valid spectra come first, then one with no PEPMASS line, and the first message
		// must name that spectrum.
		Brataza brataza = textModeWindow(dir, Runs.mgf(3) + "BEGIN IONS\nTITLE=broken\nCHARGE=2+\n100.1 200\nEND IONS\n");
		List<String> messages = Runs.run(brataza);
		assertEquals("Spectrum broken has no precursor m/z.", messages.get(0), messages.toString());
		assertTrue(brataza.run_button.isEnabled());
		assertTrue(brataza.msfiles.isEnabled());

		// Reuses the same window with the spectra file rewritten as four valid spectra, so a
		// leftover from the failed run would show up here as a message.
		Files.writeString(Path.of(brataza.run_states.msfiles), Runs.mgf(4));
		assertEquals("[]", Runs.run(brataza).toString());
		assertEquals(5, Runs.read(new File(brataza.workfolder_objs, "output")).split("\n").length);
	}

	@Test
	void preparationFailureStopsTheRun(@TempDir Path dir) throws Exception {
		Brataza brataza = Runs.window(dir, "a.mgf", "BEGIN IONS\nTITLE=broken\nEND IONS\n");
		assertEquals("[Spectrum broken has no precursor m/z.]", Runs.run(brataza).toString());
		assertTrue(brataza.run_button.isEnabled());

		// The spectra are still broken, yet the test expects only the database message.
		brataza.dbfiles.setText(dir.resolve("missing.fasta").toString());
		assertEquals("[Database file not found: " + dir.resolve("missing.fasta") + "]", Runs.run(brataza).toString());

		brataza = Runs.window(dir, "empty.mgf", "");
		assertEquals("[Could not split the search of " + dir.resolve("empty.mgf") + " into chunks.]", Runs.run(brataza).toString());
	}

	@Test
	void failureWithoutErrorMessageShowsTheOutput(@TempDir Path dir) throws Exception {
		Brataza brataza = textModeWindow(dir, Runs.mgf(4));
		List<String> messages = runWithEngine(brataza, dir, "echo crashed >&2; exit 3", () -> { });
		assertTrue(messages.get(0).contains(" failed to do: "), messages.toString());
		boolean outputShown = false;
		// Runs.run closes only option-pane dialogs, so the output dialog should still be showing
		// here; disposing it keeps it out of the other tests.
		for (Window window : Window.getWindows()) {
			if (window instanceof JDialog && window.isShowing() && ((JDialog) window).getTitle().equals("Program output")) {
				outputShown = true;
				window.dispose();
			}
		}
		assertTrue(outputShown);
		assertTrue(brataza.run_button.isEnabled());
	}

	@Test
	void cancelKillsTheChunks(@TempDir Path dir) throws Exception {
		Brataza brataza = textModeWindow(dir, Runs.mgf(4));
		long start = System.currentTimeMillis();
		// exec makes sleep the engine process itself; the watcher waits for the chunks-started
		// label, then 200 ms more, before pressing Cancel.
		List<String> messages = runWithEngine(brataza, dir, "exec sleep 30", () -> {
			try {
				while (!brataza.progress_label.getText().contains("chunks started"))
					Thread.sleep(20);
				Thread.sleep(200);
			} catch (InterruptedException e) {
				return;
			}
			brataza.cancel_button.doClick();
		});
		// The run ends well inside the 30-second sleep, so the chunks were killed rather than
		// waited out.
		assertTrue(System.currentTimeMillis() - start < 20000);
		assertTrue(messages.contains("The process core=0 has been canceled."), messages.toString());
		assertTrue(brataza.run_button.isEnabled());
		assertTrue(!brataza.progress_diag.isVisible());
	}
}
