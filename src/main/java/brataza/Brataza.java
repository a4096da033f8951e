/*
 * Drives one search, either from the main window or in batch mode. The window's fields are copied
 * into the shared States, which is then checked and patched. A numbered work folder is created,
 * the protein database is rewritten into it, and external commands prepare the spectra and queries
 * before a Dispatcher thread runs the chunks and calls launchCombyner at the end. Stdout and
 * stderr are replaced process-wide by streams that echo to the real consoles and keep copies, so a
 * failing command's error_message section can be read back from stderr. In batch mode, errors exit
 * with status 1 and completion exits with 0, in place of dialogs.
 */
package brataza;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import mycommon.JournalingExecutor;
import mycommon.Utils;
import mycommon.validator.RegexFunctions;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.output.TeeOutputStream;

/**
 * The main window: runs a search of a spectra file against a protein database with the loaded parameters.
 */
public class Brataza extends JFrame {

	static final String version = "Brataza 1.0";

	/**
	 * Captured at class load, before any constructor replaces System.out and System.err, so
	 * CapturedStream always writes to the real consoles, even if a second window is built.
	 */
	private static final PrintStream original_out = System.out;
	private static final PrintStream original_err = System.err;

	/**
	 * Number of proteins written by the last writeDatabase, decoys and contaminants included;
	 * static, so it keeps its value across windows in one JVM, and the tests read it.
	 */
	static int fastaSize = 0;
	/**
	 * Display name from the last requestActivationInfo call; empty until a search has asked for
	 * activation.
	 */
	static String activation_name = "";

	States run_states;
	File workfolder_objs;
	/**
	 * Set by main for --batch: showError then exits with status 1, launchCombyner exits with 0,
	 * and the progress dialog and warning dialogs are never opened.
	 */
	boolean exitAfterRun = false;
	int[] multicore_progress;
	int num_chunks = 0;
	int cores_used = 0;

	boolean stderr_save_enable = false;
	String stderr_save = "";
	/**
	 * mystderr is cleared at the start of each runSearch, so error_message lookups see only the
	 * current search; system_out is never cleared and feeds getSystemOutDiag.
	 */
	private final StringBuffer mystderr = new StringBuffer();
	private final StringBuffer system_out = new StringBuffer();

	JTextField msfiles = new JTextField(40);
	JTextField dbfiles = new JTextField(40);
	JTextField outputfolder_text = new JTextField(40);
	JEditorPane params_view = new JEditorPane("text/html", "");
	JButton run_button = new JButton("Run");

	JDialog progress_diag;
	JLabel progress_label = new JLabel("Preparing the search...");
	JProgressBar progressbar = new JProgressBar(0, 100);
	JButton cancel_button = new JButton("Cancel");

	/**
	 * Null until startSearch builds it, and reset at each runSearch, so Cancel during preparation
	 * cannot stop a previous search's dispatcher.
	 */
	private Dispatcher dispatcher = null;

	public Brataza(States states) {
		super(version);
		run_states = states;
		// Autoflush makes each println reach CapturedStream at once; the replacement is
		// process-wide, so output from any thread, including the command pumps in execute, is
		// captured.
		System.setOut(new PrintStream(new CapturedStream(original_out, false), true));
		System.setErr(new PrintStream(new CapturedStream(original_err, true), true));

		msfiles.setText(states.msfiles);
		dbfiles.setText(states.dbfiles);
		outputfolder_text.setText(states.outputfolder_text);
		params_view.setEditable(false);
		params_view.setText(states.toStringHTML());
		params_view.setCaretPosition(0);

		JPanel files = new JPanel(new GridLayout(3, 2));
		files.add(new JLabel("Spectra file"));
		files.add(msfiles);
		files.add(new JLabel("Protein database"));
		files.add(dbfiles);
		files.add(new JLabel("Output folder"));
		files.add(outputfolder_text);
		getContentPane().add(files, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(params_view), BorderLayout.CENTER);
		getContentPane().add(run_button, BorderLayout.SOUTH);
		// The search runs on its own thread so the blocking external commands do not freeze the
		// event thread.
		run_button.addActionListener(e -> new Thread(this::runSearch).start());
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setSize(700, 600);

		progress_diag = new JDialog(this, "Search progress", false);
		JPanel progress = new JPanel(new GridLayout(3, 1));
		progress.add(progress_label);
		progress.add(progressbar);
		progress.add(cancel_button);
		progress_diag.getContentPane().add(progress);
		progress_diag.setSize(700, 150);
		cancel_button.addActionListener(e -> {
			// An enabled Run button means no search is running, so Cancel only hides the dialog;
			// otherwise it asks the dispatcher to terminate.
			if (run_button.isEnabled())
				progress_diag.setVisible(false);
			else if (dispatcher != null)
				dispatcher.terminate();
		});
	}

