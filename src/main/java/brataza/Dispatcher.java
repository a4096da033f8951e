/*
 * Runs one search as several parallel external processes. It splits the input into numbered
 * chunk_N work folders, starts up to one process per core through Apache Commons Exec, and gives
 * each core the next chunk when its process finishes. The input is split by byte ranges of an mgf
 * or dta file, by spectrum id ranges for an sqlite input, or into a chunk count set in advance.
 * Completion callbacks do their bookkeeping under the dispatcher's lock, and the callback that
 * finds every chunk done joins the per-chunk Results and Results.tops.csv files and starts the
 * combining step. A failure or a cancel sets the shared cancel flag and kills the running
 * processes.
 */
package brataza;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import mycommon.JournalingExecutor;
import mycommon.Utils;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;

class Dispatcher implements Runnable {
	/**
	 * Receives the asynchronous outcome of one chunk's process. It keeps the chunk number, the
	 * core slot the chunk ran in and that process's watchdog, so a finished core can take the next
	 * chunk and terminate can kill the process.
	 */
	private class CoreThreadResultHandler extends DefaultExecuteResultHandler {
		private int chunk_number;
		private int core_thread_id;
		private ExecuteWatchdog watchdog;

		/**
		 * Builds a handler that is already marked complete with the given exit value; its chunk
		 * and core fields stay 0 and its watchdog stays null.
		 */
		public CoreThreadResultHandler(int exitValue) {
			super.onProcessComplete(exitValue); 
		}

		public CoreThreadResultHandler(ExecuteWatchdog a_watchdog, int chunk_num, int coreThread_id) {
			watchdog = a_watchdog;
			chunk_number = chunk_num;
			core_thread_id = coreThread_id;
		}

		//successful completion
		public void onProcessComplete(int exitValue) {
			// The executor calls this when the exit value is the expected 0. has_errors is indexed
			// by core slot, so the log line shows whether launching into this slot had failed.
			super.onProcessComplete(exitValue);
			System.err.println("Done chunk_number= " + chunk_number + " core_id="+ core_thread_id +": exit value=" + exitValue + (has_errors[core_thread_id] > 0 ? ", has_error=" : ", with_no_error") + (has_errors[core_thread_id] > 0 ? has_errors[core_thread_id] : ""));

			// Handlers from different cores run on their own threads. Holding this lock keeps the
			// completed list, last_chunk and the merge decision consistent. Because dispatch is
			// synchronized on the same object, an early finisher also waits until all the first
			// launches are done.
			synchronized (Dispatcher.this) {
				completed.set(chunk_number, 1);
				brataza.multicore_progress[chunk_number] = 100;

				// With 5 chunks and 4 cores, the first chunk to finish finds last_chunk=3 and
				// starts chunk 4 in its own core slot. Later finishers find last_chunk=4 and fall
				// through to the checks below.
				if (last_chunk < chunks-1 && !cancel)
				{
					brataza.progress_label.setText("Running multiple cores... (" + (last_chunk + 2) + " of " + chunks + " chunks started)");
					executeChunk(last_chunk+1, core_thread_id);
				}
				else if ( completed.indexOf(0) >= 0 ) {
					// Some chunk is still running. Only the handler whose completion leaves no 0
					// in the list goes on to merge.
					return;
				}
				else {
					brataza.progressbar.setValue(100);
					brataza.progress_label.setText("Search completed.  Merging results...");
					System.err.println("All Done processing total " + Dispatcher.chunks + " chunks, merging results..");
					// mergeResults sets a flag in merged for each chunk it handles. This check and
					// the one below stop before combining if the merge failed or any chunk was not
					// merged.
					if (!mergeResults("Results", "Results.tops.csv")) return;
					if (merged.indexOf(0) >= 0) {				//not done merging
						return;
					}
					System.err.println("All Done merging, proceeding to combyne results");
					brataza.launchCombyner();
				}
			}
			
		}
		

		//failed completion
		public void onProcessFailed(ExecuteException e) {
			// clean up first
			super.onProcessFailed(e);
			// Setting cancel stops onProcessComplete and executeChunk from starting more chunks.
			// The stderr save is turned off and cleared before the error text is read below.
			cancel = true;
			brataza.stderr_save_enable = false;
			brataza.stderr_save = "";

			String errMsg = "";
			boolean show_system_dialog = false;

			// A process killed by its watchdog, through terminate, counts as a cancel and not as
			// an error.
			if (watchdog != null && watchdog.killedProcess())
				errMsg = "The process core=" + core_thread_id + " has been canceled.";
			else {
				// The error text comes from the "error_message" section of the captured stderr.
				// The generic message and the stdout dialog are used only when that section is
				// empty.
				errMsg = Utils.findSection(brataza.getMystderr(), "error_message");
				if (errMsg.isEmpty()) {
					errMsg = "The process chunk_number= " + chunk_number + " core_id="+ core_thread_id +" failed to do: " + e.getMessage();
					show_system_dialog = true;
				}
			}
			if (errMsg.length() > 0) {
				System.err.println(errMsg);
				// In a run that exits when done, any failure ends the JVM with status 1 instead of
				// showing dialogs.
				if (!brataza.exitAfterRun) {
					if (show_system_dialog)
						brataza.open_dialog(brataza.getSystemOutDiag()); // for dumping the stdout
					Utils.showErrorDialog(brataza, errMsg); 
				}
				else System.exit(1);
			}
			// Kills the other running chunk processes, then gives control back to the main window.
			terminate();
			brataza.enableMainGUI(true);
			brataza.progress_diag.setVisible(false);
		}
	}

