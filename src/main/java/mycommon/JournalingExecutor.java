/*
 * Wraps Apache Commons Exec runs so that each command appends a start line and a finish line to a
 * log file. Start lines read id [ms since first start] command and finish lines read id [+elapsed
 * ms], for example 3 [1520] cmd followed by 3 [+42]. The log name, id counter and first-start time
 * are static, so all instances share one numbering and one time base, and setLogFileName resets
 * that base.
 */
package mycommon;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteResultHandler;

public class JournalingExecutor extends DefaultExecutor {

	private static Date s_firstStartTime;
	private static int s_idCounter = 0;
	private static String s_logFileName;

	public static void setLogFileName(String logFileName) {
		s_logFileName = logFileName;
		
		// Forcing the reset makes later offsets count from when logging was configured; printing
		// an empty string adds a blank separator line.
		initStartTime(true);
		print("");
	}

	private class HandlerWrapper implements ExecuteResultHandler {
		private final ExecuteResultHandler m_wrappedHandler;
		private final Date m_startTime;
		private final String m_command;
		private final int m_currentId;

		public HandlerWrapper(final ExecuteResultHandler wrappedHandler, final String command) {
			m_wrappedHandler = wrappedHandler;
			m_command = command;
			m_startTime = new Date();
			// The id is taken and the start line written when the wrapper is built, just before
			// the process is launched.
			m_currentId = ++s_idCounter;
			
			print(m_currentId + " [" + (m_startTime.getTime() - s_firstStartTime.getTime()) + "] " + m_command);
		}

		private void onFinish() {
			long timeFromStart = (new Date().getTime()) - m_startTime.getTime();
			print(m_currentId + " [+" + timeFromStart + "]");
		}

		@Override
		public void onProcessComplete(int exitValue) {
			onFinish();
			// In both outcomes the finish line is written before the wrapped handler is told.
			m_wrappedHandler.onProcessComplete(exitValue);
		}

		@Override
		public void onProcessFailed(ExecuteException e) {
			onFinish();
			m_wrappedHandler.onProcessFailed(e);
		}
	}

	private static void print(String text) {
		Utils.writeToFile(s_logFileName, text + "\n", true);
	}

	private static void initStartTime(Boolean force) {
		if (force || s_firstStartTime == null)
			s_firstStartTime = new Date();
	}

	@Override
	public int execute(CommandLine command) throws ExecuteException, IOException {
		initStartTime(false);

		Date startTime = new Date();
		int currentId = ++s_idCounter;

		print(currentId + " [" + (startTime.getTime() - s_firstStartTime.getTime()) + "] " + command);
		// If this throws, for instance on a failing exit value, no finish line is logged.
		int result = super.execute(command);
		long timeFromStart = new Date().getTime() - startTime.getTime();
		print(currentId + " [+" + timeFromStart + "]");

		return result;
	}

	@Override
	public void execute(CommandLine command, ExecuteResultHandler handler) throws ExecuteException, IOException {
		// Must run before the wrapper is built, because its constructor subtracts
		// s_firstStartTime.
		initStartTime(false);
		super.execute(command, new HandlerWrapper(handler, command.toString()));
	}

}
