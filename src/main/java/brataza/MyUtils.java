/*
 * Static helpers that find bundled executables and data files relative to the directory holding
 * the application's code, build command lines for the main binary, and parse numbers, versions and
 * times. Every path lookup goes through getExecutableFrom, which joins the cached jar directory
 * with each candidate folder and returns the first candidate found on disk, or the last one tried.
 * The cached directory, m_jarPath, is computed once by getJarPath when the class loads, and
 * setJarPath can replace it. getBratazaBin prefers the full binary over the demo one, and the
 * three command-line builders start from whatever it picks. testMe points the cache at a fixed
 * install folder, prints every lookup, then restores the old value.
 */
package brataza;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import mycommon.Utils;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.io.FilenameUtils;

public class MyUtils {

	public static final String FIRST_NAME = "FirstName";
	public static final String LAST_NAME = "LastName";
	public static final String ORG_NAME = "OrgName";
	public static final String PRODUCT_NAME = "ProductName";
	public static final String MACHINE_HASH = "MachineHash";
	public static final String VERSION_NAME = "Version";
	public static final String CLIENT_META_INFO = "ClientMetaInfo";
	public static final String CLIENT_IP_INFO = "ClientIPInfo";	
	public static final String RETURN_MESSAGE = "ReturnMessage";
	public static final String RETURN_URL= "ReturnURL";
	
	/**
	 * Folder names under the jar directory; the leading slash is passed to Utils.join as it
	 * stands.
	 */
	private static final String FOLDER_BIN = "/bin";
	private static final String FOLDER_DATA = "/data";
	
	/**
	 * Wraps the path in double quotes so a path with spaces stays one token, e.g. C:\My Data
	 * becomes "C:\My Data"; characters inside are left untouched.
	 */
	public static String escapeFilesystemPath(String path)
	{
		return "\"" + path + "\"";
		// This may need to be changed for proper japanese and special unicode filesystem path compat ...
	}

	/**
	 * Just dump a stack trace to stderr so we can understand a bit more about what is happening!
	 */
	public static void dumpStackTrace() {
		System.err.println("Stack Trace:");
		for (StackTraceElement element: Thread.currentThread().getStackTrace()) {
			System.err.println(element);
		}
	}
	
    /**
     * File.exists is also true for directories, so the same check serves folder lookups such as
     * getGlycanDatabasesPath.
     */
    public static boolean fileExists(String filename) {
        boolean result = false;
        File f = new File(filename);
        if(f.exists()) result = true;
        return result;
    }

    /**
     * Accepts either the bare name or the name with .exe appended, so one lookup covers Windows
     * and other systems; callers keep the bare name.
     */
    public static boolean hasExecutableFile(final String exefile) {
    	return fileExists(exefile) || fileExists(exefile+".exe");
    }

    /**
     * Tries each location in list order, joined under the jar directory, e.g. location "/bin" and
     * bin "squeeze" give jarPath + "/bin" + "squeeze" as joined by Utils.join.
     */
    private static String getExecutableFrom(List<String> locations, String bin)
    {
    	// Reads the cached value, so setJarPath redirects every lookup built on this method.
    	String jarPath = jarPath();
    	// This value is returned only when the list is empty; each loop pass overwrites it.
    	String absBinLoc = Utils.join(jarPath, bin);
    	
    	for (String location:locations)
    	{
    		String relBinLoc = Utils.join(location, bin);
    		absBinLoc = Utils.join(jarPath, relBinLoc);
    		// The first hit wins, so the order of a location list is its search precedence.
    		if (hasExecutableFile(absBinLoc)) return absBinLoc;
    	}
    	
    	// When nothing matches, this is the candidate built from the last location, which does not
    	// exist; callers that care, such as getBratazaBin, check existence themselves.
    	return absBinLoc;
    }
    
    private static String getExecutableFrom(String location, String bin)
    {
    	List<String> locations = new ArrayList<String>();
    	locations.add(location);
    	return getExecutableFrom(locations, bin);    	    	
    }
    
    private static String getBratazaComBin()
    {
    	return  getExecutableFrom(FOLDER_BIN, "brataza");
    }
    
    private static String getBratazaDemoBin()
    {
    	return getExecutableFrom(FOLDER_BIN, "brataza_demo");
    }
    
    /**
     * When neither binary exists, the demo path is still returned, so callers get a path that may
     * not exist.
     */
    public static String getBratazaBin() {
        String comBin = getBratazaComBin();
        if (hasExecutableFile(comBin)) {
            return comBin;
        } else {
            return getBratazaDemoBin();
        }
    }