	/**
	 * Lower and upper bounds on spectra per chunk used by the splitters. They are static, so the
	 * setters below change them for every instance.
	 */
	private static int MIN_CHUNK = 500;
	private static int MAX_CHUNK = 20000;
	/**
	 * A value of 0 or less makes dispatch use every available core.
	 */
	private static int requested_number_of_cores = -1;
	private static int available_cores = 0;
	private static int cores = 0;
	private static int chunks = 0;
	/**
	 * Number of the chunk launched most recently; completion handlers start last_chunk+1 next, so
	 * chunks start in numeric order.
	 */
	private static int last_chunk = 0;
	private static int last_merge = 0;
	/**
	 * Running count of characters consumed by getLine. The merge code resets it before scanning
	 * each file and uses it as a byte offset.
	 */
	private static long position = 0;
	private static Brataza brataza;
	private String error_message = "";

	private DefaultExecutor[] executors;
	private CoreThreadResultHandler[] resultHandlers;
	private int[] has_errors;
	/**
	 * One entry per chunk, 0 while pending and 1 once its process has completed or its output has
	 * been merged.
	 */
	private ArrayList<Integer> completed;
	private ArrayList<Integer> merged;
	static private boolean cancel = false;
	private Thread run_thread = null;
	private int m_numSpectraSqlite =-1;	// if msfiles is sqlite, the number of spectra in all scans
	private int m_launchVersionType=2;
	private int m_SpectraRange[] ;		// the last scan_id of each chunk among all files

    /**
     * Keeps the window context in a static field that all instances share. numChunks is used as-is
     * only for custom chunking; the other split paths recompute chunks.
     */
    public Dispatcher(Brataza brataza_context, int numSpectraInSqlite, int launchVersionType, int numChunks) {
    	m_numSpectraSqlite = numSpectraInSqlite;
    	m_launchVersionType = launchVersionType;
		brataza = brataza_context;
		available_cores = MyUtils.getAvailableCoresWithOverride();
		chunks = numChunks;
	}

	public void setMinChunkSize(int min_chunk_size){
		MIN_CHUNK = min_chunk_size;
	}

	public void setMaxChunkSize(int max_chunk_size){
		MAX_CHUNK = max_chunk_size;
	}

	/**
	 * Sizes the per-core arrays; a slot is reused by each chunk that later runs in that core.
	 */
	private void setupThreadPool() {
	    executors = new JournalingExecutor[cores];
	    //create a result handler slot for each core
	    resultHandlers = new CoreThreadResultHandler[cores];
	    has_errors = new int[cores];
	}

	public void setRunThread(Thread thread) {
		run_thread = thread;
	}

	public Thread getRunThread() {
		return run_thread;
	}

	public int getNumberOfChunks() {
		return chunks;
	}
	
	public void setRequestedNumberOfCores(int max_cores) {
		requested_number_of_cores = max_cores;
	}


    @Override
    public void run() {
		// chunks == 0 also counts as a failure, since then no process was started.
		if (!dispatch(requested_number_of_cores) || chunks == 0)
			brataza.searchFailed("Could not split the search of " + brataza.run_states.msfiles + " into chunks.");
    }

	public String getErrorMessage() {
		return error_message;
	}
	
	/**
	 * Used for custom chunking, where the chunk count was fixed in the constructor. Each chunk
	 * folder gets copies of the shared rules and parameter files, and the first min(cores, chunks)
	 * chunks are started, one per core slot.
	 */
	public boolean splitIntoChunks() {
		brataza.progress_label.setText("Running multiple cores... please wait");
		brataza.num_chunks = chunks;
		// With fewer chunks than cores, only that many cores ever get work.
		if (chunks < cores) brataza.cores_used = chunks;

		completed = new ArrayList<Integer>();
		merged = new ArrayList<Integer>();
		// Both flag lists need one 0 entry per chunk before any process starts, because the
		// handlers index them by chunk number.
		for (int ii=0; ii<chunks; ii++) {
			completed.add(0);
			merged.add(0);
		}

		brataza.multicore_progress = new int[chunks];

		for (int ii=0; ii<chunks; ii++)
		{
			String outfilename = brataza.workfolder_objs.getAbsolutePath() + File.separatorChar + "chunk_" + ii;
			File file = new File(outfilename);
			file.mkdirs();
			if (!copyFile(new File(brataza.workfolder_objs.getAbsolutePath() + File.separatorChar + "rules.txt"), new File(outfilename + File.separatorChar + "rules.txt")))
				return false;
			if (!copyFile(new File(brataza.workfolder_objs.getAbsolutePath() + File.separatorChar + "params.byparms"), new File(outfilename + File.separatorChar + "params.byparms")))
				return false;
			if (!copyFile(new File(brataza.workfolder_objs.getAbsolutePath() + File.separatorChar + "rules_friendly.txt"), new File(outfilename + File.separatorChar + "rules_friendly.txt")))
				return false;
		}

		// Chunk i starts in core slot i; later chunks are started from the completion handler.
		for(int i =0; i<Math.min(cores, chunks);i++){
			brataza.progress_label.setText("Running multiple cores... (" + (i+1) + " of " + chunks + " chunks started)");
			executeChunk(i, i);
		}
		return true;
	}