	/**
	 * Keeps what the program's stdout and stderr receive, and passes it on.
	 */
	private class CapturedStream extends OutputStream {
		private final PrintStream target;
		private final boolean is_stderr;

		CapturedStream(PrintStream target, boolean is_stderr) {
			this.target = target;
			this.is_stderr = is_stderr;
		}

		@Override
		public void write(int b) {
			// Single bytes go through the array form, so all capturing happens in one method.
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public synchronized void write(byte[] b, int off, int len) {
			// Bytes reach the real console first, then the full log, and for stderr also the
			// per-search buffer; each call decodes its bytes with the default charset.
			target.write(b, off, len);
			String s = new String(b, off, len);
			system_out.append(s);
			if (is_stderr) {
				mystderr.append(s);
				if (stderr_save_enable)
					stderr_save += s;
			}
		}
	}

	/**
	 * The stderr received since the current search started.
	 */
	String getMystderr() {
		return mystderr.toString();
	}

	JDialog getSystemOutDiag() {
		// The text is a snapshot of everything printed so far; later output does not update an
		// open dialog.
		JDialog dialog = new JDialog(this, "Program output", false);
		JTextArea text = new JTextArea(system_out.toString(), 25, 80);
		text.setEditable(false);
		dialog.getContentPane().add(new JScrollPane(text));
		dialog.pack();
		return dialog;
	}

	void open_dialog(JDialog dialog) {
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
	}

	void enableMainGUI(boolean enable) {
		msfiles.setEnabled(enable);
		dbfiles.setEnabled(enable);
		outputfolder_text.setEnabled(enable);
		// The Run button's enabled state doubles as the "no search running" flag read by the
		// Cancel handler.
		run_button.setEnabled(enable);
	}

	ActivationFlexera requestActivationInfo() {
		// A new activation is built on every call, so the stored preferences are read again each
		// time.
		ActivationFlexera activation = new ActivationFlexera();
		activation_name = activation.getUserDisplayName();
		return activation;
	}

	boolean is_reverse_chunk_order() {
		// True when the parameters' debug features include the exact line reverse_chunk_order; the
		// test expects chunk 1's commands to be logged before chunk 0's.
		return run_states.getUIDebugFeatures().hasFeature("reverse_chunk_order");
	}

	private void showError(String message) {
		System.err.println(message);
		// In batch mode the message goes to stderr (and so to the batch log) and the process exits
		// before any dialog.
		if (exitAfterRun)
			System.exit(1);
		Utils.showErrorDialog(this, message);
	}

	/**
	 * Check the parameters: errors stop the search, warnings are shown and the search goes on with the patches
	 * that the checks ask for.
	 */
	boolean checkParameters() {
		// messages[0] collects warnings and messages[1] errors; validateState runs only when the
		// basic argument check found no error, and it fills the same array.
		String[] messages = { "", run_states.validArguments() };
		if (messages[1].isEmpty())
			RegexFunctions.validateState(run_states, messages, new String[1]);
		if (!messages[1].isEmpty()) {
			// An error returns before any patch, so States stays unpatched and no work folder is
			// made.
			showError(messages[1]);
			return false;
		}
		if (!messages[0].isEmpty()) {
			System.err.println("Warning: " + messages[0]);
			if (!exitAfterRun)
				JOptionPane.showMessageDialog(this, messages[0], "Warning", JOptionPane.WARNING_MESSAGE);
		}
		// Patches are applied whether or not warnings were shown; the timsTOF test expects a
		// second check of patched parameters to leave mod_text unchanged.
		run_states.statePatcher().applyDesiredPatches();
		return true;
	}