    public static String getProcessorBin()
    {
    	return getExecutableFrom(FOLDER_BIN, "processor");
    }

    /**
     * True whenever the demo binary is present, even if the full binary is present as well.
     */
    public static boolean isDemoVersion() {
        return hasExecutableFile(getBratazaDemoBin());
    }

    public static String getCombyneBin()
    {	
    	return getExecutableFrom(FOLDER_BIN,"combyne");
    }
    
    public static String getSqueezeBin()
    {	
    	return getExecutableFrom(FOLDER_BIN,"squeeze");
    }
    
    public static String getMsconvertBin()
    {	    	
    	return getExecutableFrom(getPwizFolders(),"msconvert-pmi");
    }

    /**
     * Relative folders tried in this order under the jar directory.
     */
    private static List<String> getPwizFolders()
    {
    	List<String> locations = new ArrayList<String>();
    	locations.add("./bin/pwiz-pmi");
    	locations.add("./Tools/pwiz-pmi");
    	locations.add("../Tools/pwiz-pmi");
    	locations.add("../pwiz-pmi");
    	locations.add("../../Base/pwiz-pmi");
    	
    	return locations;
    }

  /**
   * The name looked up here already ends in .exe, so hasExecutableFile also tries a name ending in
   * .exe.exe; the jar directory itself is tried first.
   */
  private static List<String> getLicenseUiFolders()
  {
  	List<String> locations = new ArrayList<String>();
  	locations.add(".");
  	locations.add("../BratazaViewer");
  	locations.add("./bin/LicenseUI");
  	locations.add("./Base");
  	locations.add("../Base");
  	locations.add("../..");
  	locations.add("../../Base");
  	locations.add("../../Base/LicenseUI");
  	locations.add("./bin");
  	
  	return locations;
  }
  
  private static List<String> getPmiBaseFolders()
  {
  	List<String> locations = new ArrayList<String>();
  	locations.add("./Base");
  	locations.add("../Base");
  	locations.add("../../Base");
  	locations.add(".");
  	locations.add("..");
  	locations.add("../..");
  	locations.add("./bin");
  	
  	return locations;
  }

  private static List<String> getModificationsUIFolders()
  {
  	List<String> locations = new ArrayList<String>();
  	locations.add("./bin/ModificationsUI");
  	locations.add("../ModificationsUI");
  	locations.add("./Base");
  	locations.add("../Base");
  	locations.add("../../Base");
  	locations.add(".");
  	locations.add("..");
  	locations.add("../..");
  	locations.add("./bin");
  	
  	return locations;
  }
  	
    public static String getWatersReaderBin()
    {
      return getExecutableFrom(getPwizFolders(),"pmi_pico_console");
    }

    public static String getPmiMsconvertBin()
    {	
      return getExecutableFrom(getPmiBaseFolders(),"PMi-MSConvert");
    }

    public static String getPmiMsProcessorBin()
    {	
      return getExecutableFrom(getPmiBaseFolders(),"PMi-MSProcessor");
    }

    public static String getIdconvertBin()
    {	    	
    	return getExecutableFrom(getPwizFolders(),"idconvert-pmi");
    }

    public static String getChunkerBin()
    {
    	return getExecutableFrom(FOLDER_BIN,"chunkqueries");
    }
    
    public static String getModificationsUICommandLineBin()
    {	
      return getExecutableFrom(getModificationsUIFolders(),"PMi-ModificationsUI");
    }

    public static String getLicenseUICommandLineBin()
    {	
      return getExecutableFrom(getLicenseUiFolders(),"LicenseUI.exe");
    }

    public static String getGlycansUICommandLineBin()
    {	
      return getExecutableFrom(getModificationsUIFolders(),"PMi-GlycansUI");
    }

    /**
     * A data file, found through the same search under the data folder; hasExecutableFile also
     * accepts it because it only checks existence.
     */
    public static String getContaminantDBFilename()
    {
    	return getExecutableFrom(FOLDER_DATA,"common.contaminants.fasta");
    }

    public static String getGlycanDatabasesPath()
    {
    	return getExecutableFrom(FOLDER_DATA,"GlycanDatabases");
    }

    /**
     * Because getBratazaBin falls back to the demo path, this is true if either binary exists.
     */
    static boolean hasBratazaBin() {
        String binfile = getBratazaBin();
        return hasExecutableFile(binfile);
    }