	//return true if OK launching, false if problems (like missing data file)
	public synchronized boolean dispatch(int desired_number_of_cores) {
		// Clamps the core count to what is available. With 8 available cores, a request of 12
		// gives 8, 0 or -1 gives 8, and 3 gives 3.
		cores = desired_number_of_cores;
		
		if (desired_number_of_cores > available_cores)
			cores = available_cores;
		if (desired_number_of_cores <= 0)
			cores = available_cores;

		// The arrays must exist before any split method calls executeChunk.
		setupThreadPool();
		brataza.cores_used = cores;
		cancel = false;

		// The split method is picked in this order: custom chunking, then an sqlite spectrum count
		// of 0 or more, then splitting the mgf or dta file itself.
		if (brataza.run_states.isCustomChunking())
			return splitIntoChunks();

		ActivationFlexera activation = brataza.requestActivationInfo();

		String[] args = brataza.run_states.getBratazaCommandline(activation).getArguments();
		String arg = args[args.length - 2];
		if(this.m_numSpectraSqlite >=0){
			return virtualSplitSqliteSpectra(brataza.run_states.msfiles);
		}
		else{
			return splitMGF(brataza.run_states.msfiles);   //for mgf version
		}
	}

	public void terminate() {
		// Besides stopping new launches, this resets the getLine offset. Only processes whose
		// watchdog is still watching are destroyed, and each kill reaches onProcessFailed as a
		// cancel.
		cancel = true;
	    //try to kill all threads regardless of their status
	    position = 0; //clear record of progress c/o abort
		for(int ii=0;ii<cores;ii++){
			CoreThreadResultHandler result_handler = resultHandlers[ii];
			if (result_handler != null) {
				ExecuteWatchdog watchdog = result_handler.watchdog;
				if(watchdog != null && watchdog.isWatching()) {
					watchdog.destroyProcess();
				}
			}
		}
	}


