/*
 * Checks which external converter States picks for each kind of spectra input, and with which
 * options. Some tests run whole searches: searchReport expects the converter's name in
 * commands.log and scans 1 to 4 in the report. Others only build the command line: converter
 * renders it as the executable's file name followed by its arguments.
 */
package brataza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConvertersTest {

	private static String searchReport(Brataza brataza, String converter) throws Exception {
		assertEquals("[]", Runs.run(brataza).toString());
		String log = Runs.read(new File(brataza.workfolder_objs, "commands.log"));
		assertTrue(log.contains("/" + converter + ", "), log);
		String report = Runs.read(new File(brataza.workfolder_objs, "output"));
		for (int i = 1; i <= 4; i++)
			assertTrue(report.contains("scan=" + i + "\t"), report);
		return report;
	}

	@Test
	void brukerTimsTofFolder(@TempDir Path dir) throws Exception {
		Path tims = Files.createDirectories(dir.resolve("run.d"));
		Files.writeString(tims.resolve("analysis.tdf"), Runs.mgf(4));
		Brataza brataza = Runs.window(dir, "run.d/analysis.tdf", Runs.mgf(4));
		// The field decides the input, not the file Runs.window wrote, because runSearch copies
		// the field text into States.
		brataza.msfiles.setText(tims.toString());
		searchReport(brataza, "PMi-MSConvert");
		String rules = Runs.read(new File(brataza.workfolder_objs, "rules.txt"));
		// A timsTOF input must also bring its three patches into rules.txt.
		for (String patch : new String[] { "po_HybridPrecursor=1\n", "po_NumberMonosReturn=2\n", "set_one_ID_per_scan=1\n" })
			assertTrue(rules.contains(patch), rules);
	}

	@Test
	void mzmlFile(@TempDir Path dir) throws Exception {
		searchReport(Runs.window(dir, "run.mzML", Runs.mgf(4)), "msconvert-pmi");
	}

	@Test
	void watersFolderWithPico(@TempDir Path dir) throws Exception {
		Path waters = Files.createDirectories(dir.resolve("run.raw"));
		Files.writeString(waters.resolve("_FUNC001.DAT"), Runs.mgf(4));
		Brataza brataza = Runs.window(dir, "peaks.mgf", Runs.mgf(4));
		brataza.msfiles.setText(waters.toString());
		// These custom options send the Waters folder to the pico converter and add the
		// --mse_features step to the processor command.
		brataza.run_states.mod_text = "% Custom modification text below\nuse_pico=1\nuse_feature_finder=1";
		searchReport(brataza, "pmi_pico_console");
		assertTrue(Runs.read(new File(brataza.workfolder_objs, "commands.log")).contains("PMi-MSProcessor, --mse_features"));
	}

	private static String converter(States states, String spectra) {
		states.msfiles = spectra;
		String[] command = states.getConvertSpectraToSqliteCommandline().toStrings();
		// Only the executable's file name is kept, so the checks do not depend on the install
		// folder.
		return new File(command[0]).getName() + " " + String.join(" ", Arrays.copyOfRange(command, 1, command.length));
	}

	@Test
	void choiceOfConverter(@TempDir Path dir) throws IOException {
		States states = new States();
		Path waters = Files.createDirectories(dir.resolve("w.raw"));
		// By default, vendor files and Waters folders go to PMi-MSConvert and mgf to the byspec
		// maker; a byspec2 file needs no conversion, hence null.
		assertTrue(converter(states, dir.resolve("a.raw").toString()).startsWith("PMi-MSConvert "));
		assertTrue(converter(states, waters.toString()).startsWith("PMi-MSConvert "));
		assertTrue(converter(states, dir.resolve("a.mgf").toString()).startsWith("brataza_demo --make_byspec "));
		states.msfiles = dir.resolve("a.byspec2").toString();
		assertNull(states.getConvertSpectraToSqliteCommandline());

		// ms_convert=pwiz moves .raw and .wiff to msconvert-pmi, while .lcd and .wiff2 stay with
		// PMi-MSConvert.
		states.mod_text = "% Custom modification text below\nms_convert=pwiz";
		assertTrue(converter(states, dir.resolve("a.raw").toString()).startsWith("msconvert-pmi --byspec "));
		assertTrue(converter(states, dir.resolve("a.wiff").toString()).contains("peakPicking gauss:0.01:0:1000 1-"));
		assertTrue(converter(states, dir.resolve("a.lcd").toString()).startsWith("PMi-MSConvert "));
		assertTrue(converter(states, dir.resolve("a.wiff2").toString()).startsWith("PMi-MSConvert "));
	}

	@Test
	void pmiMsConvertOptions(@TempDir Path dir) {
		States states = new States();
		String spectra = dir.resolve("a.raw").toString();
		String command = converter(states, spectra);
		assertTrue(command.contains("--centroid-options CentroidSmoothType=0;"), command);
		assertFalse(command.contains("--msLevel") || command.contains("--calibration") || command.contains("--resample"), command);
		assertTrue(converter(states, dir.resolve("a.wiff").toString()).contains(" --centroid --centroid-options "));

		// Centroid type 5 adds CentroidMethod=pmi, precursor_assignments 0 adds an MS level range,
		// and the custom options become the calibration and resample flags.
		states.centroid_prefer_type = "5";
		states.precursor_assignments = "0";
		states.mod_text = "% Custom modification text below\ncalibration=1\nresample_ion_mobility_rate=2\nresample_retention_time_rate=3";
		command = converter(states, spectra);
		assertTrue(command.contains("--centroid-options CentroidMethod=pmi;CentroidSmoothType"), command);
		assertTrue(command.contains("--msLevel 2-"), command);
		assertTrue(command.contains("--calibration true"), command);
		assertTrue(command.endsWith("--resample-retention-time-rate 3 --resample-ion-mobility-rate 2 --fast-check"), command);

		// Type 9 drops the method, calibration=0 writes false, and a single resample rate adds no
		// resample flag.
		states.centroid_prefer_type = "9";
		states.mod_text = "% Custom modification text below\ncalibration=0\nresample_ion_mobility_rate=2";
		command = converter(states, spectra);
		assertTrue(command.contains("--centroid-options CentroidSmoothType"), command);
		assertTrue(command.contains("--calibration false"), command);
		assertFalse(command.contains("--resample"), command);
	}
}
