/*
 * Exercises whole searches through the window object. Runs.window builds a Brataza over a spectra
 * file written into a temporary folder. Runs.run runs the search and returns a list of reported
 * messages, where "[]" marks a clean run. The tests then inspect the work folder's report, chunk
 * folders, rule files and commands.log, and one test starts batch mode in a separate JVM.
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
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BratazaTest {

	@Test
	void errorsStopTheRun(@TempDir Path dir) throws Exception {
		Brataza brataza = Runs.window(dir, "a.mgf", Runs.mgf(2));
		brataza.run_states.maximum_missed_cleavages = "31";
		List<String> messages = Runs.run(brataza);
		assertEquals(1, messages.size());
		assertTrue(messages.get(0).contains("Missed cleavages input 31"), messages.get(0));
		// workfolder_objs stays null because the failed check returns before startSearch creates a
		// folder.
		assertNull(brataza.workfolder_objs);

		brataza = Runs.window(dir, "a.mgf", Runs.mgf(2));
		// The field is blanked rather than States, because runSearch copies the field text into
		// States before checking.
		brataza.msfiles.setText("");
		messages = Runs.run(brataza);
		assertEquals("[Missing spectra file. ]", messages.toString());
		assertNull(brataza.workfolder_objs);

		brataza = Runs.window(dir, "a.mgf", Runs.mgf(2));
		brataza.run_states.wildcard_min_mass = "1.5";
		messages = Runs.run(brataza);
		assertEquals("[Min/max wildcard search mass input 1.5/100 must be integers.\n]", messages.toString());
	}

	@Test
	void warningsLetTheRunGoOn(@TempDir Path dir) throws Exception {
		Brataza brataza = Runs.window(dir, "a.mgf", Runs.mgf(2));
		brataza.run_states.mod_text = "C[+57.021464], fixed\n% po_HybridPrecursor is for timsTOF data";
		List<String> messages = Runs.run(brataza);
		assertEquals(1, messages.size());
		assertTrue(messages.get(0).contains("obsolete format"), messages.get(0));
		assertTrue(new File(brataza.workfolder_objs, "output").exists());
	}

	@Test
	void timsTofFolderGetsItsPatches(@TempDir Path dir) throws Exception {
		// A .d folder holding analysis.tdf is the input that makes the checks ask for the three
		// patches asserted below.
		Path tims = Files.createDirectories(dir.resolve("x.d"));
		Files.writeString(tims.resolve("analysis.tdf"), "");
		States states = new States();
		states.msfiles = tims.toString();
		states.dbfiles = dir.resolve("db.fasta").toString();
		states.mod_text = "Oxidation / +15.994915 @ M | common2";
		Brataza brataza = new Brataza(states);
		assertTrue(CompletableFuture.supplyAsync(brataza::checkParameters).get());

		// The patches arrive as option lines after a custom-modification marker line that is added
		// to mod_text.
		String custom = States.optionsFromModText(states.mod_text);
		assertEquals("po_HybridPrecursor=1\npo_NumberMonosReturn=2\nset_one_ID_per_scan=1", custom);
		assertTrue(states.mod_text.startsWith("Oxidation / +15.994915 @ M | common2\n% Custom modification text below\n"));
		assertTrue(states.makeRule().contains("po_HybridPrecursor=1\n"));

		// patched parameters pass the checks again unchanged
		String patched = states.mod_text;
		assertTrue(CompletableFuture.supplyAsync(brataza::checkParameters).get());
		assertEquals(patched, states.mod_text);
	}

	@Test
	void defaultSqliteRunReportsEverySpectrum(@TempDir Path dir) throws Exception {
		Brataza brataza = Runs.window(dir, "a.mgf", Runs.mgf(5));
		// With default settings, five spectra give a six-line report (one line per scan plus one)
		// split over two chunks, each with its own Results.byrslt.
		assertEquals("[]", Runs.run(brataza).toString());
		File work = brataza.workfolder_objs;
		String report = Runs.read(new File(work, "output"));
		for (int i = 1; i <= 5; i++)
			assertTrue(report.contains("scan=" + i + "\t"), report);
		assertEquals(6, report.split("\n").length);
		assertEquals(2, brataza.num_chunks);
		for (int i = 0; i < 2; i++)
			assertTrue(new File(work, "chunk_" + i + "/Results.byrslt").exists());
	}

	@Test
	void textModeMergesTheChunks(@TempDir Path dir) throws Exception {
		Brataza brataza = Runs.window(dir, "a.mgf", Runs.mgf(5));
		// Schema 0 with sqlite disabled takes the non-sqlite branch; the checks expect each scan
		// exactly once in Results and in the CSV, with one header and one spectra line.
		brataza.run_states.schema_version = "0";
		brataza.run_states.brataza_sqlite_enable = "0";
		assertEquals("[]", Runs.run(brataza).toString());
		File work = brataza.workfolder_objs;
		// Two of the five spectra land in chunk 0.
		assertEquals(2, Runs.read(new File(work, "chunk_0/data_0.mgf")).split("BEGIN IONS").length - 1);
		String results = Runs.read(new File(work, "Results"));
		String csv = Runs.read(new File(work, "Results.tops.csv"));
		for (int i = 1; i <= 5; i++) {
			assertEquals(1, results.split("scan=" + i + "\t").length - 1, results);
			assertEquals(1, csv.split("scan=" + i + ",").length - 1, csv);
		}
		assertEquals(1, csv.split("Title,").length - 1, csv);
		assertEquals(1, results.split("---- Spectra: ").length - 1, results);
		assertTrue(results.contains("---- Spectra: " + brataza.run_states.msfiles + "\n"), results);
		assertEquals(6, Runs.read(new File(work, "output")).split("\n").length);

		// Three dta blocks, each a "mass charge" line followed by two peak lines and a blank line,
		// e.g. i=1 gives "1100.5 2".
		String dta = "";
		for (int i = 1; i <= 3; i++)
			dta += (1000.5 + i * 100) + " 2\n100.1 200\n237.2 300\n\n";
		brataza = Runs.window(dir, "b.dta", dta);
		brataza.run_states.schema_version = "0";
		brataza.run_states.brataza_sqlite_enable = "0";
		assertEquals("[]", Runs.run(brataza).toString());
		assertEquals(2, brataza.num_chunks);
		// Four report lines for three spectra, the same one-extra pattern as the mgf runs.
		assertEquals(4, Runs.read(new File(brataza.workfolder_objs, "output")).split("\n").length);
	}

	@Test
	void reverseChunkOrderStartsWithTheLastChunk(@TempDir Path dir) throws Exception {
		Brataza brataza = Runs.window(dir, "a.mgf", Runs.mgf(4));
		// The feature is set on States directly; the log must show chunk 1's commands before chunk
		// 0's.
		brataza.run_states.features_text = "reverse_chunk_order";
		assertEquals("[]", Runs.run(brataza).toString());
		String log = Runs.read(new File(brataza.workfolder_objs, "commands.log"));
		assertTrue(log.indexOf("chunk_id=1") < log.indexOf("chunk_id=0"), log);
		assertEquals(5, Runs.read(new File(brataza.workfolder_objs, "output")).split("\n").length);
	}

	@Test
	void batchStartRunsTheSearchAndExits(@TempDir Path dir) throws Exception {
		Path spectra = dir.resolve("a.mgf");
		Files.writeString(spectra, Runs.mgf(5));
		Files.writeString(dir.resolve("db.fasta"), Runs.FASTA);
		Path parameters = dir.resolve("p.byparms");
		Files.writeString(parameters, "SpectraFiles=" + spectra + "\nDatabaseFiles=" + dir.resolve("db.fasta") + "\nmin_chunk_size=2\n");
		// A separate JVM is needed because batch mode ends with System.exit; its user home is set
		// to the temporary folder.
		ProcessBuilder batch = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + dir,
				"-cp", System.getProperty("java.class.path"), "brataza.Brataza", "--batch", parameters.toString())
				.redirectErrorStream(true).redirectOutput(dir.resolve("batch.log").toFile());
		assertEquals(0, batch.start().waitFor(), Runs.read(dir.resolve("batch.log").toFile()));
		// The default suffix yields a folder ending in _Byonic, and exactly one is expected.
		File[] work = dir.toFile().listFiles((folder, name) -> name.endsWith("_Byonic"));
		assertEquals(1, work.length);
		assertEquals(6, Runs.read(new File(work[0], "output")).split("\n").length);
		assertTrue(new File(work[0], "chunk_1").isDirectory());

		// Without SpectraFiles the check fails, and showError exits with status 1.
		Files.writeString(parameters, "DatabaseFiles=" + dir.resolve("db.fasta") + "\n");
		assertEquals(1, batch.start().waitFor());
		assertTrue(Runs.read(dir.resolve("batch.log").toFile()).contains("Missing spectra file."));

		// The first spectrum has no precursor line, so the non-sqlite run exits with 1 and the
		// engine's message reaches the log.
		Files.writeString(spectra, "BEGIN IONS\nTITLE=broken\nCHARGE=2+\n100.1 200\nEND IONS\n" + Runs.mgf(3));
		Files.writeString(parameters, "SpectraFiles=" + spectra + "\nDatabaseFiles=" + dir.resolve("db.fasta")
				+ "\nmin_chunk_size=2\nschema_version=0\nbrataza_sqlite_enable=0\n");
		assertEquals(1, batch.start().waitFor());
		assertTrue(Runs.read(dir.resolve("batch.log").toFile()).contains("Spectrum broken has no precursor m/z."));
	}

	@Test
	void customChunkingRunsTheChunkersChunks(@TempDir Path dir) throws Exception {
		Brataza brataza = Runs.window(dir, "a.mgf", Runs.mgf(7));
		// Method 1 selects the custom chunker; seven spectra with at most three per chunk need
		// three chunks (7/3 rounded up).
		brataza.run_states.chunking_method = "1";
		brataza.run_states.max_chunk_size = "3";
		assertEquals("[]", Runs.run(brataza).toString());
		File work = brataza.workfolder_objs;
		assertTrue(Runs.read(new File(work, "chunk_rules.txt")).contains("cores = 2\n"));
		assertEquals(3, brataza.num_chunks);
		for (int i = 0; i < 3; i++)
			assertTrue(new File(work, "chunk_" + i + "/Results").exists());
		assertEquals(8, Runs.read(new File(work, "output")).split("\n").length);
	}

	@Test
	void schemaOneRunWithContaminantsAndDecoys(@TempDir Path dir) throws Exception {
		Brataza brataza = Runs.window(dir, "a.mgf", Runs.mgf(3));
		// Schema 1 keeps the sqlite branch but skips launchCombyner's merge, so the log must lack
		// --make_merged_bypqms.
		brataza.run_states.schema_version = "1";
		brataza.run_states.add_contaminants = "1";
		assertEquals("[]", Runs.run(brataza).toString());
		File work = brataza.workfolder_objs;
		String fasta = Runs.read(new File(work, "db.fasta"));
		int contaminants = Runs.read(new File(MyUtils.getContaminantDBFilename())).split(">").length - 1;
		// Decoys double every entry, contaminants included: (3 user proteins + contaminants) × 2.
		assertEquals(2 * (3 + contaminants), Brataza.fastaSize);
		assertEquals(Brataza.fastaSize, fasta.split(">").length - 1);
		// The decoy keeps the whole header after "Reverse_" and reverses the one-line sequence.
		assertTrue(fasta.contains(">Reverse_P1 first\nQRSFHSKVFSIQRQKAIYATKM\n"), fasta);

		String log = Runs.read(new File(work, "commands.log"));
		assertTrue(log.contains("--make_protein_sqlite"), log);
		assertTrue(log.contains("--make_spectra_sqlite"), log);
		assertTrue(log.contains("a.mgf.byspec"), log);
		assertFalse(log.contains("--make_merged_bypqms"), log);
		assertEquals(4, Runs.read(new File(work, "output")).split("\n").length);
	}
}