	/**
	 * Copies consecutive byte ranges of an mgf or dta file into chunk_N/data_N.<ext>, each range
	 * ending on a record boundary found by the position scanners. It returns false if the file is
	 * missing or has another extension, or if any copy fails or comes up short.
	 */
	public boolean splitMGF(String filename) {
		if (!(new File(filename).exists())) {
			System.out.println ("can't find mgf file = \"" + filename + "\"");
			return false;
		}

		try {
			String file_type = ".mgf";
			ArrayList<Long> positions = null;
			String str = filename.toLowerCase();
			if (str.endsWith("mgf") || str.endsWith("mgf\"")) {
				// Each entry is the offset just past an "END IONS" line and its terminator, so
				// each entry ends one spectrum.
				positions = getMgfPositions(filename, "END IONS".getBytes());
			}
			else if (str.endsWith("dta") || str.endsWith("dta\"")) {
				positions = getDtaPositions(filename);
				file_type = ".dta";
			}
			else {
				System.out.println ("Unsupported multicore file = \"" + filename + "\" -- only mgf and dta supported for now");
				return false;
			}
            brataza.progress_label.setText("Running multiple cores... please wait");

			// Picks chunk count and size from the number of records. With 4 cores, 500 and 20000:
			// 1200 records gives 3 chunks of 500 (the last gets 200); 30000 gives 4 chunks of
			// 7500; 100000 gives 5 chunks of 20000.
			int chunk_size = MIN_CHUNK;
			int total_count = positions.size();
			if (total_count <= cores*MIN_CHUNK) {
				chunks = total_count/MIN_CHUNK;
				if (total_count%MIN_CHUNK != 0)
					chunks++;
			}
			else {
				chunk_size = MAX_CHUNK;
				if (total_count<=cores*MAX_CHUNK) {
					chunks = cores;
					chunk_size = total_count/cores;
				}
				else {
					chunks = total_count/MAX_CHUNK;
					if (total_count%MAX_CHUNK != 0)
						chunks++;
				}
			}
			brataza.num_chunks = chunks;
			if (chunks < cores) brataza.cores_used = chunks;
			
			completed = new ArrayList<Integer>();
			merged = new ArrayList<Integer>();
			for (int ii=0; ii<chunks; ii++) {
				completed.add(0);
				merged.add(0);
			}

			brataza.multicore_progress = new int[chunks];

			long previous = 0;
			// The source channel's position advances with each transferFrom, so every chunk
			// continues where the last one stopped.
			FileChannel source = new FileInputStream(filename).getChannel();
			int ii=0;
			while (ii<chunks) {
				long length;
				// The last chunk runs to the final record boundary and takes any remainder. Bytes
				// after the last boundary are not copied.
				if (ii==chunks-1) length = positions.get(positions.size()-1) - previous;
				else {
					// Chunk ii ends after record (ii+1)*chunk_size. With chunk_size 500, chunk 0
					// ends at positions[499] and chunk 1 at positions[999].
					long pos = positions.get((ii+1)*chunk_size - 1);
					length = pos - previous;
					previous = pos;
				}
				String outfilename = brataza.workfolder_objs.getAbsolutePath() + File.separatorChar + "chunk_" + ii;
				File file = new File(outfilename);
				file.mkdirs();
				if (!copyFile(new File(brataza.workfolder_objs.getAbsolutePath() + File.separatorChar + "rules.txt"), new File(outfilename + File.separatorChar + "rules.txt")))
					return false;
				if (!copyFile(new File(brataza.workfolder_objs.getAbsolutePath() + File.separatorChar + "params.byparms"), new File(outfilename + File.separatorChar + "params.byparms")))
					return false;
				if (!copyFile(new File(brataza.workfolder_objs.getAbsolutePath() + File.separatorChar + "rules_friendly.txt"), new File(outfilename + File.separatorChar + "rules_friendly.txt")))
					return false;
				outfilename = outfilename + File.separatorChar + "data_" + ii + file_type;

				try {
					// The output is opened in append mode, so an existing data file in the chunk
					// folder keeps its old content in front.
					FileChannel destination = new FileOutputStream(outfilename, true).getChannel();
	    			long count = destination.transferFrom(source, 0, length);
	    			destination.close();
	    			// A short copy makes the whole split fail; ii advances only after a full copy.
	    			if (count<length) return false;
	    			ii++;
				}
				catch (IOException e) {
					System.out.println ("IOException while writing out " + file_type.substring(1,file_type.length()) + " file = \"" + filename + "\"");
					return false;
				}

			}
			source.close();
			
			// Only the first min(cores, chunks) chunks start here; the rest start as cores free
			// up.
			for(int i =0; i<Math.min(cores, chunks);i++){
				brataza.progress_label.setText("Running multiple cores... (" + (i+1) + " of " + chunks + " chunks started)");
				executeChunk(i, i);
			}
			return true;
		}
		catch (IOException e) {
			System.out.println ("IOexception while reading mgf file = \"" + filename + "\"");
			return false;
		}


	}
	/**
	 * Splits an sqlite input by spectrum id instead of copying data. Chunk sizing matches
	 * splitMGF, and each chunk's process later gets its own id range from m_SpectraRange.
	 */
	public boolean virtualSplitSqliteSpectra(String filename) {
		if (!(new File(filename).exists())) {
			System.out.println ("can't find mgf file = \"" + filename + "\"");
			return false;
		}
		
            brataza.progress_label.setText("Running multiple cores... please wait");

			int chunk_size = MIN_CHUNK;
			int total_count = m_numSpectraSqlite;
			if (total_count <= cores*MIN_CHUNK) {
				chunks = total_count/MIN_CHUNK;
				if (total_count%MIN_CHUNK != 0)
					chunks++;
			}
			else {
				chunk_size = MAX_CHUNK;
				if (total_count<=cores*MAX_CHUNK) {
					chunks = cores;
					chunk_size = total_count/cores;
				}
				else {
					chunks = total_count/MAX_CHUNK;
					if (total_count%MAX_CHUNK != 0)
						chunks++;
				}
			}
			// Zero spectra gives zero chunks, and the split fails.
			if (chunks == 0) return false;
			brataza.num_chunks = chunks;
			if (chunks < cores) brataza.cores_used = chunks;
			completed = new ArrayList<Integer>();
			merged = new ArrayList<Integer>();
			for (int ii=0; ii<chunks; ii++) {
				completed.add(0);
				merged.add(0);
			}
			brataza.multicore_progress = new int[chunks];
			m_SpectraRange = new int[chunks];			
			// Each chunk gets an equal share, and the last one takes the remainder. With 1000
			// spectra in 3 chunks the per-chunk share is 333, the ends are 333, 666 and 1000, and
			// chunk 1 covers ids 334 to 666.
			int spectraPerChunk = m_numSpectraSqlite/chunks;
			for(int i=0; i<chunks; i++){
				if(i==chunks-1)
					m_SpectraRange[i]= m_numSpectraSqlite;
				else
					m_SpectraRange[i]= (i+1)*spectraPerChunk ;					
			}
			for (int ii=0; ii<chunks; ii++)
			{
				String outfilename = brataza.workfolder_objs.getAbsolutePath() + File.separatorChar + "chunk_" + ii;
				File file = new File(outfilename);
				file.mkdirs();
				if (!copyFile(new File(brataza.workfolder_objs.getAbsolutePath() + File.separatorChar + "rules.txt"), new File(outfilename + File.separatorChar + "rules.txt")))
					return false;
				if (!copyFile(new File(brataza.workfolder_objs.getAbsolutePath() + File.separatorChar + "params.byparms"), new File(outfilename + File.separatorChar + "params.byparms")))
					return false;
				if (!copyFile(new File(brataza.workfolder_objs.getAbsolutePath() + File.separatorChar + "rules_friendly.txt"), new File(outfilename + File.separatorChar + "rules_friendly.txt")))
					return false;
			}
		
			for(int i =0; i<Math.min(cores, chunks);i++){
				brataza.progress_label.setText("Running multiple cores... (" + (i+1) + " of " + chunks + " chunks started)");
				executeChunk(i, i);
			}
			return true;

	}

