/*
 * Stores a user's activation details (first and last name, organization, an extra info field and
 * an activation key) and a demo string in a Prefs store under the constants below, and rebuilds a
 * pipe-joined activation code from them. Subclasses build it with a Prefs base name and a demo
 * flag. It can also capture everything written to System.out and System.err into two strings
 * through counted doRedirect and undoRedirect calls, which must be paired so that the original
 * streams come back.
 */
package mycommon;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public abstract class ActivationBase {
    static String PREF_ACTIVATION_KEY = "activation_key";
    static String PREF_FIRST = "first";
    static String PREF_LAST = "last";
    static String PREF_ORG = "org";
    static String PREF_MNFO = "mfo";
    static String PREF_DEMO_TIMEBOMB = "d_t_xx8";
    
    protected Prefs pref;
    protected String user_display_name = "";
    protected String activation_code = "";
    protected boolean  is_demo = true;

    protected ActivationBase(String base, boolean xis_demo) {
        pref = new Prefs(base);
        is_demo = xis_demo;
    }
    
    public boolean isDemo() { return is_demo; }
    public String getActivationCode() { return activation_code; }
    public String getUserDisplayName() { return user_display_name; }
    
    /**
     * Valid only once the display name is non-empty; the field starts as an empty string.
     */
    public boolean isValid() {
        return user_display_name.length() > 0;
    }
    
    /**
     * Overwrites all five entries; loadCodeFromPrefs reads the same keys back.
     */
    public void saveToPrefs(String first, String last, String org, String minfo, String hash) {
        pref.put(PREF_FIRST, first);
        pref.put(PREF_LAST, last);
        pref.put(PREF_ORG, org);
        pref.put(PREF_MNFO, minfo);
        pref.put(PREF_ACTIVATION_KEY, hash);
    }
    public void saveFirstToPrefs(String first) {
        pref.put(PREF_FIRST, first);
    }
    public void saveDemoTimeBombStr(String demoStr) {
        pref.put(PREF_DEMO_TIMEBOMB, demoStr);
    }
    public String loadDemoTimeBombStr() {
        return pref.get(PREF_DEMO_TIMEBOMB, "");
    }
    public String loadFirstFromPrefs() {
        return pref.get(PREF_FIRST, "");
    }
    public String loadLastFromPrefs() {
        return pref.get(PREF_LAST, "");
    }
    public String loadOrgFromPrefs() {
        return pref.get(PREF_ORG, "");
    }
    public String loadMfoFromPrefs() {
        return pref.get(PREF_MNFO, "");
    }
    public String loadActivationKey() {
        String key = pref.get(PREF_ACTIVATION_KEY, "");
        return key;
    }
    /**
     * Clears only the key and leaves the names and organization stored, so loadCodeFromPrefs then
     * yields an empty code because the hash is empty.
     */
    public void removeActivation()
    {
        pref.put(PREF_ACTIVATION_KEY, "");
    }
    
    /**
     * Needs a non-empty first name, last name and hash, or it returns an empty string; org may be
     * empty and mnfo never appears in the result. For example, Ann, Lee, an empty org and abc give
     * Ann|Lee||abc.
     */
    public String toCode(String first, String last, String org, String mnfo, String hash) {
        if (first.length() > 0 && last.length() > 0 && hash.length() > 0) {
        	return first + "|" + last + "|" + org + "|" + hash;
        }
    	return "";
    }
    
    public String loadCodeFromPrefs() {
    	String first = loadFirstFromPrefs();
    	String last = loadLastFromPrefs();
    	String org = loadOrgFromPrefs();
        String mfo = loadMfoFromPrefs();
        String hash = loadActivationKey();
        return toCode(first, last, org, mfo, hash);
    }
    
    /**
     * While redirection is active, captured text is appended to these strings and keeps building
     * up across redirect cycles.
     */
    protected String stdoutStr = "";
    protected String stderrStr = "";
    private void update_stdout(String s) { stdoutStr += s; }
    private void update_stderr(String s) { stderrStr += s; }
    PrintStream orgStd = null;
    PrintStream orgErr = null;
    /**
     * Nesting depth of doRedirect calls; only the outermost call and its matching undo swap the
     * system streams.
     */
    int redirectCount = 0;
    
    /**
     * Inner calls just decrement; the saved streams are restored only when the count falls to zero
     * or below, and only if a redirect saved them.
     */
    public void undoRedirect() {
        redirectCount--;
        if (redirectCount > 0) return;
        if (orgStd != null)
            System.setOut(orgStd);
        if (orgErr != null)
            System.setErr(orgErr);
    }
    
    /**
     * Only the outermost call saves the current System.out and System.err and installs the
     * capturing streams; nested calls only raise the count.
     */
    public void doRedirect() {
        redirectCount++;
        if (redirectCount > 1) return;
        
        OutputStream act_stdout = new OutputStream() {

            @Override
            public void write(int b) throws IOException {
                // Each single byte is appended as one char.
                update_stdout("" + (char) b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                update_stdout(new String(b, off, len));
            }

            @Override
            public void write(byte[] b) throws IOException {
                write(b, 0, b.length);
            }
        };

        OutputStream act_stderr = new OutputStream() {

            @Override
            public void write(int b) throws IOException {
                update_stderr("" + (char) b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                update_stderr(new String(b, off, len));
            }

            @Override
            public void write(byte[] b) throws IOException {
                write(b, 0, b.length);
            }
        };

        orgStd = System.out;
        orgErr = System.err;
        // Autoflush is on, so println output reaches the capture strings without an explicit
        // flush.
        System.setOut(new PrintStream(act_stdout, true));
        System.setErr(new PrintStream(act_stderr, true));
    }
}