    /**
     * No search here: the file is always expected directly in the jar directory.
     */
    public static String getDefaultByparmsFile() {
        return Utils.join(jarPath(), "/default.byparms");
    }
    
    /**
     * On Windows this gives user.home/AppData/Local/<vendor folder>/brataza/autosave.byparms;
     * elsewhere user.home/<dotted vendor folder>/brataza/autosave.byparms.
     */
    public static String getAutosaveByparmsFilePath() {
    	final String applicationId = "brataza";
        final String autosaveFileName = "autosave.byparms";
        
                
        if (isWindowsOS()) {                  // Windows Operating System Path
            return Utils.join(Utils.join(Utils.join(Utils.join(Utils.join(System.getProperty("user.home"), "AppData"), "Local"), "Example Vendor"), applicationId), autosaveFileName);
        }
        
        
        // Mac OSX & Linux Folder Paths
        return Utils.join(Utils.join(Utils.join(System.getProperty("user.home"), ".Example Vendor"), applicationId), autosaveFileName);
    }
    
    private static boolean isWindowsOS() {
        // With no os.name property the default "generic" gives false; the English locale keeps the
        // lowercasing independent of the default locale.
        return System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH).contains("win");
    }
    
    /**
     * Recomputed on every call, unlike jarPath(), which returns the cached or overridden value.
     */
    public static String getJarPath() {
        String spath = Brataza.class
                .getProtectionDomain()
                .getCodeSource().getLocation().getPath();
        File file = new File(spath);
        String fileName = file.getAbsolutePath();
        // try brute force way ...
        String pathName = FilenameUtils.getFullPath(fileName);

        String pathNameConverted = pathName;
        try {
            // The code-source path is URL-encoded (spaces appear as %20), and URLDecoder would
            // turn a literal plus into a space, so pluses are escaped first: /a%20b+c/ decodes to
            // /a b+c/.
            pathNameConverted = URLDecoder.decode(pathName.replace("+", "%2B"), "utf-8");
        } catch (UnsupportedEncodingException e) {
            System.err.println("Error in getJarPath()");
            e.printStackTrace(System.err);
            System.err.println("Using old method of getting path...");
            // Falls back to the still-encoded directory.
            return pathName;
        }
        return pathNameConverted;
    }

	/**
	 * Anything Double.parseDouble accepts counts, including "NaN", "Infinity", "1e3" and
	 * surrounding whitespace.
	 */
	public static boolean isNumeric(String s) {
		try {
			Double.parseDouble(s);
			return true;
		} catch (NumberFormatException nfe) {
			return false;
		}
	}	    

	    /**
	     * Integer.parseInt throws NumberFormatException for null too, so null, "", "4.5" and "4\n"
	     * all yield defaultValue.
	     */
	    public static int toIntegerUnsafe(String s, int defaultValue)
	    {
	    	int i = defaultValue;
	    	try
	    	{
	    		i = Integer.parseInt(s);
	    	}	    	
	    	catch (NumberFormatException e) {}
	    	
	    	//note return value will be defaultValue if toInteger fails.
	    	return i;
	    }
	    
	    /**
	     * The original exception is replaced by one carrying only errorMessage.
	     */
	    public static int toIntegerSafe(String s, String errorMessage)
	    {	    		    		    	
	    	try
	    	{
	    		return Integer.parseInt(s);
	    	}	    	
	    	catch (NumberFormatException e) {
	    		throw new NumberFormatException(errorMessage);
	    	}	    		    	
	    }
	    
	    /**
	     * Unlike the integer version, null is not covered: Double.parseDouble(null) throws
	     * NullPointerException, which passes through.
	     */
	    public static double toDoubleUnsafe(String s, double defaultValue)
	    {
	    	double i = defaultValue;
	    	try
	    	{
	    		i = Double.parseDouble(s);
	    	}	    	
	    	catch (NumberFormatException e) {}
	    	
	    	//note return value will be defaultValue if toDouble fails.
	    	return i;
	    }
	    
	    /**
	     * Runs whichever binary getBratazaBin picks, with -a and code as two separate arguments.
	     */
	    public static CommandLine getCommandLine(String code)
	    {
	    	String execbin = getBratazaBin();
			
			CommandLine cmdLine = new  CommandLine(execbin);
			cmdLine.addArgument("-a");
			cmdLine.addArgument(code);

			return cmdLine;
	    }
	    
	    public static CommandLine getCommandLineBratazaMInfo()
	    {
	    	String execbin = getBratazaBin();
			
			CommandLine cmdLine = new  CommandLine(execbin);
			cmdLine.addArgument("--mkey");

			return cmdLine;
	    }
	    
	    /**
	     * Example: batchModeLaunch false, licenseClientId "abc", keepLicense true,
	     * returnLicenseAndExit false gives --cmd=features --gui-license --license-client-id=abc
	     * --keep-license.
	     */
	    public static CommandLine getCommandLineCheckLicense(
	    		boolean batchModeLaunch, 
	    		String licenseClientId, 
	    		boolean keepLicense, 
	    		boolean returnLicenseAndExit)
	    {
	    	String execbin = getBratazaBin();
			
			CommandLine cmdLine = new  CommandLine(execbin);
			cmdLine.addArgument("--cmd=features");
			
			if (!batchModeLaunch)
				cmdLine.addArgument("--gui-license");
			
			cmdLine.addArgument(String.format("--license-client-id=%s", licenseClientId));
			
			if (keepLicense) cmdLine.addArgument("--keep-license");
			if (returnLicenseAndExit) cmdLine.addArgument("--return-license-and-exit");
			
			return cmdLine;
	    }
	    
	    /**
	     * Whole minutes, then the leftover seconds; milliseconds are dropped and hours are not
	     * split off, e.g. 125999 gives "2 min, 5 sec" and 3700000 gives "61 min, 40 sec".
	     */
	    public static String getMinutesSecondsGivenMilliseconds(long millis)
	    {
	    	return String.format("%d min, %d sec", 
	    		    TimeUnit.MILLISECONDS.toMinutes(millis),
	    		    TimeUnit.MILLISECONDS.toSeconds(millis) - 
	    		    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
	    	);
	    }
	    
	    /**
	     * A null date means the current time; the output holds slashes and colons, and a fresh
	     * SimpleDateFormat per call means no formatter is shared between threads.
	     */
	    public static String nowDateFileNameNOTFriendly(Date dt) {

			if (dt == null) dt = new Date();

			SimpleDateFormat sdf =
					new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");
			return sdf.format(dt);
		}

	    /**
	     * Starts from the JVM's processor count and replaces it with a positive integer read from
	     * available_cores.txt in the jar directory, if that file exists.
	     */
	    public static int getAvailableCoresWithOverride()
	    {
		    int cores = Runtime.getRuntime().availableProcessors();
		    System.out.println("availableProcessors()="+cores);
		    // Uses getJarPath rather than the cached value, so setJarPath does not move this file.
		    String jarpath = getJarPath();
		    String avail_core_file = Utils.join(jarpath,"./available_cores.txt");
		    File f = new File(avail_core_file);
		    if (!f.exists()) {
		      // The doubled extension is the second name tried when the first is absent.
		      avail_core_file = Utils.join(jarpath,"./available_cores.txt.txt");
		      f = new File(avail_core_file);
		    }
		    if (f.exists() == true) {
		      String content = "";
		      try {
		    	content = Utils.fileToString(avail_core_file);
		      } catch (IOException io) {
		    	System.err.println("Could not read file:" + avail_core_file);
		    	System.err.println(io);
		      }
		      // A failed read leaves content empty, which keeps the detected count; zero or
		      // negative values are ignored, e.g. a file holding "8" on a 4-core machine gives 8.
		      int new_cores = toIntegerUnsafe(content,cores);
		      if (new_cores > 0) {
		    	cores = new_cores;
		    	System.out.println("Override availableProcessors to " + cores);
		      }
		    }
		    return cores;
	    }
	    
	    /**
	     * Only a string with exactly three dash-separated parts is rewritten: "1.2-5-gabc" gives
	     * "1.2.5", while "1.2" or "1.2-rc1-5-gabc" come back unchanged.
	     */
	    public static String makeGitDescribeFriendly(String str)
	    {
	      String out = str;
	      String [] strlist = str.split("-");
	      if (strlist.length == 3) {
	    	return strlist[0] + "." + strlist[1];
	      }
	      return out;
	    }
	    
	    /**
	     * Compares dot-separated parts as integers, so "1.10" vs "1.9" gives 1; a non-numeric part
	     * throws NumberFormatException.
	     */
	    public static int compareVersionStrings(String version1,String version2)
	    {	    	
		    String[] v1 = version1.split("\\.");
		    String[] v2 = version2.split("\\.");
		    for (int i = 0; i < v1.length || i < v2.length; i++) {
		        if (i < v1.length && i < v2.length) {
		            if (Integer.parseInt(v1[i]) < Integer.parseInt(v2[i])) {
		                return -1;
		            } else if (Integer.parseInt(v1[i]) > Integer.parseInt(v2[i])) {
		                return 1;
		            }
		        } else if (i < v1.length) {
		            if (Integer.parseInt(v1[i]) != 0) {
		                return 1;
		            }
		        } else if (i < v2.length) {
		            if (Integer.parseInt(v2[i]) != 0) {
		                return -1;
		            }
		        }
		    }
		    return 0;
	    }
	    
	    public static boolean useLegacyLicense()
	    {
	  	  // An unset variable comes back as null and, like any non-integer text, counts as 0;
	  	  // either variable set to a nonzero integer such as "1" makes this true.
	  	  final String value = System.getenv("PMI_USE_LEGACY_LICENSE");

		  if (toIntegerUnsafe(value, 0) == 0)
		  {
			 final String value2 = System.getenv("PMI_USE_LEGACY_LICENSE_MSMS");
			 if (toIntegerUnsafe(value2, 0) == 0)
				 return false;
		  }
		  return true;
	    }
	    
	    /**
	     * Placeholder; always returns an empty error message.
	     */
	    public static String checkForUpdate(Map<String, String> inputClientInfoMap, Map<String, String> outputServerInfoMap) {
	    	// Neither map is read or written.
	    	String errorMessage = "";
	    	
	    	return errorMessage;
	    	
	    }

	    public static void main(String[] s) {
	    }

	    /**
	     * Set when the class loads; getJarPath reads no other static field, so declaring it last
	     * is fine.
	     */
	    private static String m_jarPath = getJarPath();
	    
	    private static String jarPath() {
	    	return m_jarPath;
	    }
	    
	    /**
	     * Function typically used for testing
	     * @param path - the jarpath to use to get all paths
	     */
	    public static void setJarPath(String path) {
	    	// Affects every lookup built on jarPath(), but not getJarPath callers such as
	    	// getAvailableCoresWithOverride.
	    	m_jarPath = path;
	    }

	    // Test all folders in MyUtils.
	    private static void testFolders() {
	    	// Paths
	       	System.err.println(getBratazaBin());
	       	// Resolved paths are printed first, then a second block with whether each path exists.
	       	System.err.println(getProcessorBin());
	       	System.err.println(isDemoVersion());
	       	System.err.println(getCombyneBin());
	       	System.err.println(getSqueezeBin());
	       	System.err.println(getMsconvertBin());
	       	System.err.println(getWatersReaderBin());
	       	System.err.println(getPmiMsconvertBin());
	       	System.err.println(getIdconvertBin());
	       	System.err.println(getChunkerBin());
	       	System.err.println(getModificationsUICommandLineBin());
	       	System.err.println(getLicenseUICommandLineBin());
	       	System.err.println(getGlycansUICommandLineBin());
	       	System.err.println(getContaminantDBFilename());
	       	System.err.println(getGlycanDatabasesPath());
	   		System.err.println(hasBratazaBin());
	   		System.err.println(hasExecutableFile(getBratazaBin()));
	       	System.err.println(hasExecutableFile(getProcessorBin()));
	       	System.err.println(hasExecutableFile(getCombyneBin()));
	       	System.err.println(hasExecutableFile(getSqueezeBin()));
	       	System.err.println(hasExecutableFile(getMsconvertBin()));
	       	System.err.println(hasExecutableFile(getWatersReaderBin()));
	       	System.err.println(hasExecutableFile(getPmiMsconvertBin()));
	       	System.err.println(hasExecutableFile(getIdconvertBin()));
	       	System.err.println(hasExecutableFile(getChunkerBin()));
	       	System.err.println(hasExecutableFile(getModificationsUICommandLineBin()));
	       	System.err.println(hasExecutableFile(getLicenseUICommandLineBin()));
	       	System.err.println(hasExecutableFile(getGlycansUICommandLineBin()));
	       	System.err.println(hasExecutableFile(getContaminantDBFilename()));
	       	System.err.println(hasExecutableFile(getGlycanDatabasesPath()));
	    }

	    /**
	     * Just for debugging.
	     */
	    public static void testMe() {
	    	// Save current jarPath
	    	String currJarPath = jarPath();
	    	
	    	// Test folders
	    	setJarPath("C:\\Program Files (x86)\\ExampleVendor\\PMi-Brataza\\Brataza");
	    	// Runs every lookup against the fixed install path; the saved path is put back
	    	// afterwards so later lookups use the real location.
	    	testFolders();
	    	
	    	// Restore current jarPath
	    	setJarPath(currJarPath);
	    }
}