	//results_filename = "Results"    csv_filename = "Results.tops.csv"
	private boolean mergeResults(String results_filename, String csv_filename) {
		// Joins the chunk outputs in chunk order. A missing chunk file is skipped but still
		// flagged as merged. It returns false on an I/O error or a short copy.
		String results_outfilename = brataza.workfolder_objs.getAbsolutePath() + File.separatorChar + results_filename;
		String csv_outfilename = brataza.workfolder_objs.getAbsolutePath() + File.separatorChar + csv_filename;
		// The Results output is opened for appending, so content already in it is kept. The csv
		// output is opened without append and so starts empty.
		try (FileChannel results_destination = new FileOutputStream(results_outfilename, true).getChannel();
				FileChannel csv_destination = new FileOutputStream(csv_outfilename).getChannel()) {

			for (int ii=0; ii<chunks; ii++) {
				String results_infilename = brataza.workfolder_objs.getAbsolutePath() + File.separatorChar + "chunk_" + ii + File.separatorChar + results_filename;
				boolean result_file_exists = MyUtils.fileExists(results_infilename);
				
				long advance = 0;
				position = 0;

				// The first chunk keeps its header. The final 10 bytes of its "---- Spectra: "
				// line, terminator included, are swapped for the run's ms file path plus a
				// newline, and the rest is copied. If that line ends at offset 500, bytes 0 to 489
				// are copied, then the path, then everything from 500 on.
				if (result_file_exists && ii==0)
				{
					BufferedReader in = new BufferedReader(new FileReader(results_infilename));
					String line = null;
					while((line = getLine(in)) != null) {
						if(line.length()>=14 && line.substring(0,14).compareToIgnoreCase("---- Spectra: ")==0) {
							advance = position-10;  //don't include CRLF (assume properly formed Results file with CRLF)
							break;
						}
					}
					in.close();
					FileChannel results_source = new FileInputStream(results_infilename).getChannel();
					long count = results_destination.transferFrom(results_source, 0, advance);
					if (count<advance) return false;

					String msfile = brataza.run_states.msfiles + "\n";
			        ByteBuffer buf = ByteBuffer.wrap( msfile.getBytes() );
			        results_destination.write(buf);

			        // Skips the 10 replaced bytes so the copy resumes at the start of the next
			        // line.
			        advance = advance+10;
			        
			        results_source.position(advance);
					count = results_destination.transferFrom(results_source, results_destination.size(), results_source.size()-advance);
					if (count<results_source.size()-advance) return false;
					results_source.close();
				}
				else if (result_file_exists)
				{
					// Later chunks drop their header: copying starts after the line that follows a
					// "---- Spectrum:" line, if that line begins with "----". If no such pair is
					// found, advance stays 0 and the whole file is appended.
					BufferedReader in = new BufferedReader(new FileReader(results_infilename));
					String line = null;
					while((line = getLine(in)) != null) {
						if(line.length()>=14 && line.substring(0,14).compareToIgnoreCase("---- Spectrum:")==0) {
							line = getLine(in);
							if(line.length()>=4 && line.substring(0,4).compareToIgnoreCase("----")==0) {
								advance = position;  //include last CRLF (assume properly formed Results file with CRLF)
								break;
							}
						}
					}
					in.close();
					FileChannel results_source = new FileInputStream(results_infilename).getChannel();
			        results_source.position(advance);
			        
					long count = results_destination.transferFrom(results_source, results_destination.size(), results_source.size()-advance);
					if (count<results_source.size()-advance) return false;
					results_source.close();
				}

				String csv_infilename = brataza.workfolder_objs.getAbsolutePath() + File.separatorChar + "chunk_" + ii + File.separatorChar + csv_filename;
				boolean csv_file_exists = MyUtils.fileExists(csv_infilename);
				if (csv_file_exists)
				{
					advance = 0;
					position = 0;
					// Only the first chunk's csv keeps its column-label line; later chunks start
					// after their first line.
					if (ii>0) {
						BufferedReader in = new BufferedReader(new FileReader(csv_infilename));
						String line = getLine(in);
						if (line!=null) advance = position;  //skip the column labels since each chunk will have an identical set
						in.close();
					}
					FileChannel csv_source = new FileInputStream(csv_infilename).getChannel();
			        csv_source.position(advance);
			        
					long count = csv_destination.transferFrom(csv_source, csv_destination.size(), csv_source.size()-advance);
					if (count<csv_source.size()-advance) return false;
					csv_source.close();
				}

				System.err.println("Done merging chunk=" + ii + " result");
				// mergeResults runs only after every chunk has completed, so each chunk gets
				// flagged in this one pass.
				merged.set(ii, 1);
			}
		}
		catch (IOException e) {
			System.out.println ("IOException while writing out csv file = \"" + csv_filename + "\"");
			return false;
		}
		return true;
	}