	/**
	 * Run the search with the parameters of the window; the chunks go on in their own threads.
	 */
	void runSearch() {
		enableMainGUI(false);
		// Clearing here keeps execute from reporting an error_message left over from an earlier
		// search.
		mystderr.setLength(0);
		dispatcher = null;
		// The trimmed field texts overwrite States before the checks, so the checks and every
		// later command see what the user typed.
		run_states.msfiles = msfiles.getText().trim();
		run_states.dbfiles = dbfiles.getText().trim();
		run_states.outputfolder_text = outputfolder_text.getText().trim();
		if (!checkParameters()) {
			enableMainGUI(true);
			return;
		}
		// The autosave is written only after the checks pass, so main's loadAutosave starts from
		// the last accepted parameters.
		run_states.saveAutosave(version);
		params_view.setText(run_states.toStringHTML());
		params_view.setCaretPosition(0);
		try {
			startSearch();
		} catch (IOException e) {
			searchFailed(e.getMessage());
		}
	}

	void searchFailed(String message) {
		// In batch mode showError exits, so the steps below run only in window mode.
		showError(message);
		progress_diag.setVisible(false);
		enableMainGUI(true);
	}

	private void progress(String text) {
		// Progress text also goes to stderr, and so into mystderr and the batch log.
		System.err.println(text);
		progress_label.setText(text);
	}

	private void startSearch() throws IOException {
		String folder = run_states.outputfolder_text;
		// An empty output folder falls back to the spectra file's folder, e.g. /data/a.mgf gives
		// /data.
		if (folder.isEmpty())
			folder = new File(run_states.msfiles).getAbsoluteFile().getParent();
		// results_suffix is a template: [spec] becomes the spectra base name and [date] the local
		// time as yyyyMMdd_HHmmss, e.g. "[spec]_Byonic" with a.mgf gives a_Byonic.
		String name = run_states.results_suffix.replace("[spec]", FilenameUtils.getBaseName(run_states.msfiles))
				.replace("[date]", new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()));
		File base = new File(folder, name).getAbsoluteFile();
		workfolder_objs = base;
		// An existing folder is never reused: if a_Byonic exists, a_Byonic_2, then a_Byonic_3 and
		// so on are tried.
		for (int i = 2; workfolder_objs.exists(); i++)
			workfolder_objs = new File(base.getPath() + "_" + i);
		workfolder_objs.mkdirs();
		run_states.workfolder = workfolder_objs;
		// The command journal goes to commands.log in the work folder, which the tests read to
		// check which commands ran and in what order.
		JournalingExecutor.setLogFileName(new File(workfolder_objs, "commands.log").getPath());

		progressbar.setValue(0);
		// The dialog is opened on the event thread, since startSearch runs on the search thread.
		if (!exitAfterRun)
			SwingUtilities.invokeLater(() -> open_dialog(progress_diag));
		progress("Preparing the protein database...");
		// The database must be written first: it sets newFastaLocation, which the sqlite
		// conversion below reads.
		writeDatabase();

		ActivationFlexera activation = requestActivationInfo();
		writeFile("rules.txt", run_states.makeRule());
		writeFile("rules_friendly.txt", run_states.makeRuleUserFriendlyStr(version));
		// params.byparms records the parameters as run, after patches and with the work folder
		// set.
		run_states.save(new File(workfolder_objs, "params.byparms").getPath(), version);