	//results_filename = "Results"    csv_filename = "Results.tops.csv"
	private boolean appendResults(String results_filename, String csv_filename) {
		// Merges, in chunk order, each completed chunk from the static last_merge up to the first
		// unfinished one, then leaves last_merge there for the next call. Its header handling
		// works like mergeResults, but it replaces 9 bytes instead of 10.
		String results_outfilename = brataza.workfolder_objs.getAbsolutePath() + File.separatorChar + results_filename;
		String csv_outfilename = brataza.workfolder_objs.getAbsolutePath() + File.separatorChar + csv_filename;
		try {
			FileChannel results_destination = new FileOutputStream(results_outfilename, true).getChannel();
			FileChannel csv_destination = new FileOutputStream(csv_outfilename).getChannel();

			// No unfinished chunk means the loop can run to the end of the list.
			int first_nonready = completed.indexOf(0);
			if (first_nonready<0) first_nonready = completed.size();
			while (last_merge<first_nonready && completed.get(last_merge)==1) {
				String results_infilename = brataza.workfolder_objs.getAbsolutePath() + File.separatorChar + "chunk_" + last_merge + File.separatorChar + results_filename;
				long advance = 0;
				position = 0;
				FileChannel results_source;
				long count;

				if (last_merge==0) {
					BufferedReader in = new BufferedReader(new FileReader(results_infilename));
					String line = null;
					while((line = getLine(in)) != null) {
						if(line.length()>=14 && line.substring(0,14).compareToIgnoreCase("---- Spectra: ")==0) {
							advance = position-9;  //don't include CRLF (assume properly formed Results file)
							break;
						}
					}
					in.close();
					results_source = new FileInputStream(results_infilename).getChannel();
					count = results_destination.transferFrom(results_source, 0, advance);
					if (count<advance) return false;
					results_destination.close();

					BufferedWriter out = new BufferedWriter(new FileWriter(results_outfilename));
					out.write(brataza.run_states.msfiles + "\n", (int) advance, brataza.run_states.msfiles.length()+1);
					out.close();
					results_destination = new FileOutputStream(results_outfilename).getChannel(); // re-open

					advance = advance+9;
			        results_source.position(advance);
					count = results_destination.transferFrom(results_source, results_destination.size(), results_source.size()-advance);
					if (count<results_source.size()-advance) return false;
					results_source.close();
				}
				else {
					BufferedReader in = new BufferedReader(new FileReader(results_infilename));
					String line = null;
					while((line = getLine(in)) != null) {
						if(line.length()>=14 && line.substring(0,14).compareToIgnoreCase("---- Spectrum:")==0) {
							line = getLine(in);
							if(line.length()>=4 && line.substring(0,4).compareToIgnoreCase("----")==0) {
								advance = position;  //include last CRLF (assume properly formed Results file)
								break;
							}
						}
					}
					in.close();
					results_source = new FileInputStream(results_infilename).getChannel();
			        results_source.position(advance);
			        
					count = results_destination.transferFrom(results_source, results_destination.size(), results_source.size()-advance);
					if (count<results_source.size()-advance) return false;
					results_source.close();
				}
				
				String csv_infilename = brataza.workfolder_objs.getAbsolutePath() + File.separatorChar + "chunk_" + last_merge + File.separatorChar + csv_filename;
				advance = 0;
				position = 0;
				if (last_merge>0) {
					BufferedReader in = new BufferedReader(new FileReader(csv_infilename));
					String line = getLine(in);
					if (line!=null) advance = position;  //skip the column labels since each chunk will have an identical set
					in.close();
				}
				FileChannel csv_source = new FileInputStream(csv_infilename).getChannel();
		        csv_source.position(advance);
		        
				count = csv_destination.transferFrom(csv_source, csv_destination.size(), csv_source.size()-advance);
				if (count<csv_source.size()-advance) return false;
				csv_source.close();

				System.err.println("Done appending chunk=" + last_merge + " result");

				merged.set(last_merge, 1);
				last_merge++;
			}

			csv_destination.close();
			results_destination.close();
		}
		catch (IOException e) {
			System.out.println ("IOException while writing out csv file = \"" + csv_filename + "\"");
			return false;
		}
		return true;
	}
	
	
	/**
	 * Starts one chunk's process asynchronously in the chunk's folder and records its handler and
	 * executor in core slot core_id. It also updates last_chunk, which the completion handlers
	 * read to pick the next chunk.
	 */
	private void executeChunk(final int chunk_number, final int core_id) {
		//watchdog without timeout, used to cancel the process
		ExecuteWatchdog watchdog = new ExecuteWatchdog( -1 );

		CoreThreadResultHandler result_handler = new CoreThreadResultHandler(watchdog, chunk_number, core_id);
		// Replacing the slot's handler lets terminate reach the watchdog of the process now
		// running in this core.
		resultHandlers[core_id] = result_handler;
		has_errors[core_id] = 0;

		//launch executable in its own thread, working in the chunk directory
		last_chunk = chunk_number;
		// The watchdog uses an infinite timeout, so it ends a process only when terminate asks.
		DefaultExecutor executor = new JournalingExecutor();
		executors[core_id] = executor;
		executor.setWatchdog(watchdog);
		// Any exit value other than 0 goes to onProcessFailed instead of onProcessComplete.
		executor.setExitValue(0);

		int new_chunk_number = chunk_number;
		// With reverse order, the folder and the command use the mirrored number while the handler
		// still tracks the original. With 5 chunks, chunk 0 runs in chunk_4.
		if (brataza.is_reverse_chunk_order())
			new_chunk_number = Dispatcher.chunks - 1 - chunk_number;
		executor.setWorkingDirectory( new File( brataza.workfolder_objs.getAbsolutePath() + File.separatorChar + "chunk_" + new_chunk_number ) );
		
		CommandLine cmdLine;
		if(this.m_numSpectraSqlite >0){
			cmdLine = commandLineBratazaSqlite(new_chunk_number);
		}
		else
			cmdLine = newCommandLine(new_chunk_number);
		
		try {
			// Once cancel is set, nothing is started and no handler callback will come for this
			// chunk.
			if (!cancel) executor.execute(cmdLine, result_handler);
		}
		catch(ExecuteException e) {
			System.err.println(e.getMessage());
			has_errors[core_id] = 1;
		}
		catch(IOException e) {
			System.err.println(e.getMessage());
			has_errors[core_id] = 1;
		}
		// A launch error is only logged and flagged in has_errors for this slot; the chunk stays
		// pending in completed.
		if (has_errors[core_id] == 0)
			brataza.stderr_save_enable = true; // restore to save the stderr
	}

	/**
	 * Builds the per-chunk command from the run's full command line. It adds the activation code,
	 * the rules and Results names and the chunk id, then the data file, then the run's last
	 * argument unchanged.
	 */
	private CommandLine newCommandLine(int chunk_number) {
		ActivationFlexera activation = brataza.requestActivationInfo();
		String executable = MyUtils.getBratazaBin();
		CommandLine newCmdLine = new CommandLine(executable);
		String code = activation.getActivationCode();
		// The -a option is added only when an activation code is present.
		if (code.length() > 0) {
			newCmdLine.addArgument("-a");
			newCmdLine.addArgument(code);
		}
		newCmdLine.addArgument("-U");
		newCmdLine.addArgument("rules.txt");
		newCmdLine.addArgument("-A");
		newCmdLine.addArgument("Results");
		newCmdLine.addArgument("-X");
		newCmdLine.addArgument("chunk_id=" + chunk_number);     //pass in chunk number
		String[] args = brataza.run_states.getBratazaCommandline(activation).getArguments();   //args[length-2] = data file
		// The second-to-last argument is the data file. An mgf or dta file is replaced by the
		// chunk's split copy named as in splitMGF; any other file is passed unchanged.
		String arg = args[args.length - 2];
		String str = arg.toLowerCase();
		if (str.endsWith("mgf") || str.endsWith("mgf\"")) {
			newCmdLine.addArgument("data_" + chunk_number + ".mgf");						//the file (or new split file)
		}
		else if (str.endsWith("dta") || str.endsWith("dta\"")) {
			newCmdLine.addArgument("data_" + chunk_number + ".dta");						//the file (or new split file)
		}else {
			newCmdLine.addArgument(arg);
		}
		
		newCmdLine.addArgument(args[args.length - 1]);
		return newCmdLine;
	}
	
	/**
	 * With custom chunking, -1 is passed for both range ends and only the chunk number is given.
	 */
	private CommandLine commandLineBratazaSqlite(int chunk_number){
		ActivationFlexera activation = brataza.requestActivationInfo();	
		CommandLine cmdLine;
		if(brataza.run_states.isCustomChunking()){
				cmdLine = brataza.run_states.getBratazaSqliteCommandline(
					activation, chunk_number, -1, -1);
		}
		else{
			// Ranges are inclusive and continue from the previous chunk's end, so chunk 0 starts
			// at id 1.
			int start_id = 1;
			int end_id = m_SpectraRange[chunk_number];
			if(chunk_number>0)
				start_id  =  m_SpectraRange[chunk_number-1]+1;
			cmdLine = brataza.run_states.getBratazaSqliteCommandline(
				activation, chunk_number, start_id, end_id);
	
		}
		return cmdLine;
	}
	