		// The sqlite branch converts and prepares the spectra and queries before dispatch; the
		// other branch builds the Dispatcher with -1 spectra, schema 0 and no chunk count.
		if (run_states.isSqliteVersion()) {
			progress("Converting the protein database...");
			execute(run_states.getConvertFastaToSqliteCommandline(run_states.makeSqliteFastaFilename(run_states.newFastaLocation)));
			progress("Converting the spectra...");
			CommandLine convert = run_states.getConvertSpectraToSqliteCommandline();
			// A null converter means the input needs no conversion (the converter test shows this
			// for a .byspec2 file), so the file is copied instead.
			if (convert != null)
				execute(convert);
			else if (!run_states.copyByspec2())
				throw new IOException("Could not copy the spectra file " + run_states.msfiles);

			progress("Processing the spectra...");
			// Each optional processing step runs only when its processor command is not null,
			// since executeIfAny returns false on null.
			if (run_states.getPrecursorAssignmentIndex() > 0)
				executeIfAny(run_states.getMakeProcessor(States.ProcessorRunType.ComputePrecursorChargeMass));
			// The lock mass list triggers calibration unless, once trimmed, it is blank or the
			// literal "None".
			if (!run_states.lock_mass_list.trim().isEmpty() && !run_states.lock_mass_list.trim().equals("None"))
				executeIfAny(run_states.getMakeProcessor(States.ProcessorRunType.ComputeLockMassCalibrate));
			if (!run_states.peakFilterTextPane.trim().isEmpty()) {
				writeFile("filter_ms_rules.txt", run_states.makeFilterMsRule());
				String spectra = run_states.getSqliteSpectraName();
				// The filter writes to spectra + ".tmp", which replaces the original only when the
				// command ran; a failed command has already thrown in execute.
				if (executeIfAny(run_states.getMakeProcessor(States.ProcessorRunType.ComputeFilterMS)))
					Files.move(new File(spectra + ".tmp").toPath(), new File(spectra).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}

			progress("Making the queries...");
			execute(run_states.getMakeByqrsCommandLine());
			// The count is the last integer anywhere in the command's stdout, e.g. "spectra: 5"
			// gives 5; output without any digits aborts the search.
			int spectra = lastNumber(execute(run_states.getSpectraNumberCommandLine()));
			int chunks = 0;
			// Custom chunking writes chunk_rules.txt with the core count and takes the number of
			// chunks from the chunker's last printed number; otherwise chunks stays 0.
			if (run_states.isCustomChunking()) {
				writeFile("chunk_rules.txt", run_states.makeChunkRule(MyUtils.getAvailableCoresWithOverride()));
				chunks = lastNumber(execute(run_states.getChunkerCommandline()));
			}
			// Schema version 2 is passed as 2, and every other version as 1.
			dispatcher = new Dispatcher(this, spectra, run_states.isSchemaVersion2() ? 2 : 1, chunks);
		} else {
			dispatcher = new Dispatcher(this, -1, 0, 0);
		}
		dispatcher.setMinChunkSize(MyUtils.toIntegerUnsafe(run_states.min_chunk_size, 500));
		dispatcher.setMaxChunkSize(MyUtils.toIntegerUnsafe(run_states.max_chunk_size, 20000));
		progress("Running multiple cores... please wait");
		Thread thread = new Thread(dispatcher);
		// The dispatcher gets its thread before starting; startSearch then returns while the
		// chunks run, and the end of the search arrives through launchCombyner.
		dispatcher.setRunThread(thread);
		thread.start();
	}

	/**
	 * Write the search database: the user's proteins, the common contaminants and reversed decoys as the
	 * parameters ask.
	 */
	private void writeDatabase() throws IOException {
		// E.g. three proteins with decoys and no contaminants give six entries: P1 to P3, then
		// Reverse_P1 to Reverse_P3 with reversed sequences.
		List<String[]> proteins = readFasta(run_states.dbfiles);
		if (run_states.isAddContaminants())
			proteins.addAll(readFasta(MyUtils.getContaminantDBFilename()));
		if (run_states.isAddDecoys()) {
			// Looping over a copy avoids ConcurrentModificationException and keeps decoys from
			// being made of decoys; contaminants, added first, get decoys too.
			for (String[] protein : new ArrayList<String[]>(proteins))
				proteins.add(new String[] { "Reverse_" + protein[0], new StringBuilder(protein[1]).reverse().toString() });
		}
		StringBuilder fasta = new StringBuilder();
		for (String[] protein : proteins)
			fasta.append('>').append(protein[0]).append('\n').append(protein[1]).append('\n');
		fastaSize = proteins.size();
		// The file keeps the database's own file name, e.g. db.fasta, inside the work folder.
		run_states.newFastaLocation = writeFile(Utils.getFileName(run_states.dbfiles), fasta.toString());
	}