	/**
	 * Copies the whole of srcFile over destFile, creating destFile if needed; opening without
	 * append truncates old content. Any I/O error gives false.
	 */
	public static boolean copyFile(File srcFile, File destFile) {
		try {
			if(!destFile.exists()) {
				destFile.createNewFile();
			}

			FileChannel source = null;
			FileChannel destination = null;

			source = new FileInputStream(srcFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			destination.transferFrom(source, 0,  source.size());
			source.close();
			destination.close();
			return true;
		}
	    catch (IOException e) {
	    	return false;
	    }
	}

	/**
	 * Returns the offset just past each pattern line, which the splitter uses as record ends.
	 * Offsets count characters read through FileReader, so they match byte offsets only for
	 * single-byte text. It returns null on an I/O error.
	 */
	public ArrayList<Long> getMgfPositions(String filename, byte[] pattern) {

		ArrayList<Long> positions = new ArrayList<Long>();
		try {
			BufferedReader in = new BufferedReader(new FileReader(filename));
			long pos = 0;
			byte ch;
			int match = 0;
			int val;
			int len = pattern.length;
			try {
				while( (val = in.read()) >= 0) {
					pos++;
					ch = (byte) val;
					// On a mismatch, matching starts over from the first pattern byte.
					if (ch!=pattern[match]) match = 0;
					else if (++match==len) {
						if ((val = in.read()) < 0) break;
						pos++;
						ch = (byte) val;
						// A match is recorded only when an LF, or a CR, follows the pattern
						// straight away. Any other byte after the pattern discards the match.
						if (ch==10) {  // linux file - LF only
							positions.add(pos);
							match = 0;
						}
						else if (ch==13) {   //windows file - CRLF
							if ((val = in.read()) < 0) break;
							pos++;
							ch = (byte) val;
							if (ch==10) {
								positions.add(pos);
								match = 0;
							}
							else {
								// A CR without an LF: the boundary is recorded just after the CR,
								// and the byte read ahead can begin the next match.
								positions.add(pos-1);
								match = 0;
								if (ch==pattern[0]) match++;
							}
						}
						else match = 0;
					}
				}
			}
			catch (IOException e) {
				in.close();
				return null;
			}
			in.close();
			return positions;
		}
		catch (IOException e) {
			return null;
		}
	}

	/**
	 * Marks record boundaries in a dta file: the offset just after a line terminator that is
	 * followed by a blank line or a line starting with '#'. It returns null on an I/O error.
	 */
	public ArrayList<Long> getDtaPositions(String filename) {

		ArrayList<Long> positions = new ArrayList<Long>();
		try {
			BufferedReader in = new BufferedReader(new FileReader(filename));
			long pos = 0;
			int val;
			byte ch;
			try {
				while( (val = in.read()) >= 0) {
					pos++;
					ch = (byte) val;
					if (ch==10) {  // LF

						if ((val = in.read()) < 0) break;
						pos++;
						ch = (byte) val;
						// If the first LF is at offset 9, pos is 11 after the next byte is read,
						// and 10, just after that LF, is recorded.
						if (ch==10||ch=='#') {  // two LF in a row or LF followed by #
							positions.add(pos-1);
						}
					}
					else if (ch==13) {   //CRLF
						if ((val = in.read()) < 0) break;
						pos++;
						ch = (byte) val;
						if (ch==13||ch=='#') {  // two CR in a row or CR followed by #
							positions.add(pos-1);
						}
						else if (ch==10) {
							if ((val = in.read()) < 0) break;
							pos++;
							ch = (byte) val;

							if (ch==13) {
								if ((val = in.read()) < 0) break;
								pos++;
								ch = (byte) val;
								// For CR LF CR then LF or '#' starting at offset k, pos is k+4
								// here, and k+2, just after the first CRLF, is recorded.
								if (ch==10||ch=='#') {  // CRLF followed by CRLF, or by CR and #
									positions.add(pos-2);
								}
							}
							else continue;
						}
					}
				}
			}
			catch (IOException e) {
				in.close();
				return null;
			}
			in.close();
			return positions;
		}
		catch (IOException e) {
			return null;
		}
	}

	/**
	 * Reads one line without its terminator and adds the characters consumed, terminator included,
	 * to the static position. LF, CRLF and a lone CR each end a line. A line cut off by end of
	 * stream is not returned, and the call gives null.
	 */
	public String getLine(BufferedReader in) throws IOException {
		String line = "";
		byte ch;
		while(true) {
			int val;
			try {
				val = in.read();
				if (val<0) return null;  // end of stream
			}
			catch (IOException e) {
				return null;
			}
			ch = (byte) val;
			position++;
			if (ch==10) {
				break;
			}
			else if (ch==13) {
				// The mark lets a lone CR end the line while the next character is pushed back and
				// counted only when read again.
				in.mark(1);
				try {
					val = in.read();
					if (val<0) return null;
					ch = (byte) val;
				}
				catch (IOException e) {
					return null;
				}
				if (ch==10) {
					position++;
					break;
				}
				else {
					in.reset();
					break;
				}
			}
			else line += (char) ch;
		}
		return line;
	}
}