	private static List<String[]> readFasta(String fileName) throws IOException {
		// Header text after '>' is trimmed, sequence lines are trimmed and joined, and lines
		// before the first header are dropped.
		List<String[]> proteins = new ArrayList<String[]>();
		// A missing file raises IOException, which runSearch reports through searchFailed.
		if (!new File(fileName).isFile())
			throw new IOException("Database file not found: " + fileName);
		for (String line : Utils.linuxNewline(Utils.fileToString(fileName)).split("\n")) {
			if (line.startsWith(">"))
				proteins.add(new String[] { line.substring(1).trim(), "" });
			else if (!proteins.isEmpty())
				proteins.get(proteins.size() - 1)[1] += line.trim();
		}
		return proteins;
	}

	private String writeFile(String name, String text) throws IOException {
		String path = new File(workfolder_objs, name).getPath();
		if (!Utils.writeToFile(path, text, false))
			throw new IOException("Could not write file: " + path);
		return path;
	}

	private static int lastNumber(String output) throws IOException {
		// Only unsigned digit runs match, so "3.5" yields 5 and "-2" yields 2.
		Matcher m = Pattern.compile("\\d+").matcher(output);
		String number = null;
		while (m.find())
			number = m.group();
		if (number == null)
			throw new IOException("No number in the output: " + output);
		return Integer.parseInt(number);
	}

	private boolean executeIfAny(CommandLine command) throws IOException {
		if (command == null)
			return false;
		execute(command);
		return true;
	}

	/**
	 * Run a command in the work folder and return its stdout; a failure is reported with the engine's
	 * error_message where it gave one.
	 */
	private String execute(CommandLine command) throws IOException {
		// Stdout goes both to System.out (and so the captured log) and to a buffer returned to the
		// caller; stderr goes to System.err, which feeds mystderr.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DefaultExecutor executor = new JournalingExecutor();
		// The command runs in the work folder, so relative file names resolve there.
		executor.setWorkingDirectory(workfolder_objs);
		executor.setStreamHandler(new PumpStreamHandler(new TeeOutputStream(System.out, out), System.err));
		try {
			executor.execute(command);
		} catch (ExecuteException e) {
			// On a failing exit, a <error_message>…</error_message> section in this search's
			// stderr becomes the message; without one, the command and the exit text are reported.
			String message = Utils.findSection(getMystderr(), "error_message");
			throw new IOException(message.isEmpty() ? "Failed to run " + command + ": " + e.getMessage() : message);
		}
		return out.toString();
	}

	/**
	 * Called by the Dispatcher once every chunk is merged: combine the results into the report.
	 */
	void launchCombyner() {
		try {
			progress("Combyning the results...");
			// Schema 2 runs an extra merge in the work folder before combining; a failure in
			// either step goes through searchFailed.
			if (run_states.isSchemaVersion2())
				execute(run_states.getBratazaMergeCommandline(workfolder_objs.getAbsolutePath()));
			execute(run_states.getCombyneCommandline(requestActivationInfo()));
		} catch (IOException e) {
			searchFailed(e.getMessage());
			return;
		}
		// Progress reaches 100 only after both commands succeed; the report is the file "output"
		// in the work folder.
		progressbar.setValue(100);
		progress("Search complete. Report: " + new File(workfolder_objs, "output").getPath());
		enableMainGUI(true);
		if (exitAfterRun)
			System.exit(0);
	}

	/**
	 * {@code brataza [FILE.byparms]} opens the window with the parameters of FILE (else the autosaved ones);
	 * {@code brataza --batch FILE.byparms} runs the search of FILE and exits.
	 */
	public static void main(String[] args) {
		// --batch counts only as the first argument; the file is then the second argument,
		// otherwise the first. E.g. "p.byparms" opens the window with it, "--batch p.byparms" runs
		// it, and no arguments load the autosave.
		boolean batch = args.length > 0 && args[0].equals("--batch");
		String file = args.length > (batch ? 1 : 0) ? args[batch ? 1 : 0] : null;
		States states = new States();
		if (file != null)
			states.load(file);
		else
			states.loadAutosave();
		Brataza brataza = new Brataza(states);
		if (batch) {
			brataza.exitAfterRun = true;
			// runSearch runs on the main thread and the window is never shown; the exit code comes
			// from System.exit in launchCombyner (0) or showError (1).
			brataza.runSearch();
		} else {
			SwingUtilities.invokeLater(() -> brataza.setVisible(true));
		}
	}
}
