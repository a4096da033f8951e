/*
 * Holds every search setting as a string field and moves them to and from java.util.Properties,
 * which back .byparms files, strings and Prefs. It also turns the settings into rule text and
 * Apache Commons Exec command lines for the external tools. Construction sets hard-coded defaults,
 * then overlays a default byparms file when one exists. read_from_property fills each field from
 * its key or from a defaults object, then calls importOldVariablesToNewOnes to migrate older
 * files. The command builders choose tools by input extension, directory-ness and schema version.
 * Some of them set fields that later builders read (newFastaSqliteLocation, useFeatureFinder), so
 * their call order matters.
 */
package brataza;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileLock;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mycommon.CustomModParser;
import mycommon.KeyValueParser;
import mycommon.Prefs;
import mycommon.Utils;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.io.FilenameUtils;

/**
 * This class handles everything regarding the state of the app. This includes, but not limited to saving and loading the
 * state.
 */
public class States {

    /**
     * Written into every saved file as PARAMETER_VERSION and compared with currentVersion after a
     * load to decide whether the loaded values need migrating.
     */
    private static final String STATE_VERSION = "1.4.0";

    /**
     * loadProperties stamps this onto files that lack PARAMETER_VERSION, so unversioned files are
     * treated as old and go through the machine_type shift in importOldVariablesToNewOnes.
     */
    private static final String OLD_STATE_VERSION= "1.3.0";

    /**
     * Shared by the peakFilterMzTolerance initializer and the constructor, so both start from the
     * same value.
     */
    private static final String DEFAULT_PEAK_FILTER_MZ_TOLERANCE = "0.02";

    /**
     * Codes stored as text in centroid_prefer_type. __FirstType and __LastType bound the accepted
     * range 0..6 in getPmiMsconvertCommandLine. A new code above 6 also needs __LastType raised,
     * or it is silently treated as auto.
     */
    private final int CentroidPreferType__FirstType = 0;
    private final int CentroidPreferType_Vendor = 0;
    private final int CentroidPreferType_Custom = 1;
    private final int CentroidPreferType_Auto = 2;
    private final int CentroidPreferType_Custom_AdjustIntensity = 3;
    private final int CentroidPreferType_CustomPwiz = 4;
    private final int CentroidPreferType_CustomPmi = 5;
    private final int CentroidPreferType_CustomCentroider = 6;
    private final int CentroidPreferType__LastType = 6;

    private final int UncertaintyScale_ConstantUncertainty = 0;
    private final int UncertaintyScale_SquareRootUncertainty = 1;
    private final int UncertaintyScale_LinearUncertainty = 2;

    /**
     * Marker line that splits mod_text into free-form modification text and a key/value options
     * tail. The converter and reader option parsers only ever see the text after this marker.
     */
    public static final String CUSTOM_MODIFICATION_TEXT_STRING = "% Custom modification text below";

    /**
     * String.split treats the marker as a regex, which matches literally because it holds no
     * metacharacters. The limit of 2 cuts at the first occurrence only, so later copies of the
     * marker stay inside the returned tail. Example: "abc\n% Custom modification text below\n  xyz
     * \n" splits into "abc\n" and "\n  xyz \n", and trimming yields "xyz". Text without the marker
     * yields one part, so "" is returned.
     */
    public static String optionsFromModText(String modText) {
        final String[] parts = modText.split(CUSTOM_MODIFICATION_TEXT_STRING, 2);
        if (2 != parts.length) {
            return "";
        }
        return parts[1].trim();
    }

    // local variable to store current-version major.minor.release of the parameters file
    // newer version of State should only know how to read old versions, not write them
    public String currentVersion = STATE_VERSION;

    /**
     * Spectra input path. Every format check, converter choice and derived output name reads it,
     * and append_from_property concatenates onto it with no separator.
     */
    public String msfiles;
    /**
     * The user's database path. The tool commands pass newFastaLocation instead; this field feeds
     * only the name helpers, the summary and validArguments.
     */
    public String dbfiles;
    /**
     * Legacy all-charges flag. read_from_property still reads it, but write_to_property never
     * writes it back. importOldVariablesToNewOnes uses it together with charges_to_apply to fill
     * the apply_charges_* fields once.
     */
    public String allcharge_checkbox;
    public String charges_to_apply;
    /**
     * Parsed as an integer and compared with the APPLY_CHARGES_INDEX_* constants in makeRule and
     * makeRuleUserFriendlyStr. Any value other than 0, 1 or 2 emits no charge lines to the rules
     * and "None" to the summary.
     */
    public String apply_charges_index;
    /**
     * Comma-separated charge list. When it is blank, both rule builders substitute
     * getDefaultUnassignedChargeList(), which depends on machine_type.
     */
    public String apply_charges_text;

    /**
     * Each checkbox enables its matching *_text block. The rule builders emit that block only when
     * the checkbox is exactly "1", while the raw checkbox value is always sent as *_enable.
     */
    public String disulfide_checkbox;
    public String trisulfide_checkbox;
    public String dss_xlink_checkbox;
    public String custom_xlink_checkbox;
    public String disulfide_text;
    public String trisulfide_text;
    public String dss_xlink_text;
    public String custom_xlink_text;
    public String disulfide_protein_groups;
    //#NOTE: For xlinking, this just means to view things as grouped or not
    //#NOTE: this expands the native Brataza output format, and may be different
    public String xlink_details;

    /**
     * Always sent to the rules, but the friendly summary lists them only when the checkbox is
     * exactly "1".
     */
    public String xlink_decoys_checkbox;
    public String xlink_decoys_mass_offset;

    /**
     * One of the WILDCARD_SEARCH_* codes. Both "1" and "2" count as enabled, which switches
     * makeRule to the quick_reject_wildcard threshold and adds the min/max/delta lines to the
     * summary.
     */
    public String wildcard_search;
    /**
     * Cleavage residues. read_from_property upper-cases them, so "rk" becomes "RK", but
     * append_from_property does not. The combiner gets them as -D only when they are non-blank.
     */
    public String digest_letters;
    public String digest_type;
    public String digest_cutter_type;

    /**
     * A value of "1" forces top-score and report output plus schema_debug_level 1 in makeRule.
     * debug_text holds key=value entries read by getDebugText.
     */
    public String debug_checkbox;
    public String debug_text;
    public String deisotoped_spectra_checkbox;
    public String n_glycan_checkbox;
    public String o_glycan_checkbox;
    public String outputfolder_text;
    /**
     * Numeric strings that makeFragValue parses with Float.parseFloat. A blank or non-numeric
     * value makes every rule builder throw NumberFormatException.
     */
    public String precursor_mass_error;
    public String fragment_mass_error;
    /**
     * Second fragment tolerance, paired with fragment_unit2. It appears in the rules only for the
     * two-mode machine types 8 through 12.
     */
    public String fragment_mass_error2;
    public String skip_bad_spectra;
    public String off_by_one;
    public String quick_reject;
    public String quick_reject_wildcard;
    /**
     * Copied verbatim into the rules as random_peptide_sample_size, common_modifications_max and
     * rare_modifications_max. The two max values are repeated in the chunk rules.
     */
    public String random_sample_size;
    public String common_max;
    public String rare_max;

    /**
     * Free-text blocks copied verbatim under %mod_text:, %glycan_text: and %extra_text: headers.
     * mod_text also carries converter options after CUSTOM_MODIFICATION_TEXT_STRING, which
     * CustomModParser and KeyValueParser read.
     */
    public String mod_text;
    public String glycan_text;
    public String extra_text;
    /**
     * Split only on CRLF by getUIDebugFeatures, so text joined with bare LF reaches the importer
     * as one entry.
     */
    public String features_text;
    public String output_results;
    public String output_top_scores;
    public String output_report;
    public String wildcard_min_mass;
    public String wildcard_max_mass;
    public String wildcard_delta;
    public String wildcard_residues;
    /**
     * Integer code selecting the fragmentation mode or mode pair. Several builders parse it with
     * Integer.parseInt, so a non-numeric value throws there. In files older than STATE_VERSION,
     * codes of 5 and above are shifted up by 3 on load.
     */
    public String machine_type;
    /**
     * Chunk size bounds, written only into the chunk rules by makeChunkRule.
     */
    public String min_chunk_size;
    public String max_chunk_size;
    /**
     * Each unit is UNIT_PPM "0" or UNIT_DALTON "1". Any other value makes makeFragValue print a
     * warning and emit "NA" as the unit.
     */
    public String precursor_unit;
    public String fragment_unit;
    public String fragment_unit2;
    /**
     * When combyne_auto_score is "1", combyne_min_score is ignored and the sentinel -1.000123 goes
     * to both the rules and the combiner's -l argument.
     */
    public String combyne_min_score;
    public String combyne_auto_score;
    /**
     * A value of "1" adds a hardcut suffix, but only to ppm tolerances. fragment_ppm_hardcut
     * applies to both fragment tolerances.
     */
    public String precursor_ppm_hardcut;
    public String fragment_ppm_hardcut;
    /**
     * Spectrum-level FDR percentage. When blank, the combiner gets no -d argument and the summary
     * reads "Auto cut".
     */
    public String combyne_fdr;
    public String combyne_extra_params;
    /**
     * Consulted only when schema_version is "0": "1" then selects schema version 1 and "2" selects
     * version 2.
     */
    public String combyne_sqlite_enable;
    public String brataza_sqlite_enable;
    /**
     * Code mapped in getCombyneCommandline: "0" becomes -a 1, "1" becomes -a 2 and "2" becomes -a
     * 0. The summary shows the same codes as 1%, 2% and No Cutoff.
     */
    public String protein_fdr_pulldown;
    public String focused_database_checkbox;
    public String export_mzIdentML_checkbox;
    public String maximum_missed_cleavages;
    /**
     * "1" and "2" select the schema directly, while "0" defers to brataza_sqlite_enable. The
     * schema picks output names, converter flags and command shapes throughout.
     */
    public String schema_version;
    public String add_decoys;
    public String add_contaminants;
    /**
     * The fasta path handed to every tool command. It starts empty, so it must be set before any
     * command that passes it is built.
     */
    public String newFastaLocation;
    /**
     * Set as a side effect of getConvertFastaToSqliteCommandline. getCombyneCommandline passes it
     * only for schema version 2, so the conversion command must be built first.
     */
    public String newFastaSqliteLocation;
    /**
     * Only the exact value "0" counts as the default chunking in isCustomChunking. The value is
     * also written as chunk_by_type in the chunk rules.
     */
    public String chunking_method;
    /**
     * Emitted as spectra_filter_max_mass, and shown in the summary, only when non-blank.
     */
    public String precursor_mass_max = "10000";

    /**
     * Base folder for every derived spectra path. When it is null, getWorkfolderString returns ""
     * and the derived names have no folder part.
     */
    File workfolder = null;

    /**
     * Emitted only when non-empty. Only the exact value "1" also adds quick_reject_labile_scale
     * from nglycan_quick_reject_labile_scale.
     */
    public String enable_promote_score_nglycan = "0";
    public String msconvert_filter = "";
    /**
     * Field initializers run before the constructor body, so a constructed object starts with the
     * constructor's "2", not this "1".
     */
    public String score_version = "1";
    public String nglycan_quick_reject_labile_scale = "0.01";

    /**
     * Recalibration data. If this property is non-empty, then assume that 
     * recalibration information applies for msfiles. 
     */
    public String recal_coeffs = "";

    /**
     * Recalibration option 0 (no recal), 1 (recal fragments), 
     * 2 (recal precursor), 3 (recal fragments and precursor)
     */
    public String recal_option = RECAL_OPTION_NO_RECAL;

    /**
     * precursor_assignments is either 'provided' (assigned by vendor) or 'calculated'
     */
    public String precursor_assignments = PRECURSOR_ASSIGNMENTS_CALCULATED;

    /**
     * Sent as po_NumberMonosReturn, but only when precursor_assignments is non-blank.
     */
    public String maximum_number_of_precursors;

    public String proteome_discoverer_version;
    /**
     * User customized results suffix; default value is "[spec]_[date]_Brataza".
     */
    public String results_suffix = "[spec]_[date]_Byonic";

    /**
     * User selected lock mass list
     */
    public String lock_mass_list = "None";

    /* 
     * Centroid prefer type, user chooses for convert raw msdata files to byspec2 files
     * 0 : prefered by the data source
     * 1 : prefered by Brataza's centroider rules, override data source
     * 2 : auto choose from 0 and 1 based on data source, default
     */
    public String centroid_prefer_type = "2";

    /* 
     * Centroid width, user selected parameter for MS1 & MS2 peak picking
     * Shall take affect only when "centroid_prefer_type" = "1"
     */
    public String centroid_width_val = "0.01";
    public String centroid_width_type = "0"; /* 0 : mz, 1 : datapoints, 2 : time, 3 : wavenumber */

    /*
     * Centroid top K, snap bin size is (2*centroid_width_val/centroid_topk)
     * keep one peak with max intensity from each bin
     * Shall take affect only when "centroid_prefer_type" = "1"
     */
    public String centroid_topk = "1000";

    /*
     * Inclusion filter
     */
    public InclusionFilterData inclusionFilterData = null; // initialized in the ctor
    /**
     * Cached text form of inclusionFilterData. write_to_property refreshes it before saving, and
     * read_from_property clears it when parsing fails.
     */
    private String inclusionFilterString = "";

    /**
     * Minimum number of required peaks
     */
    public String peakFilterMinRequiredNumber = "0";

    /**
     * Mz tolerance
     */
    public String peakFilterMzTolerance = DEFAULT_PEAK_FILTER_MZ_TOLERANCE;

    /**
     * Selected peaks as string
     */
    public String peakFilterTextPane = "";

    /**
     * Rank cutoff
     */
    public String peakFilterRankCutoff = "50";

    /*
     * Use feature finder (for waters reader)
     */
    public String useFeatureFinder = "0";

    /*
     * Use detected ion mobility data (for Bruker TIMS)
     */
    public String[] ionMobilityOptions;

    /*
     * Use precursor intensity calculation (for PMi msConvert)
     */
    public Boolean calculatePrecursorIntensity = false;

    /**
     * Built at the end of the constructor, after the default file load, so it is still null while
     * that load runs.
     */
    private StatePatcher m_statePatcher;

    /**
     * Keys for the byparms file. Renaming one makes existing files silently fall back to defaults
     * for that setting, because a missing key reads as absent. Several keys differ from their
     * field names, for example msfiles is stored as "SpectraFiles".
     */
    static String PARAMETER_VERSION = "PARAMETER_VERSION";
    static String MSFILES = "SpectraFiles";
    static String DBFILES = "DatabaseFiles";
    static String ALLCHARGE_CHECKBOX = "AllCharges";
    static String CHARGES_TO_APPLY = "charges_to_apply";
    static String APPLY_CHARGES_INDEX = "apply_charges_index";
    static String APPLY_CHARGES_TEXT = "apply_charges_text";
    /**
     * Values compared against the parsed apply_charges_index. Each one decides which of the three
     * charge rule slots receives the charge list.
     */
    static final int APPLY_CHARGES_INDEX_REPLACE_ALL = 0;
    static final int APPLY_CHARGES_INDEX_REPLACE_UNASSIGNED = 1;
    static final int APPLY_CHARGES_INDEX_APPEND_ALL = 2;
    static String WILDCARD_SEARCH = "Wildcard";

    static String DISULFIDE_CHECKBOX = "Disulfide";
    static String TRISULFIDE_CHECKBOX = "Trisulfide";
    static String DSS_XLINK_CHECKBOX = "DSS_xlink";
    static String CUSTOM_XLINK_CHECKBOX = "Custom_xlink";
    static String DISULFIDE_TEXT = "Disulfide_text";
    static String TRISULFIDE_TEXT = "Trisulfide_text";
    static String DSS_XLINK_TEXT = "DSS_xlink_text";
    static String CUSTOM_XLINK_TEXT = "Custom_xlink_text";
    static String DISULFIDE_PROTEIN_GROUPS = "disulfide_protein_groups";
    static String XLINK_DETAILS = "xlink_details";
    static String XLINK_DECOYS_CHECKBOX = "xlink_decoys_checkbox";
    static String XLINK_DECOYS_MASS_OFFSET = "xlink_decoys_mass_offset";
    static String DIGEST_LETTERS = "DigestLetters";
    static String DIGEST_TYPE = "DigestType";
    static String DIGEST_CUTTER_TYPE = "DigestCutterType";
    static String FRAG_TYPE = "FragType";
    static String OUTPUTFOLDER_TEXT = "OutputFolder";
    static String DEBUG_MODE = "DebugMode";
    static String DEBUG_TEXT = "DebugText";
    static String PRECURSOR_MASS_ERROR = "precursor_mass_error";
    static String FRAGMENT_MASS_ERROR = "fragment_mass_error";
    static String FRAGMENT_MASS_ERROR2 = "fragment_mass_error2";
    static String SKIP_BAD_SPECTRA = "skip_bad_spectra";
    static String OFF_BY_ONE = "off_by_one";
    static String QUICK_REJECT = "quick_reject";
    static String QUICK_REJECT_WILDCARD = "quick_reject_wildcard";
    static String RANDOM_SAMPLE_SIZE = "random_sample_size";
    static String COMMON_MAX = "common_max";
    static String RARE_MAX = "rare_max";

    static String MOD_TEXT = "mod_text";
    static String GLYCAN_TEXT = "glycan_text";
    static String EXTRA_TEXT = "extra_text";
    static String FEATURES_TEXT = "features_text";
    static String PARTITION_SPECTRA = "partition_spectra";
    static String PARTITION_DATABASE = "partition_database";
    static String OUTPUT_RESULT = "output_results";
    static String OUTPUT_TOPSCORES = "output_top_scores";
    static String OUTPUT_REPORT = "output_report";
    static String WILDCARD_MIN_MASS = "wildcard_min_mass";
    static String WILDCARD_MAX_MASS = "wildcard_max_mass";
    static String WILDCARD_DELTA = "wildcard_delta";
    static String WILDCARD_RESIDUES = "wildcard_residues";
    static String MACHINE_TYPE = "machine_type";
    static String DEISOTOPED_SPECTRA_CHECKBOX = "deisotoped_spectra_checkbox";
    static String N_GLYCAN_CHECKBOX = "n_glycan_checkbox";
    static String O_GLYCAN_CHECKBOX = "o_glycan_checkbox";

    static String MIN_CHUNK_SIZE = "min_chunk_size";
    static String MAX_CHUNK_SIZE = "max_chunk_size";
    static String PRECURSOR_UNIT = "precursor_unit";
    static String FRAGMENT_UNIT = "fragment_unit";
    static String FRAGMENT_UNIT2 = "fragment_unit2";
    static String COMBYNE_MIN_SCORE = "combyne_min_score";
    static String COMBYNE_AUTO_SCORE = "combyne_auto_score";
    static String PRECURSOR_PPM_HARDCUT = "precursor_ppm_hardcut";
    static String FRAGMENT_PPM_HARDCUT = "fragment_ppm_hardcut";
    static String COMBYNE_FDR = "combyne_fdr";
    static String COMBYNE_SQLITE_ENABLE = "combyne_sqlite_enable";
    static String BRATAZA_SQLITE_ENABLE = "brataza_sqlite_enable";
    static String COMBYNE_EXTRA_PARAMS = "combyne_extra_params";
    static String PROTEIN_FDR_PULLDOWN = "protein_fdr_pulldown";
    static String FOCUSED_DATABASE_CHECKBOX = "focused_database_checkbox";
    static String EXPORT_MZIDENTML_CHECKBOX = "export_mzIdentML_checkbox";
    static String MAXIMUM_MISSED_CLEAVAGES = "maximum_missed_cleavages";
    static String SCHEMA_VERSION = "schema_version";
    static String ADD_DECOY = "add_decoys";
    static String ADD_CONTAMINANTS = "add_contaminants";
    static String ENABLE_PROMOTE_SCORE_NGLYCAN = "enable_promote_score_nglycan";
    static String PRECURSOR_MASS_MAX = "precursor_mass_max";
    static String MSCONVERT_FILTER = "msconvert_filter";
    static String PROTEOME_DISCOVERER_VERSION = "ProteomeDiscovererVersion";
    static String RESULTS_SUFFIX = "results_suffix";
    /**
     * Some keys are final and others are mutable statics. Every one is used only as a lookup
     * string here.
     */
    static final String LOCK_MASS_LIST = "lock_mass_list";
    static final String CENTROID_PREFER_TYPE = "centroid_prefer_type";
    static final String CENTROID_WIDTH_VAL = "centroid_width_val";
    static final String CENTROID_WIDTH_TYPE = "centroid_width_type";
    static final String CENTROID_TOPK = "centroid_topk";
    /**
     * Keys for the inclusion and peak filter settings. Note that peakFilterTextPane is stored
     * under "peak_filter_selected".
     */
    private static final String INCLUSION_FILTER = "inclusion_filter";
    private static final String PEAK_FILTER_MIN_NUMBER = "peak_filter_min_number";
    private static final String PEAK_FILTER_MZ_TOLERANCE = "peak_filter_mz_tolerance";
    private static final String PEAK_FILTER_MASSES = "peak_filter_selected";
    private static final String PEAK_FILTER_RANK_CUTOFF = "peak_filter_rank_cutoff";
    /**
     * Option names looked up by CustomModParser in the options tail of mod_text. They are not
     * byparms property keys.
     */
    private static final String RESAMPLE_RETENTION_TIME_RATE = "resample_retention_time_rate";
    private static final String RESAMPLE_ION_MOBILITY_RATE = "resample_ion_mobility_rate";

    /**
     * Unit codes checked by makeFragValue with String.matches, which needs a whole-string match,
     * so " 0" is not ppm.
     */
    public static final String UNIT_PPM = "0";
    public static final String UNIT_DALTON = "1";

    /**
     * Wildcard codes. wildCardEnabled treats both "1" and "2" as enabled.
     */
    public static final String WILDCARD_SEARCH_DISABLED = "0";
    public static final String WILDCARD_SEARCH_UNMODIFIED = "1";
    public static final String WILDCARD_SEARCH_ALL = "2";

    /**
     * Digest codes. makeRuleUserFriendlyStr maps them to display text and shows "Unknown" or "NA"
     * for anything else.
     */
    public static final String DIGEST_CUTTER_TYPE_C_TERMINAL = "0";
    public static final String DIGEST_CUTTER_TYPE_N_TERMINAL = "1";
    public static final String DIGEST_CUTTER_TYPE_CN_TERMINAL = "2";

    public static final String DIGEST_TYPE_NONSPECIFIC = "0";
    public static final String DIGEST_TYPE_SEMISPECIFIC = "1";
    public static final String DIGEST_TYPE_FULLYSPECIFIC = "2";
    public static final String DIGEST_TYPE_SEMISPECIFIC_NRAGGED = "3";
    public static final String DIGEST_TYPE_SEMISPECIFIC_CRAGGED = "4";

    public static final String FRAGMENTATION_TYPE_CID = "0";
    public static final String FRAGMENTATION_TYPE_TOFTOF = "1";
    public static final String FRAGMENTATION_TYPE_QTOF_HCD = "2";
    public static final String FRAGMENTATION_TYPE_ETD_ECD = "3";
    public static final String FRAGMENTATION_TYPE_ETHCD = "4";
    public static final String FRAGMENTATION_TYPE_NETD = "5";
    public static final String FRAGMENTATION_TYPE_UVPD = "6";
    public static final String FRAGMENTATION_TYPE_NUVPD = "7";

    /**
     * Relative name of the queries file. The sqlite search command reads it from the parent
     * folder, while getMakeByqrsCommandLine, the chunker and the merge command use it relative to
     * their own folder.
     */
    public static final String BYQueriesFilenameStr = "queries.byqrs";

    public static final String CHUNKING_METHOD = "chunking_method";

    public static final String SCORE_VERSION = "score_version";

    public static final String NGLYCAN_QUICK_REJECT_LABILE_SCALE = "nglycan_quick_reject_labile_scale";

    public static final String RECAL_COEFFS = "recal_coeffs";

    public static final String RECAL_OPTION = "recal_option";

    public static final String PRECURSOR_ASSIGNMENTS = "precursor_assignments";
    /**
     * Stored under "max_precursors", which differs from the field name
     * maximum_number_of_precursors.
     */
    public static final String MAXIMUM_NUMBER_OF_PRECURSORS = "max_precursors";

    /**
     * Recalibration codes compared with equals, not matches. makeRuleUserFriendlyStr pairs each
     * code with the *_FRIENDLY_TEXT below.
     */
    public static final String RECAL_OPTION_NO_RECAL = "0";
    public static final String RECAL_OPTION_RECAL_FRAGMENTS_ONLY = "1";
    public static final String RECAL_OPTION_RECAL_PRECURSOR_ONLY = "2";
    public static final String RECAL_OPTION_RECAL_BOTH_FRAGMENTS_AND_PRECURSOR = "3";

    public static final String RECAL_OPTION_NO_RECAL_FRIENDLY_TEXT = "No recalibration";
    public static final String RECAL_OPTION_RECAL_FRAGMENTS_ONLY_FRIENDLY_TEXT = "Recalibrate fragments only";
    public static final String RECAL_OPTION_RECAL_PRECURSOR_ONLY_FRIENDLY_TEXT = "Recalibrate precursor only";
    public static final String RECAL_OPTION_RECAL_BOTH_FRAGMENTS_AND_PRECURSOR_FRIENDLY_TEXT = "Recalibrate fragments and precursor";

    /**
     * Codes parsed by getPrecursorAssignmentIndex. Index 0 lets both converter command builders
     * drop MS1 spectra.
     */
    public static final String PRECURSOR_ASSIGNMENTS_PROVIDED = "0";
    public static final String PRECURSOR_ASSIGNMENTS_CALCULATED = "1";

    public static final String USE_FEATURE_FINDER = "useFeatureFinder";

    /**
     * Sets hard-coded defaults, then overlays the default byparms file when it exists. That file
     * is read with this object as the defaults, so any key it lacks keeps the value set here.
     */
    public States() {
        msfiles = "";
        dbfiles = "";
        digest_letters = "RK";
        digest_type = DIGEST_TYPE_FULLYSPECIFIC;
        digest_cutter_type = DIGEST_CUTTER_TYPE_C_TERMINAL;

        recal_option = RECAL_OPTION_NO_RECAL;

        debug_checkbox = "0";
        debug_text = "";
        precursor_mass_error = "10";
        fragment_mass_error = "20";
        fragment_mass_error2 = "20";
        skip_bad_spectra = "1";
        off_by_one = "3";
        quick_reject = "95";
        quick_reject_wildcard = "99";
        random_sample_size = "400";
        common_max = "2";
        rare_max = "1";

        mod_text = "";
        glycan_text = "";
        extra_text = "";
        features_text = "";
        output_results = "1";
        output_top_scores = "0";
        output_report = "0";
        wildcard_search = WILDCARD_SEARCH_DISABLED;
        wildcard_min_mass = "-40";
        wildcard_max_mass = "100";
        wildcard_delta = "0";
        wildcard_residues = "";
        machine_type = "2";
        deisotoped_spectra_checkbox = "0";
        n_glycan_checkbox = "0";
        o_glycan_checkbox = "0";
        min_chunk_size = "500";
        max_chunk_size = "2000";
        precursor_unit = UNIT_PPM;
        fragment_unit = UNIT_PPM;
        fragment_unit2 = UNIT_PPM;
        combyne_min_score = "0";
        combyne_auto_score = "1";
        precursor_ppm_hardcut = "0";
        fragment_ppm_hardcut = "0";
        combyne_fdr = "";
        combyne_sqlite_enable = "1";
        brataza_sqlite_enable = "1";
        combyne_extra_params = "";
        protein_fdr_pulldown = "0";
        focused_database_checkbox = "0";
        export_mzIdentML_checkbox = "0";
        maximum_missed_cleavages = "2";
        schema_version = "2";
        add_decoys = "1";
        add_contaminants = "0";
        newFastaLocation = "";
        newFastaSqliteLocation = "";
        chunking_method = "0"; // always be "0" for now
        allcharge_checkbox = "0";
        charges_to_apply = "1,2,3";
        apply_charges_index = "1";
        apply_charges_text = "";

        enable_promote_score_nglycan = "0";

        disulfide_checkbox = "0";
        trisulfide_checkbox = "0";
        dss_xlink_checkbox = "0";
        custom_xlink_checkbox = "0";
        disulfide_text = "Disulfide / -2.015650 @ C | xlink";
        trisulfide_text = "Trisulfide / 29.956421 @ C | xlink";
        dss_xlink_text = "DSS / 138.0680796 @ K | xlink\nXlink:DSS / 156.078644 @ K | common2 % Dead end";
        custom_xlink_text = "";
        disulfide_protein_groups = "1";
        xlink_details = "";
        xlink_decoys_checkbox = "0";
        xlink_decoys_mass_offset = "11";

        outputfolder_text = "";
        precursor_mass_max = "10000";

        score_version = "2";
        nglycan_quick_reject_labile_scale = "0.01";
        recal_coeffs = "";
        precursor_assignments = PRECURSOR_ASSIGNMENTS_CALCULATED;
        maximum_number_of_precursors = "1";

        proteome_discoverer_version = "";
        results_suffix = "[spec]_[date]_Byonic";
        lock_mass_list = "None";

        // Stored as text ("2"), because every centroid consumer compares or parses the string
        // form.
        centroid_prefer_type = "" + CentroidPreferType_Auto;
        centroid_width_val = "0.01";
        centroid_width_type = "0";
        centroid_topk = "1000";

        // Must exist before the load below, because read_from_property parses the stored filter
        // into it. Moving this after the load would throw NullPointerException.
        inclusionFilterData = new InclusionFilterData(this);

        peakFilterMinRequiredNumber = "0";
        peakFilterMzTolerance = DEFAULT_PEAK_FILTER_MZ_TOLERANCE;
        peakFilterTextPane = "";

        String filename = MyUtils.getDefaultByparmsFile();
        File f = new File(filename);
        if (f.exists()) {
            System.out.println("Loading default byparms file: " + filename);
            // This load also runs importOldVariablesToNewOnes, so an old-format default file is
            // migrated here.
            load(filename, this);
        } else {
            System.out.println("Note: default file not found: " + filename);
        }

        // Created after the loaded values are in place, so it sees the final defaults.
        m_statePatcher = new StatePatcher(this);
    }

    /**
     * Get a property from the Properties object. If the property is not found and {@code defaultValue} is not
     * {@code null}, then {@code defaultValue} is returned. If {@code defaultValue} is {@code null}, then an empty
     * string is returned.
     *
     * @param p
     * @param propertyName
     * @param defaultValue
     * @return
     */
    private String getProperty(Properties p, String propertyName, String defaultValue) {
        // no ternary operation to improve readability
        final String val = p.getProperty(propertyName);
        // An empty stored value counts as present and is returned as "", not replaced by the
        // default.
        if (null == val) {
            if (null == defaultValue) {
                return "";
            } else {
                return defaultValue;
            }
        }
        return val;
    }

    /**
     * Concatenates with no separator. For example, a default of "RK" plus a stored "P" gives
     * "RKP". A missing key returns the default unchanged.
     */
    private String appendProperty(Properties p, String propertyName, String defaultValue) {
        String val = p.getProperty(propertyName);
        if (null == val) {
            return defaultValue;
        }
        return defaultValue + val;
    }

    /**
     * Runs once at the end of every full read. It first shifts machine_type codes for files older
     * than STATE_VERSION. Then it moves a legacy all-charges setting into the apply_charges_*
     * fields when no charge text exists yet.
     */
    public void importOldVariablesToNewOnes() {
        if (MyUtils.compareVersionStrings(currentVersion, STATE_VERSION) < 0) {
            // handle differences between local version 1.3.0 and current version 1.4.0
            // need to do this to not break saved states with new fragmentation modes
            // the lower amount of modes in old version do not line up properly

            // state converter here. need to make any chanages to parameters that came with the new version

            // get machine mode int
            int mti = Integer.parseInt(machine_type);
            // machine types 5 and above move up by 3, because there are now 3 new modes in 1.4
            if (5 <= mti) {
                // Example: a 1.3.0 file with machine_type "6" loads as "9", while "4" stays "4".
                // Raising currentVersion afterwards stops a second call from shifting the same
                // value again.
                final int fragmentModeOptionDelta = 3;
                mti += fragmentModeOptionDelta;
                machine_type = Integer.toString(mti);
            }

            // update version
            currentVersion = STATE_VERSION;
        }

        // migrate the old "all charges" setting to #apply_charges_text when no charge text was set yet
        if (allcharge_checkbox.matches("1")) {
            // Example: AllCharges "1", charges_to_apply " 2,3 " and a blank apply_charges_text
            // give apply_charges_index "2" (append all) and apply_charges_text "2,3". An existing
            // charge text is never overwritten.
            if (charges_to_apply.trim().length() > 0) {
                if (apply_charges_text.trim().length() <= 0) {
                    apply_charges_index = Integer.toString(APPLY_CHARGES_INDEX_APPEND_ALL);
                    apply_charges_text = charges_to_apply.trim();
                }
            }
        }
    }

    /**
     * Load state from properties.
     *
     * @param p
     */
    void read_from_property(Properties p) {
        // Uses this object as the defaults, so keys missing from p leave the current field values
        // untouched.
        read_from_property(p, this);
    }

    /**
     * Load state from properties.
     *
     * @param p
     * @param d instance of the States object to use for default values in case that
     *          some properties are missing from {@code p}
     */
    void read_from_property(final Properties p, States d) {
        // A null d falls back to this object, with a warning printed.
        if (null == d) {
            System.err.println("read_from_property d is null. Using this as default.");
            d = this;
        }

        // Input from loadFromString skips loadProperties' version stamping. If that input has no
        // PARAMETER_VERSION, the default's version is kept and no machine_type shift happens.
        currentVersion = getProperty(p, PARAMETER_VERSION, d.currentVersion);

        msfiles = getProperty(p, MSFILES, d.msfiles);
        dbfiles = getProperty(p, DBFILES, d.dbfiles);
        allcharge_checkbox = getProperty(p, ALLCHARGE_CHECKBOX, d.allcharge_checkbox);
        charges_to_apply = getProperty(p, CHARGES_TO_APPLY, d.charges_to_apply);
        apply_charges_index = getProperty(p, APPLY_CHARGES_INDEX, d.apply_charges_index);
        apply_charges_text = getProperty(p, APPLY_CHARGES_TEXT, d.apply_charges_text);

        wildcard_search = getProperty(p, WILDCARD_SEARCH, d.wildcard_search);

        disulfide_checkbox = getProperty(p, DISULFIDE_CHECKBOX, d.disulfide_checkbox);
        trisulfide_checkbox = getProperty(p, TRISULFIDE_CHECKBOX, d.trisulfide_checkbox);
        dss_xlink_checkbox = getProperty(p, DSS_XLINK_CHECKBOX, d.dss_xlink_checkbox);
        custom_xlink_checkbox = getProperty(p, CUSTOM_XLINK_CHECKBOX, d.custom_xlink_checkbox);
        disulfide_text = getProperty(p, DISULFIDE_TEXT, d.disulfide_text);
        trisulfide_text = getProperty(p, TRISULFIDE_TEXT, d.trisulfide_text);
        dss_xlink_text = getProperty(p, DSS_XLINK_TEXT, d.dss_xlink_text);
        custom_xlink_text = getProperty(p, CUSTOM_XLINK_TEXT, d.custom_xlink_text);
        disulfide_protein_groups = getProperty(p, DISULFIDE_PROTEIN_GROUPS, d.disulfide_protein_groups);
        xlink_details = getProperty(p, XLINK_DETAILS, d.xlink_details);
        xlink_decoys_checkbox = getProperty(p, XLINK_DECOYS_CHECKBOX, d.xlink_decoys_checkbox);
        xlink_decoys_mass_offset = getProperty(p, XLINK_DECOYS_MASS_OFFSET, d.xlink_decoys_mass_offset);

        digest_letters = getProperty(p, DIGEST_LETTERS, d.digest_letters);
        // Upper-cased on every full read, so "rk" becomes "RK".
        digest_letters = digest_letters.toUpperCase();
        digest_type = getProperty(p, DIGEST_TYPE, d.digest_type);
        digest_cutter_type = getProperty(p, DIGEST_CUTTER_TYPE, d.digest_cutter_type);

        outputfolder_text = getProperty(p, OUTPUTFOLDER_TEXT, d.outputfolder_text);

        debug_checkbox = getProperty(p, DEBUG_MODE, d.debug_checkbox);
        debug_text = getProperty(p, DEBUG_TEXT, d.debug_text);

        precursor_mass_error = getProperty(p, PRECURSOR_MASS_ERROR, d.precursor_mass_error);
        fragment_mass_error = getProperty(p, FRAGMENT_MASS_ERROR, d.fragment_mass_error);
        fragment_mass_error2 = getProperty(p, FRAGMENT_MASS_ERROR2, d.fragment_mass_error2);
        skip_bad_spectra = getProperty(p, SKIP_BAD_SPECTRA, d.skip_bad_spectra);

        off_by_one = getProperty(p, OFF_BY_ONE, d.off_by_one);
        quick_reject = getProperty(p, QUICK_REJECT, d.quick_reject);
        quick_reject_wildcard = getProperty(p, QUICK_REJECT_WILDCARD, d.quick_reject_wildcard);
        random_sample_size = getProperty(p, RANDOM_SAMPLE_SIZE, d.random_sample_size);
        common_max = getProperty(p, COMMON_MAX, d.common_max);
        rare_max = getProperty(p, RARE_MAX, d.rare_max);

        mod_text = getProperty(p, MOD_TEXT, d.mod_text);
        glycan_text = getProperty(p, GLYCAN_TEXT, d.glycan_text);
        extra_text = getProperty(p, EXTRA_TEXT, d.extra_text);
        features_text = getProperty(p, FEATURES_TEXT, d.features_text);

        output_results = getProperty(p, OUTPUT_RESULT, d.output_results);
        output_top_scores = getProperty(p, OUTPUT_TOPSCORES, d.output_top_scores);
        output_report = getProperty(p, OUTPUT_REPORT, d.output_report);

        wildcard_min_mass = getProperty(p, WILDCARD_MIN_MASS, d.wildcard_min_mass);
        wildcard_max_mass = getProperty(p, WILDCARD_MAX_MASS, d.wildcard_max_mass);
        wildcard_delta = getProperty(p, WILDCARD_DELTA, d.wildcard_delta);
        wildcard_residues = getProperty(p, WILDCARD_RESIDUES, d.wildcard_residues);
        machine_type = getProperty(p, MACHINE_TYPE, d.machine_type);
        deisotoped_spectra_checkbox = getProperty(p, DEISOTOPED_SPECTRA_CHECKBOX, d.deisotoped_spectra_checkbox);
        n_glycan_checkbox = getProperty(p, N_GLYCAN_CHECKBOX, d.n_glycan_checkbox);
        o_glycan_checkbox = getProperty(p, O_GLYCAN_CHECKBOX, d.o_glycan_checkbox);

        min_chunk_size = getProperty(p, MIN_CHUNK_SIZE, d.min_chunk_size);
        max_chunk_size = getProperty(p, MAX_CHUNK_SIZE, d.max_chunk_size);
        precursor_unit = getProperty(p, PRECURSOR_UNIT, d.precursor_unit);
        fragment_unit = getProperty(p, FRAGMENT_UNIT, d.fragment_unit);
        fragment_unit2 = getProperty(p, FRAGMENT_UNIT2, d.fragment_unit2);
        combyne_min_score = getProperty(p, COMBYNE_MIN_SCORE, d.combyne_min_score);
        combyne_auto_score = getProperty(p, COMBYNE_AUTO_SCORE, d.combyne_auto_score);
        precursor_ppm_hardcut =  getProperty(p, PRECURSOR_PPM_HARDCUT, d.precursor_ppm_hardcut);
        fragment_ppm_hardcut =  getProperty(p, FRAGMENT_PPM_HARDCUT, d.fragment_ppm_hardcut);
        combyne_fdr = getProperty(p, COMBYNE_FDR, d.combyne_fdr);
        combyne_sqlite_enable = getProperty(p, COMBYNE_SQLITE_ENABLE, d.combyne_sqlite_enable);
        brataza_sqlite_enable = getProperty(p, BRATAZA_SQLITE_ENABLE, d.brataza_sqlite_enable);
        combyne_extra_params = getProperty(p, COMBYNE_EXTRA_PARAMS, d.combyne_extra_params);
        protein_fdr_pulldown = getProperty(p, PROTEIN_FDR_PULLDOWN, d.protein_fdr_pulldown);
        focused_database_checkbox = getProperty(p, FOCUSED_DATABASE_CHECKBOX, d.focused_database_checkbox);
        export_mzIdentML_checkbox = getProperty(p, EXPORT_MZIDENTML_CHECKBOX, d.export_mzIdentML_checkbox);
        maximum_missed_cleavages = getProperty(p, MAXIMUM_MISSED_CLEAVAGES, d.maximum_missed_cleavages);
        schema_version = getProperty(p, SCHEMA_VERSION, d.schema_version);
        add_decoys = getProperty(p, ADD_DECOY, d.add_decoys);
        add_contaminants = getProperty(p, ADD_CONTAMINANTS, d.add_contaminants);

        chunking_method = getProperty(p, CHUNKING_METHOD, d.chunking_method);

        enable_promote_score_nglycan = getProperty(p, ENABLE_PROMOTE_SCORE_NGLYCAN, d.enable_promote_score_nglycan);
        precursor_mass_max = getProperty(p, PRECURSOR_MASS_MAX, d.precursor_mass_max);
        msconvert_filter = getProperty(p, MSCONVERT_FILTER, d.msconvert_filter);

        score_version = getProperty(p, SCORE_VERSION, d.score_version);
        nglycan_quick_reject_labile_scale = getProperty(p, NGLYCAN_QUICK_REJECT_LABILE_SCALE, d.nglycan_quick_reject_labile_scale);
        recal_option = getProperty(p, RECAL_OPTION, d.recal_option);
        recal_coeffs = getProperty(p, RECAL_COEFFS, d.recal_coeffs);
        precursor_assignments = getProperty(p, PRECURSOR_ASSIGNMENTS, d.precursor_assignments);
        maximum_number_of_precursors = getProperty(p, MAXIMUM_NUMBER_OF_PRECURSORS, d.maximum_number_of_precursors);

        proteome_discoverer_version = getProperty(p, PROTEOME_DISCOVERER_VERSION, d.proteome_discoverer_version);
        results_suffix = getProperty(p, RESULTS_SUFFIX, d.results_suffix);
        lock_mass_list = getProperty(p, LOCK_MASS_LIST, d.lock_mass_list);

        centroid_prefer_type = getProperty(p, CENTROID_PREFER_TYPE, d.centroid_prefer_type);
        centroid_width_val = getProperty(p, CENTROID_WIDTH_VAL, d.centroid_width_val);
        centroid_width_type = getProperty(p, CENTROID_WIDTH_TYPE, d.centroid_width_type);
        centroid_topk = getProperty(p, CENTROID_TOPK, d.centroid_topk);

        inclusionFilterString = getProperty(p, INCLUSION_FILTER, d.inclusionFilterString);
        // A parse failure clears only the cached string. inclusionFilterData itself is not reset
        // here.
        try {
            inclusionFilterData.fromString(inclusionFilterString);
        } catch (IOException e) {
            inclusionFilterString = "";
        }

        peakFilterMinRequiredNumber = getProperty(p, PEAK_FILTER_MIN_NUMBER, d.peakFilterMinRequiredNumber);
        peakFilterMzTolerance = getProperty(p, PEAK_FILTER_MZ_TOLERANCE, d.peakFilterMzTolerance);
        peakFilterTextPane = getProperty(p, PEAK_FILTER_MASSES, d.peakFilterTextPane);
        peakFilterRankCutoff = getProperty(p, PEAK_FILTER_RANK_CUTOFF, d.peakFilterRankCutoff);

        // Must come after every field is read, because the migration reads the freshly loaded
        // machine_type and charge fields.
        importOldVariablesToNewOnes();
    }

    /**
     * Partial merge used by loadFromString in append mode. Only eleven list- or text-like fields
     * are concatenated; all others, including version and machine_type, stay unchanged. No
     * upper-casing or migration runs.
     */
    void append_from_property(final Properties p) {
        States d = this;

        msfiles = appendProperty(p, MSFILES, d.msfiles);
        dbfiles = appendProperty(p, DBFILES, d.dbfiles);
        charges_to_apply = appendProperty(p, CHARGES_TO_APPLY, d.charges_to_apply);
        apply_charges_text = appendProperty(p, APPLY_CHARGES_TEXT, d.apply_charges_text);
        digest_letters = appendProperty(p, DIGEST_LETTERS, d.digest_letters);
        debug_text = appendProperty(p, DEBUG_TEXT, d.debug_text);
        mod_text = appendProperty(p, MOD_TEXT, d.mod_text);
        glycan_text = appendProperty(p, GLYCAN_TEXT, d.glycan_text);
        extra_text = appendProperty(p, EXTRA_TEXT, d.extra_text);
        features_text = appendProperty(p, FEATURES_TEXT, d.features_text);
        wildcard_residues = appendProperty(p, WILDCARD_RESIDUES, d.wildcard_residues);
    }

    /**
     * Builds a fresh Properties snapshot of the state. It always stamps STATE_VERSION rather than
     * currentVersion, so a saved file never carries an older version. The legacy AllCharges and
     * charges_to_apply keys are not written.
     */
    Properties write_to_property() {
        Properties p = new Properties();
        p.setProperty(PARAMETER_VERSION, STATE_VERSION);
        p.setProperty(MSFILES, msfiles);
        p.setProperty(DBFILES, dbfiles);
        p.setProperty(APPLY_CHARGES_INDEX, apply_charges_index);
        p.setProperty(APPLY_CHARGES_TEXT, apply_charges_text);
        p.setProperty(WILDCARD_SEARCH, wildcard_search);

        p.setProperty(DISULFIDE_CHECKBOX, disulfide_checkbox);
        p.setProperty(TRISULFIDE_CHECKBOX, trisulfide_checkbox);
        p.setProperty(DSS_XLINK_CHECKBOX, dss_xlink_checkbox);
        p.setProperty(CUSTOM_XLINK_CHECKBOX, custom_xlink_checkbox);
        p.setProperty(DISULFIDE_TEXT, disulfide_text);
        p.setProperty(TRISULFIDE_TEXT, trisulfide_text);
        p.setProperty(DSS_XLINK_TEXT, dss_xlink_text);
        p.setProperty(CUSTOM_XLINK_TEXT, custom_xlink_text);
        p.setProperty(DISULFIDE_PROTEIN_GROUPS, disulfide_protein_groups);
        p.setProperty(XLINK_DECOYS_CHECKBOX, xlink_decoys_checkbox);
        p.setProperty(XLINK_DETAILS, xlink_details);
        p.setProperty(XLINK_DECOYS_MASS_OFFSET, xlink_decoys_mass_offset);

        p.setProperty(DIGEST_LETTERS, digest_letters);
        p.setProperty(DIGEST_TYPE, digest_type);
        p.setProperty(DIGEST_CUTTER_TYPE, digest_cutter_type);

        p.setProperty(OUTPUTFOLDER_TEXT, outputfolder_text);

        p.setProperty(DEBUG_MODE, debug_checkbox);
        p.setProperty(DEBUG_TEXT, debug_text);

        p.setProperty(PRECURSOR_MASS_ERROR, precursor_mass_error);
        p.setProperty(FRAGMENT_MASS_ERROR, fragment_mass_error);
        p.setProperty(FRAGMENT_MASS_ERROR2, fragment_mass_error2);
        p.setProperty(SKIP_BAD_SPECTRA, skip_bad_spectra);

        p.setProperty(OFF_BY_ONE, off_by_one);
        p.setProperty(QUICK_REJECT, quick_reject);
        p.setProperty(QUICK_REJECT_WILDCARD, quick_reject_wildcard);
        p.setProperty(RANDOM_SAMPLE_SIZE, random_sample_size);
        p.setProperty(COMMON_MAX, common_max);
        p.setProperty(RARE_MAX, rare_max);

        p.setProperty(MOD_TEXT, mod_text);
        p.setProperty(GLYCAN_TEXT, glycan_text);
        p.setProperty(EXTRA_TEXT, extra_text);
        p.setProperty(FEATURES_TEXT, features_text);

        p.setProperty(OUTPUT_RESULT, output_results);
        p.setProperty(OUTPUT_TOPSCORES, output_top_scores);

        p.setProperty(OUTPUT_REPORT, output_report);

        p.setProperty(WILDCARD_MIN_MASS, wildcard_min_mass);
        p.setProperty(WILDCARD_MAX_MASS, wildcard_max_mass);
        p.setProperty(WILDCARD_DELTA, wildcard_delta);
        p.setProperty(WILDCARD_RESIDUES, wildcard_residues);

        p.setProperty(MACHINE_TYPE, machine_type);

        p.setProperty(DEISOTOPED_SPECTRA_CHECKBOX, deisotoped_spectra_checkbox);
        p.setProperty(N_GLYCAN_CHECKBOX, n_glycan_checkbox);
        p.setProperty(O_GLYCAN_CHECKBOX, o_glycan_checkbox);

        p.setProperty(MIN_CHUNK_SIZE, min_chunk_size);
        p.setProperty(MAX_CHUNK_SIZE, max_chunk_size);
        p.setProperty(PRECURSOR_UNIT, precursor_unit);
        p.setProperty(FRAGMENT_UNIT, fragment_unit);
        p.setProperty(FRAGMENT_UNIT2, fragment_unit2);

        p.setProperty(COMBYNE_MIN_SCORE, combyne_min_score);
        p.setProperty(COMBYNE_AUTO_SCORE, combyne_auto_score);
        p.setProperty(PRECURSOR_PPM_HARDCUT, precursor_ppm_hardcut);
        p.setProperty(FRAGMENT_PPM_HARDCUT, fragment_ppm_hardcut);
        p.setProperty(COMBYNE_FDR, combyne_fdr);
        p.setProperty(COMBYNE_SQLITE_ENABLE, combyne_sqlite_enable);
        p.setProperty(BRATAZA_SQLITE_ENABLE, brataza_sqlite_enable);
        p.setProperty(COMBYNE_EXTRA_PARAMS, combyne_extra_params);
        p.setProperty(PROTEIN_FDR_PULLDOWN, protein_fdr_pulldown);
        p.setProperty(FOCUSED_DATABASE_CHECKBOX, focused_database_checkbox);
        p.setProperty(EXPORT_MZIDENTML_CHECKBOX, export_mzIdentML_checkbox);
        p.setProperty(MAXIMUM_MISSED_CLEAVAGES, maximum_missed_cleavages);
        p.setProperty(SCHEMA_VERSION, schema_version);
        p.setProperty(ADD_DECOY, add_decoys);
        p.setProperty(ADD_CONTAMINANTS, add_contaminants);

        p.setProperty(CHUNKING_METHOD, chunking_method);

        p.setProperty(ENABLE_PROMOTE_SCORE_NGLYCAN, enable_promote_score_nglycan);
        p.setProperty(PRECURSOR_MASS_MAX, precursor_mass_max);
        p.setProperty(MSCONVERT_FILTER, msconvert_filter);
        p.setProperty(SCORE_VERSION, score_version);
        p.setProperty(NGLYCAN_QUICK_REJECT_LABILE_SCALE, nglycan_quick_reject_labile_scale);
        p.setProperty(RECAL_OPTION, recal_option);
        p.setProperty(RECAL_COEFFS, recal_coeffs);
        p.setProperty(PRECURSOR_ASSIGNMENTS, precursor_assignments);
        p.setProperty(MAXIMUM_NUMBER_OF_PRECURSORS, maximum_number_of_precursors);

        p.setProperty(PROTEOME_DISCOVERER_VERSION, proteome_discoverer_version);
        p.setProperty(RESULTS_SUFFIX, results_suffix);
        p.setProperty(LOCK_MASS_LIST, lock_mass_list);

        p.setProperty(CENTROID_PREFER_TYPE, centroid_prefer_type);
        p.setProperty(CENTROID_WIDTH_VAL, centroid_width_val);
        p.setProperty(CENTROID_WIDTH_TYPE, centroid_width_type);
        p.setProperty(CENTROID_TOPK, centroid_topk);

        // Refreshes the cache from the live filter object, so the saved text reflects any edits
        // made to inclusionFilterData.
        inclusionFilterString = inclusionFilterData.toString();
        p.setProperty(INCLUSION_FILTER, inclusionFilterString);

        p.setProperty(PEAK_FILTER_MIN_NUMBER, peakFilterMinRequiredNumber);
        p.setProperty(PEAK_FILTER_MZ_TOLERANCE, peakFilterMzTolerance);
        p.setProperty(PEAK_FILTER_MASSES, peakFilterTextPane);
        p.setProperty(PEAK_FILTER_RANK_CUTOFF, peakFilterRankCutoff);

        return p;
    }

    public boolean isAddContaminants() {
        // Whole-string match, so only the exact value "1" enables the option; " 1" or "true" do
        // not.
        return add_contaminants.matches("1");
    }

    /**
     * check if user use custom chunking, return true if custom chunking check button been click else return false
     */
    public boolean isCustomChunking() {
        // Any value other than exactly "0" counts as custom chunking, including an empty string.
        boolean isOldSpectraChunking = chunking_method.matches("0");
        return !isOldSpectraChunking;
    }

    /**
     * Picks a fallback charge list from machine_type when apply_charges_text is blank. Examples:
     * "3" gives "2,3,4", "10" gives "1,2,3" and "4" gives "1,2,3,4". Integer.parseInt throws on
     * non-numeric input.
     */
    String getDefaultUnassignedChargeList() {
        String chargeList = "";
        int mti = Integer.parseInt(machine_type);
        switch (mti) {
            case 0:
            case 1:
            case 2:
            case 10:
                chargeList = "1,2,3";
                break;
            case 3:
                chargeList = "2,3,4";
                break;
            default:
                chargeList = "1,2,3,4";
                break;
        }
        return chargeList;
    }

    public boolean isAddDecoys() {
        return add_decoys.matches("1");
    }

    /**
     * schema_version "2" is version 2 outright, while "0" defers to brataza_sqlite_enable "2".
     * Example: schema "0" with sqlite "1" is version 1, and schema "0" with sqlite "0" is neither
     * version.
     */
    public boolean isSchemaVersion2() {
        if (schema_version.matches("0")) {
            return brataza_sqlite_enable.matches("2");
        } else if (schema_version.matches("2")) {
            return true;
        }
        return false;
    }

    boolean isSchemaVersion1() {
        if (schema_version.matches("0")) {
            return brataza_sqlite_enable.matches("1");
        } else if (schema_version.matches("1")) {
            return true;
        }
        return false;
    }

    /**
     * False only when neither schema test holds. getSqliteSpectraName then returns msfiles
     * unchanged.
     */
    boolean isSqliteVersion() {
        return isSchemaVersion2() || isSchemaVersion1();
    }

    /**
     * Checks only the spectra path and handles null. validArguments checks both paths.
     */
    public String validSpectraFile() {
        if (null == msfiles || msfiles.isEmpty()) {
            return "Missing spectra file. ";
        } else {
            return "";
        }
    }

    /**
     * Normalizes CRLF, bare CR and semicolons to line breaks, so "a=1;b=2" becomes two lines. The
     * first line that Utils.has reports as containing key plus "=" supplies the result through
     * Utils.post_key. Returns null when no line matches.
     */
    public String getDebugText(String key) {
        String input = debug_text.replaceAll("\r\n", "\n");
        input = input.replaceAll("\r", "\n");
        input = input.replaceAll(";", "\n");
        String[] lines = input.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (Utils.has(line, key + "=")) {
                return Utils.post_key(line, '=');
            }
        }
        return null;
    }

    /**
     * Goes through Properties.list, which prints a listing header and shortens any value longer
     * than 40 characters to 37 characters plus "...". The output is therefore a preview, not a
     * reloadable file.
     */
    public String toStringCallList() {
        Properties p = write_to_property();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        p.list(ps);
        String content = "";
        try {
            content = baos.toString("UTF8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace(System.err);
        }
        return content;
    }

    /**
     * Custom implementation to (possibly) throw in messages without sorting alphabetically as
     * in the standard implementation.
     */
    @Override
    public String toString() {
        // Iterates stringPropertyNames(), a Set with no defined order, and writes one name=value
        // line per key. Empty values appear as "<empty>", so the output cannot be reloaded
        // faithfully.
        Properties p = write_to_property();
        String content = "";

        final Set<String> set = p.stringPropertyNames();
        String pvalue = "";
        for (String pname : set) {
            if (p.getProperty(pname).isEmpty()) {
                pvalue = "<empty>";
            } else {
                pvalue = p.getProperty(pname);
            }
            content += pname + "=" + pvalue + "\n";
        }

        return content;
    }

    public String toStringHTML() {
        String props = toString();
        // need to normalize line endings if converting to HTML
        props = Utils.linuxNewline(props);
        // Each line ends with "<br> " followed by a newline. The values are inserted without
        // further changes.
        props = props.replaceAll("\n", "<br> \n");
        return props;
    }

    /**
     * Writes the full state to fileName under an exclusive FileChannel lock. I/O errors are
     * printed to stderr and not thrown, so callers cannot tell whether the save succeeded.
     */
    public void save(String fileName, String versionStr) {
        Properties p = write_to_property();
        File file = new File(fileName);
        // getParentFile() is null for a bare file name, so fileName must include a folder part.
        file.getParentFile().mkdirs();
        FileOutputStream stream = null;
        FileLock lock = null;
        try {
            stream = new FileOutputStream(file);
            lock = stream.getChannel().lock();
            // Properties.store writes each line of this two-line comment as a '#' line, adds a
            // timestamp line, and escapes non-Latin-1 characters as backslash-u sequences.
            p.store(stream, "PMi-Brataza parameters v" + STATE_VERSION + "\n" + versionStr);
        } catch (IOException e) {
            System.err.println(e.getMessage());
        } finally {
            if (null != lock) {
                try {
                    // The lock is released before the stream is closed, because closing the
                    // channel would invalidate the lock first.
                    lock.release();
                } catch (IOException e) {
                    System.err.println(e.getMessage());
                }
            }
            if (null != stream) {
                try {
                    stream.close();
                } catch (IOException e) {
                    System.err.println(e.getMessage());
                }
            }
        }
    }

    /**
     * Same content as save, but stored through a Writer. The Writer form of Properties.store keeps
     * non-Latin-1 characters as they are instead of escaping them. Returns "" if storing fails.
     */
    String saveToString(String versionStr) {
        Properties p = write_to_property();
        String str = "";
        StringWriter swriter = Utils.createStringWriter();

        try {
            p.store(swriter, "PMI-Brataza parameters v" + STATE_VERSION + "\n" + versionStr);

            str = swriter.toString();

            swriter.close();
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }

        return str;
    }

    /**
     * @param fileName full path to the byparms file
     */
    public void load(String fileName) {
        // Full read with this object as the defaults, including the migration step.
        Properties p = loadProperties(fileName);
        read_from_property(p);
    }

    /**
     * Load from file, using {@code d} for default values
     */
    public void load(String fileName, States d) {
        Properties p = loadProperties(fileName);
        read_from_property(p, d);
    }

    /**
     * Reads a byparms file under a shared lock over the whole file. Properties.load(InputStream)
     * decodes the file as ISO 8859-1. If opening fails, the error is printed and an empty
     * Properties is returned, so the following read keeps every default value.
     */
    private Properties loadProperties(final String fileName) {
        Properties p = new Properties();
        FileInputStream stream = null;
        FileLock lock = null;
        try {
            stream = new FileInputStream(fileName);
            lock = stream.getChannel().lock(0, Long.MAX_VALUE, true);
            p.load(stream);
            // set PARAMETER_VERSION to old param version if not found in property so it still needs to be patched
            if (p.getProperty(PARAMETER_VERSION) == null) {
                p.setProperty(PARAMETER_VERSION, OLD_STATE_VERSION);
            }
        } catch (IOException e) {
            System.err.println(e.getMessage());
        } finally {
            if (null != lock) {
                try {
                    lock.release();
                } catch (IOException e) {
                    System.err.println(e.getMessage());
                }
            }
            if (null != stream) {
                try {
                    stream.close();
                } catch (IOException e) {
                    System.err.println(e.getMessage());
                }
            }
        }

        return p;
    }

    /**
     * Reads properties from str. With append set, it merges via append_from_property, which only
     * concatenates text fields and skips migration. Otherwise it does a full read_from_property.
     */
    void loadFromString(String str, boolean append) {
        Properties p = new Properties();
        StringReader sstream = null;

        try {
            sstream = new StringReader(str);
            p.load(sstream);
            sstream.close();
            if (append) {
                append_from_property(p);
            } else {
                read_from_property(p);
            }
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Prefs key under which saveToPrefs stores the whole state as one properties-format string.
     */
    static String PREF_USER_STATE = "user_state";

    void saveToPrefs(Prefs prefs, String versionStr) {
        String str = saveToString(versionStr);
        prefs.put(PREF_USER_STATE, str);
    }

    /**
     * An empty or missing preference leaves the state untouched rather than resetting fields.
     */
    void loadFromPrefs(Prefs prefs) {
        String str = prefs.get(PREF_USER_STATE, "");
        if (str.length() > 0) {
            loadFromString(str, false);
        }
    }

    /**
     * Writes to the path from MyUtils.getAutosaveByparmsFilePath(), which save requires to include
     * a folder part.
     */
    public void saveAutosave(String versionStr) {
        save(MyUtils.getAutosaveByparmsFilePath(), versionStr);
    }

    /**
     * Uses this object as the defaults, so an autosave file missing some keys keeps the current
     * values for them.
     */
    public void loadAutosave() {
        String fileName = MyUtils.getAutosaveByparmsFilePath();
        File f = new File(fileName);
        if (f.exists()) {
            System.out.println("Loading autosave.byparms file: " + fileName);
            load(fileName, this);
        } else {
            System.out.println("Note: autosave.byparms not found: " + fileName);
        }
    }

    public boolean isAutosaveExist() {
        String fileName = MyUtils.getAutosaveByparmsFilePath();
        File f = new File(fileName);
        return f.exists();
    }

    /**
     * Whole-string match. "-3.5" and "12" pass, while "3.", ".5", "+2" and "" fail.
     */
    public static boolean is_numeric(String str) {
        return str.matches("-?\\d+(\\.\\d+)?"); // match a number with optional '-' and decimal.
    }

    /**
     * Needs at least one whitespace character, so "" returns false.
     */
    public static boolean is_whitespace(String str) {
        return str.matches("\\s+"); // match a white space with possible multiple spaces
    }

    /**
     * Returns the first signed decimal token found anywhere in s, or "". Example: "23.3 sdf 12"
     * gives "23.3" and " 12.734 (sdf sdf) " gives "12.734". The pattern is recompiled on every
     * call.
     */
    private static String get_number(String s) {
        final Pattern pattern_number = Pattern.compile("(-?\\d+(\\.\\d+)?)");
        Matcher m = pattern_number.matcher(s);
        if (m.find()) {
            return m.group(1);
        }
        return "";
    }

    /**
     * Check if the arguments are valid.
     *
     * Currently only checks that spectra & database files are set.
     */
    public String validArguments() {
        // Messages accumulate. With both paths empty the result is "Missing spectra file. Missing
        // database file.", and "" means valid. A null msfiles or dbfiles throws
        // NullPointerException here.
        String msg = "";

        if (msfiles.length() <= 0) {
            msg += "Missing spectra file. ";
        }
        if (dbfiles.length() <= 0) {
            msg += "Missing database file.";
        }

        return msg;
    }

    /**
     * @return true if either wildcard_search is "1" or 2"
     */
    public boolean wildCardEnabled() {
        // A null value means disabled; otherwise only "1" or "2" enable.
        if (wildcard_search != null) {
            return wildcard_search.matches(WILDCARD_SEARCH_UNMODIFIED) || wildcard_search.matches(WILDCARD_SEARCH_ALL);
        }
        return false;
    }

    public boolean disulfideEnabled() {
        if (disulfide_checkbox != null) {
            return disulfide_checkbox.matches("1");
        }
        return false;
    }

    public boolean trisulfideEnabled() {
        if (trisulfide_checkbox != null) {
            return trisulfide_checkbox.matches("1");
        }
        return false;
    }

    public boolean dssXlinkEnabled() {
        if (dss_xlink_checkbox != null) {
            return dss_xlink_checkbox.matches("1");
        }
        return false;
    }

    public boolean customXlinkEnabled() {
        if (custom_xlink_checkbox != null) {
            return custom_xlink_checkbox.matches("1");
        }
        return false;
    }

    /**
     * True when any one of the four xlink checkboxes is exactly "1".
     */
    public boolean xlinkEnabled() {
        return disulfideEnabled() ||
                trisulfideEnabled() ||
                dssXlinkEnabled() ||
                customXlinkEnabled();
    }

    public boolean debugEnabled() {
        if (debug_checkbox != null) {
            return debug_checkbox.matches("1");
        }
        return false;
    }

    public UIDebugFeatures getUIDebugFeatures() {
        // Splitting only on CRLF means text that uses bare LF reaches importFeatures as a single
        // element.
        String[] additionalFeaturesList = features_text.split("\r\n"); // might need to be other than "\n" on mac/unix
        UIDebugFeatures debugFeatures = new UIDebugFeatures();
        debugFeatures.importFeatures(additionalFeaturesList);
        return debugFeatures;
    }

    /**
     * Formats one rule line. Example: make_rule("off_by_one", "3") gives "off_by_one = 3" followed
     * by a newline.
     */
    private String make_rule(String key, String value) {
        return key + " = " + value + "\n";
    }

    /**
     * makeRule adds 1 to this result for precursor_assignment_flags, and both converter command
     * builders treat 0 as permission to drop MS1 spectra.
     */
    public int getPrecursorAssignmentIndex() {
        return MyUtils.toIntegerUnsafe(precursor_assignments, PRECURSOR_ASSIGNMENTS_PROVIDED.equals("0") ? 0 : 1);
    }

    /**
     * Rule keys for the three charge slots that makeRule always fills together. Depending on
     * apply_charges_index, only one slot carries the charge list.
     */
    private final String kcharges_to_add_always = "psepc_charges";
    private final String kcharges_when_empty = "charges_when_empty";
    private final String kcharges_replacement_all = "charges_replacement_all";

    /**
     * Mutable package-wide threshold. Brataza.fastaSize at or below this value disables quick
     * rejects in both rule builders.
     */
    static int fastaSizeMaxToDisableQuickReject = 10;

    /**
     * @return true if fragment mode is a complex fragment type (contains two fragment modes)
     */
    Boolean isComplexFragmentMode() {
        // Codes 8 through 12 are exactly the makeToleranceRuleString cases that emit two
        // tolerances, using fragment_unit2 and fragment_mass_error2.
        final int mti = Integer.parseInt(machine_type);
        return 8 <= mti && 12 >= mti;
    }

    /**
     * Formats one tolerance from a unit code and a numeric string. Float.toString adds a decimal,
     * so "10" prints as "10.0". Example: unit "0", error "10", hardcut true gives "10.0 ppm
     * hardcut", or "10.0 ppm (literal version)" when userFriendly. Dalton ignores hardcut. A
     * non-numeric error throws NumberFormatException.
     */
    private String makeFragValue(String fragmentUnit, String fragmentMassError, Boolean hardcut, Boolean userFriendly) {
        String fragValue = "";

        float massError = Float.parseFloat(fragmentMassError.trim());
        if (fragmentUnit.matches(UNIT_DALTON)) {
            fragValue = "" + massError + " Da";
        } else if (fragmentUnit.matches(UNIT_PPM)) {
            fragValue = "" + massError + " ppm";
            if (hardcut) {
                fragValue += userFriendly ? " (literal version)" : " hardcut";
            }
        } else {
            System.err.print("Warning old unit system (ppk) should not be directly used.");
            fragValue = "" + massError + " NA";
        }

        return fragValue;
    }

    /**
     * Builds both tolerance strings up front, even for single-mode types, so a non-numeric
     * fragment_mass_error2 throws here too. Example: machine_type "8" with 20 ppm for both gives
     * "fragment_tolerance = frag:hcd 20.0 ppm, frag:etd 20.0 ppm". An unknown code prints a
     * warning and emits the key with an empty value.
     */
    private String makeToleranceRuleString(String key, Boolean userFriendly) {
        String ruleValue = "";
        final String fragmentToleranceOne = makeFragValue(fragment_unit, fragment_mass_error, fragment_ppm_hardcut.matches("1"), userFriendly);
        final String fragmentToleranceTwo = makeFragValue(fragment_unit2, fragment_mass_error2, fragment_ppm_hardcut.matches("1"), userFriendly);

        int mti = Integer.parseInt(machine_type);
        switch (mti) {
            case 0:
                ruleValue = "frag:cid " + fragmentToleranceOne;
                break;
            case 1:
                ruleValue = "frag:toftof " + fragmentToleranceOne;
                break;
            case 2:
                ruleValue = "frag:qtof_hcd " + fragmentToleranceOne;
                break;
            case 3:
                ruleValue = "frag:etd_ecd " + fragmentToleranceOne;
                break;
            case 4:
                ruleValue = "frag:ethcd " + fragmentToleranceOne;
                break;
            case 5:
                ruleValue = "frag:cid " + fragmentToleranceOne;
                break;
            case 6:
                ruleValue = "frag:upvd " + fragmentToleranceOne;
                break;
            case 7:
                ruleValue = "frag:nupvd " + fragmentToleranceOne;
                break;
            case 8:
                ruleValue = "frag:hcd " + fragmentToleranceOne + ", frag:etd " + fragmentToleranceTwo;
                break;
            case 9:
                ruleValue = "frag:cid " + fragmentToleranceOne + ", frag:etd " + fragmentToleranceTwo;
                break;
            case 10:
                ruleValue = "frag:cid " + fragmentToleranceOne + ", frag:hcd " + fragmentToleranceTwo;
                break;
            case 11:
                ruleValue = "frag:hcd " + fragmentToleranceOne + ", frag:ethcd " + fragmentToleranceTwo;
                break;
            case 12:
                ruleValue = "ma:ftms " + fragmentToleranceOne + ", ma:itms " + fragmentToleranceTwo;
                break;
            default: {
                System.err.print("Warning: unknown machine_type is selected.");
                break;
            }
        }

        return make_rule(key, ruleValue);
    }

    /**
     * Assembles the full rules text sent to the search binary. It writes key = value lines first,
     * then the free-text sections under % headers, and ends with a %note line. Integer.parseInt
     * and Float.parseFloat calls inside make it throw on non-numeric machine_type or tolerance
     * values.
     */
    public String makeRule() {
        String rule = "";

        // don't do quick rejects for small fasta files or for machine types 5 and 7
        int mti = Integer.parseInt(machine_type);
        // Brataza.fastaSize is a static read at call time, so it must already reflect the current
        // database. When the check fails, no do_quick_rejects line is written at all.
        if (Brataza.fastaSize <= fastaSizeMaxToDisableQuickReject
                || mti == 5
                || mti == 7) {
            rule += make_rule("do_quick_rejects", "0");
        }

        // Example: index "0" with blank text sets charges_when_empty to the default list, but
        // charges_replacement_all receives the raw blank text, not the default. Index "2" with
        // "2,3" puts "2,3" only in psepc_charges. Any other index writes none of the three keys.
        int apply_charges_index_val = MyUtils.toIntegerUnsafe(apply_charges_index, -1);
        String chargeListStr = apply_charges_text.trim();
        if(apply_charges_text.trim().length() <= 0) {
            chargeListStr = getDefaultUnassignedChargeList();
        }
        if(apply_charges_index_val == APPLY_CHARGES_INDEX_REPLACE_ALL) {
            rule += make_rule(kcharges_when_empty, chargeListStr);
            rule += make_rule(kcharges_replacement_all, apply_charges_text.trim());
            rule += make_rule(kcharges_to_add_always, "");
        } else if (apply_charges_index_val == APPLY_CHARGES_INDEX_REPLACE_UNASSIGNED){
            rule += make_rule(kcharges_when_empty, chargeListStr);
            rule += make_rule(kcharges_replacement_all, "");
            rule += make_rule(kcharges_to_add_always, "");
        } else if (apply_charges_index_val == APPLY_CHARGES_INDEX_APPEND_ALL) {
            rule += make_rule(kcharges_when_empty, "");
            rule += make_rule(kcharges_replacement_all, "");
            rule += make_rule(kcharges_to_add_always, chargeListStr);
        }

        rule += make_rule("cleavage_residues", digest_letters);
        rule += make_rule("tryptic_termini", digest_type);
        rule += make_rule("digest_cutter_type", digest_cutter_type);

        rule += make_rule("maximum_missed_cleavages", maximum_missed_cleavages);
        rule += make_rule("parent_tolerance", makeFragValue(precursor_unit, precursor_mass_error,
                precursor_ppm_hardcut.matches("1"), false));
        rule += makeToleranceRuleString("fragment_tolerance", false);
        rule += make_rule("fragment_tolerance_version", "2");
        rule += make_rule("off_by_one", off_by_one);

        // An enabled wildcard search uses the wildcard threshold (default 99) instead of the
        // normal one (default 95).
        if (wildCardEnabled()) {
            rule += make_rule("quick_reject_percent", quick_reject_wildcard);
        } else {
            rule += make_rule("quick_reject_percent", quick_reject);
        }

        rule += make_rule("random_peptide_sample_size", random_sample_size);
        rule += make_rule("common_modifications_max", common_max);
        rule += make_rule("rare_modifications_max", rare_max);

        // Result output is always on, and debug mode overrides the saved top-score and report
        // choices.
        rule += make_rule("output_results", "1");
        // need debug mode for getting topscores and report
        if (debugEnabled()) {
            rule += make_rule("output_top_scores", "1");
            rule += make_rule("output_report", "1");
        } else {
            rule += make_rule("output_top_scores", output_top_scores);
            rule += make_rule("output_report", output_report);
        }

        rule += make_rule("wild_card_enable", wildcard_search);
        rule += make_rule("wild_card_min", wildcard_min_mass);
        rule += make_rule("wild_card_max", wildcard_max_mass);
        rule += make_rule("wild_card_delta", wildcard_delta);
        // The residue key is omitted, not emitted empty, when no residues are set.
        if (null != wildcard_residues && wildcard_residues.length() > 0) {
            rule += make_rule("wild_card_residues", wildcard_residues);
        }

        rule += make_rule("disulfide_enable", disulfide_checkbox);
        rule += make_rule("trisulfide_enable", trisulfide_checkbox);
        rule += make_rule("dss_xlink_enable", dss_xlink_checkbox);
        rule += make_rule("custom_xlink_enable", custom_xlink_checkbox);
        rule += make_rule("disulfide_protein_groups", disulfide_protein_groups);

        rule += make_rule("xlink_decoys_checkbox", xlink_decoys_checkbox);
        rule += make_rule("xlink_decoys_mass_offset", xlink_decoys_mass_offset);

        // Auto score sends the sentinel -1.000123; the trailing %note line reports the same case
        // as -1.
        if (combyne_auto_score.matches("1")) {
            rule += make_rule("combyne_min_score", "-1.000123");
        } else {
            rule += make_rule("combyne_min_score", combyne_min_score);
        }

        rule += make_rule("protein_fdr_pulldown", protein_fdr_pulldown);
        rule += make_rule("deisotoped_spectra_enable", deisotoped_spectra_checkbox);
        rule += make_rule("n_glycan_enable", n_glycan_checkbox);
        rule += make_rule("o_glycan_enable", o_glycan_checkbox); // 1: small o_glycan, 0: no o_glycan
        rule += make_rule("result_output_flag", "1");
        rule += make_rule("byparms_filename", "params.byparms");
        rule += make_rule("rules_friendly_filename", "rules_friendly.txt");
        rule += make_rule("schema_version", schema_version);

        if (debugEnabled()) {
            rule += make_rule("schema_debug_level", "1");
        } else {
            rule += make_rule("schema_debug_level", "0");
        }

        if (enable_promote_score_nglycan.length() > 0) {
            rule += make_rule("enable_promote_score_nglycan", enable_promote_score_nglycan);
            if (enable_promote_score_nglycan.matches("1")) {
                rule += make_rule("quick_reject_labile_scale", nglycan_quick_reject_labile_scale);
            }
        }
        if (precursor_mass_max.trim().length() > 0) {
            rule += make_rule("spectra_filter_max_mass", precursor_mass_max);
        }
        if (score_version.trim().length() > 0) {
            // Re-emitted as an integer via MyUtils.toIntegerUnsafe with 1 as the second argument,
            // so a value like "2" prints as "2".
            final int sv = MyUtils.toIntegerUnsafe(score_version, 1);
            rule += make_rule("score_version", "" + sv);
        }
        // Example: precursor_assignments "1" (calculated) gives precursor_assignment_flags "2",
        // and "0" (provided) gives "1".
        if (precursor_assignments.trim().length() > 0) {
            // provided = 0, recalculated = 1
            rule += make_rule("precursor_assignment_flags", "" + (getPrecursorAssignmentIndex() + 1));
            rule += make_rule("po_NumberMonosReturn", maximum_number_of_precursors);
        }

        // Recalibration lines appear only when Utils.recalFilenameMatches pairs recal_coeffs with
        // the current msfiles. Only the MSMS_data_file_coeffs section of the coefficients is sent.
        if (Utils.recalFilenameMatches(recal_coeffs, msfiles)) {
            rule += make_rule(RECAL_OPTION, recal_option);
            rule += make_rule("recal_coeffs", Utils.findSection(recal_coeffs, "MSMS_data_file_coeffs"));
        }

        if (lock_mass_list.trim().length() > 0) {
            rule += make_rule("lock_mass_list", lock_mass_list.trim());
        }

        // The filter is serialized afresh here; the inclusionFilterString cache is not used.
        if (inclusionFilterData.getItems().length > 0) {
            rule += make_rule("inclusion_filter", inclusionFilterData.toString());
        }

        if (!peakFilterMinRequiredNumber.isEmpty()) {
            rule += make_rule("peak_filter_min_number", peakFilterMinRequiredNumber);
        }
        if (!peakFilterMzTolerance.isEmpty()) {
            rule += make_rule("peak_filter_mz_tolerance", peakFilterMzTolerance);
        }
        // Each peak filter key is written only when its field is non-empty. The selected masses
        // and the rank cutoff both pass through PeakFilterMasses.serializeToRule.
        if (!peakFilterTextPane.isEmpty()) {
            rule += make_rule("peak_filter_selected", PeakFilterMasses.serializeToRule(peakFilterTextPane));
        }
        if (!peakFilterRankCutoff.isEmpty()) {
            rule += make_rule("peak_filter_rank_cutoff", PeakFilterMasses.serializeToRule(peakFilterRankCutoff));
        }

        // Free-text sections always follow the key lines, each under a %name: header with the raw
        // text copied after it. The xlink text blocks are added only for checkboxes that are
        // exactly "1".
        rule += "%mod_text:\n";
        rule += mod_text + "\n";
        rule += "%glycan_text:\n";
        rule += glycan_text + "\n";
        rule += "%xlink_details:\n";
        rule += xlink_details + "\n";
        rule += "%extra_text:\n";
        rule += extra_text + "\n";

        if (disulfideEnabled()) {
            rule += "%disulfide_text:\n";
            rule += disulfide_text + "\n";
        }
        if (trisulfideEnabled()) {
            rule += "%trisulfide_text:\n";
            rule += trisulfide_text + "\n";
        }
        if (dssXlinkEnabled()) {
            rule += "%dss_xlink_text:\n";
            rule += dss_xlink_text + "\n";
        }
        if (customXlinkEnabled()) {
            rule += "%custom_xlink_text:\n";
            rule += custom_xlink_text + "\n";
        }

        if (combyne_auto_score.matches("1")) {
            rule += "%note: combyne_min_score(-l command) = -1\n";
        } else {
            rule += "%note: combyne_min_score(-l command) = " + combyne_min_score + "\n";
        }

        return rule;
    }

    /**
     * chunk rules require chunk rule format. While move rules from queries file to rules file,
     * chunk rules need to be moved from "rules" file to "chunk_rules" file
     */
    public String makeChunkRule(int cores) {
        // Builds the chunk rules text. It writes chunk sizes, core count, chunking method, allowed
        // fragment and analyzer lists and modification limits, then appends extra_text and any
        // combiner extra parameters verbatim.
        String rule = "";

        rule += make_rule("min_chunk_size", min_chunk_size);
        rule += make_rule("max_chunk_size", max_chunk_size);
        rule += make_rule("cores", Integer.toString(cores));

        rule += make_rule("chunk_by_type", chunking_method);
        String fragList = "ANY";
        String massAnalyzerList = "ANY";

        int mti = Integer.parseInt(machine_type);

        // Codes 5, 6, 7 and unknown codes leave both lists as "ANY". Code 12 restricts analyzers
        // instead of fragments.
        switch (mti) {
            case 0:
                fragList = "cid";
                break;
            case 1:
                fragList = "toftof";
                break;
            case 2:
                fragList = "hcd";
                break;
            case 3:
                fragList = "etd";
                break;
            case 4:
                fragList = "ethcd";
                break;
            case 8:
                fragList = "hcd,etd";
                break;
            case 9:
                fragList = "cid,etd";
                break;
            case 10:
                fragList = "cid,hcd";
                break;
            case 11:
                fragList = "hcd,ethcd";
                break;
            case 12:
                // Analyzers are restricted only when msfiles is a plain file ending ".raw" (any
                // case). Otherwise code 12 also stays "ANY" for both lists.
                if (isThermo()) {
                    massAnalyzerList = "ftms,itms";
                }
                break;
            default:
                break;
        }

        rule += make_rule("fragments_allowed_list", fragList);
        rule += make_rule("analyzers_allowed_list", massAnalyzerList);
        rule += make_rule("common_modifications_max", common_max);
        rule += make_rule("rare_modifications_max", rare_max);
        // extra_text is repeated here from the main rules, so anything in it applies to chunking
        // as well.
        rule += extra_text + "\n";
        if(combyne_extra_params.trim().length() > 0) {
            rule += combyne_extra_params.trim() + "\n"; // since it is extra params for chunking, so extra params should be extra py code in chunking
        }
        return rule;
    }

    /**
     * Builds the human-readable summary of the run settings. Codes are mapped to display text
     * where a mapping exists, and raw values are shown otherwise. It also parses tolerances and
     * machine_type, so it throws on the same bad input as makeRule.
     */
    public String makeRuleUserFriendlyStr(String versionStr) {
        String rule = "";
        rule += make_rule("Protein database", dbfiles);

        // Example: a blank FDR shows "Auto cut", and "1" shows "1%".
        if (combyne_fdr.trim().length() <= 0) {
            rule += make_rule("Spectrum-level FDR", "Auto cut");
        } else {
            rule += make_rule("Spectrum-level FDR", combyne_fdr + "%");
        }

        rule += make_rule("Cleavage residues", digest_letters);

        if (digest_cutter_type.matches(DIGEST_CUTTER_TYPE_C_TERMINAL)) {
            rule += make_rule("Digest cutter", "C-terminal cutter");
        } else if (digest_cutter_type.matches(DIGEST_CUTTER_TYPE_N_TERMINAL)) {
            rule += make_rule("Digest cutter", "N-terminal cutter");
        } else if (digest_cutter_type.matches(DIGEST_CUTTER_TYPE_CN_TERMINAL)) {
            rule += make_rule("Digest cutter", "C-terminal & N-terminal cutter");
        } else {
            rule += make_rule("Digest cutter", "Unknown");
        }

        if (digest_type.matches(DIGEST_TYPE_NONSPECIFIC)) {
            rule += make_rule("Peptide termini", "Non specific");
        } else if (digest_type.matches(DIGEST_TYPE_SEMISPECIFIC)) {
            rule += make_rule("Peptide termini", "Semi specific");
        } else if (digest_type.matches(DIGEST_TYPE_FULLYSPECIFIC)) {
            rule += make_rule("Peptide termini", "Fully specific");
        } else if (digest_type.matches(DIGEST_TYPE_SEMISPECIFIC_NRAGGED)) {
            rule += make_rule("Peptide termini", "Semi specific N-ragged");
        } else if (digest_type.matches(DIGEST_TYPE_SEMISPECIFIC_CRAGGED)) {
            rule += make_rule("Peptide termini", "Semi specific C-ragged");
        } else {
            rule += make_rule("Peptide termini", "NA");
        }

        if (maximum_missed_cleavages.matches("-1")) {
            rule += make_rule("Maximum number of missed cleavages", "Any missed cleavages (-1)");
        } else {
            rule += make_rule("Maximum number of missed cleavages", maximum_missed_cleavages);
        }

        rule += make_rule("Precursor tolerance", makeFragValue(precursor_unit, precursor_mass_error,
                precursor_ppm_hardcut.matches("1"), true));
        rule += makeToleranceRuleString("Fragment tolerance", true);
        rule += make_rule("Fragment tolerance version", "2");

        // Same charge-list choice as makeRule, but here the resolved list, including the default
        // fallback, is shown for every mode.
        int apply_charges_index_val = MyUtils.toIntegerUnsafe(apply_charges_index, -1);
        String chargeListStr = apply_charges_text.trim();
        if(apply_charges_text.trim().length() <= 0) {
            chargeListStr = getDefaultUnassignedChargeList();
        }

        if(apply_charges_index_val == APPLY_CHARGES_INDEX_REPLACE_ALL) {
            rule += "Charges applied to all spectra:= " + chargeListStr + "\n";
        } else if (apply_charges_index_val == APPLY_CHARGES_INDEX_REPLACE_UNASSIGNED) {
            rule += "Charges applied to charge-unassigned spectra:= " + chargeListStr + "\n";
        } else if (apply_charges_index_val == APPLY_CHARGES_INDEX_APPEND_ALL) {
            rule += "Charges appended to all spectra:= " + chargeListStr + "\n";
        } else {
            rule += "Charges applied:= None\n";
        }

        if (precursor_mass_max.trim().length() > 0) {
            rule += make_rule("Precursor mass max", precursor_mass_max);
        }
        if (msconvert_filter.trim().length() > 0) {
            rule += make_rule("Custom msconvert filter:", msconvert_filter);
        }

        String nglycan_str = "None";
        String oglycan_str = "None";
        if (n_glycan_checkbox.matches("1")){
            nglycan_str = "Common human";
        } else if (n_glycan_checkbox.matches("2")) {
            nglycan_str = "Mammalian";
        }
        if ((o_glycan_checkbox.matches("1"))){
            oglycan_str = "Small";
        } else if (o_glycan_checkbox.matches("2")) {
            oglycan_str = "Large";
        }
        rule += make_rule("N-glycan search", nglycan_str);
        rule += make_rule("O-glycan search", oglycan_str);

        String offbyx_str = "unknown";
        // Example: "3" shows "-2,-1,0,+1,+2" and "7" shows "Off-by-x index of 7". Negative values
        // keep "unknown".
        int off_by_x_index = MyUtils.toIntegerUnsafe(off_by_one, 0);
        if (off_by_x_index == 0) {
            offbyx_str = "No error check";
        } else if (off_by_x_index == 1) {
            offbyx_str = "+1,+2";
        } else if (off_by_x_index == 2) {
            offbyx_str = "+1,+2,...";
        } else if (off_by_x_index == 3) {
            offbyx_str = "-2,-1,0,+1,+2";
        } else if (off_by_x_index == 4) {
            offbyx_str = "...,-2,-1,0,+1,+2,...";
        } else if (off_by_x_index > 4) {
            offbyx_str = "Off-by-x index of " + off_by_x_index;
        }

        rule += make_rule("Off by x isotopes", offbyx_str);

        if (add_contaminants.matches("1")) {
            rule += make_rule("Contaminants added", "true");
        } else {
            rule += make_rule("Contaminants added", "false");
        }
        if (add_decoys.matches("1")) {
            rule += make_rule("Decoys added", "true");
        } else {
            rule += make_rule("Decoys added", "false");
        }

        rule += "%Additional parameters:\n";
        // Here any value other than exactly "0" reads as true, while the *Enabled() helpers need
        // exactly "1".
        rule += make_rule("Disulfide Enable", disulfide_checkbox.matches("0") ? "false" : "true");
        rule += make_rule("Trisulfide Enable", trisulfide_checkbox.matches("0") ? "false" : "true");
        rule += make_rule("DSS Crosslink Enable", dss_xlink_checkbox.matches("0") ? "false" : "true");
        rule += make_rule("Custom Crosslink Enable", custom_xlink_checkbox.matches("0") ? "false" : "true");

        // The protein groups setting is listed only when at least one xlink checkbox is exactly
        // "1".
        if (xlinkEnabled()) {
            rule += make_rule("Disulfide protein groups", disulfide_protein_groups);
        }

        if (null != xlink_decoys_checkbox && xlink_decoys_checkbox.matches("1")) {
            rule += make_rule("xlink_decoys_checkbox", xlink_decoys_checkbox);
            rule += make_rule("xlink_decoys_mass_offset", xlink_decoys_mass_offset);
        }

        if (wildcard_search.matches(WILDCARD_SEARCH_UNMODIFIED)) {
            rule += make_rule("Wildcard Enable", "1");
        } else if (wildcard_search.matches(WILDCARD_SEARCH_ALL)) {
            rule += make_rule("Wildcard Enable", "2");
        } else {
            rule += make_rule("Wildcard Enable", "0");
        }

        if(wildCardEnabled()) {
            rule += make_rule("Wildcard min", wildcard_min_mass);
            rule += make_rule("Wildcard max", wildcard_max_mass);
            rule += make_rule("Wildcard delta", wildcard_delta);
        }
        if (null != wildcard_residues && wildcard_residues.length() > 0) {
            rule += make_rule("Wildcard residues", wildcard_residues);
        }

        if (combyne_auto_score.matches("1")) {
            rule += make_rule("Combyne cut off score", "Auto");
        } else {
            rule += make_rule("Combyne cut off score", combyne_min_score);
        }

        if (protein_fdr_pulldown.matches("0")) {
            rule += make_rule("Protein FDR cutoff", "1%");
        } else if (protein_fdr_pulldown.matches("1")) {
            rule += make_rule("Protein FDR cutoff", "2%");
        } else if (protein_fdr_pulldown.matches("2")) {
            rule += make_rule("Protein FDR cutoff", "No Cutoff");
        } else {
            rule += make_rule("Protein FDR cutoff", "Unknown value");
        }

        if (focused_database_checkbox.matches("1")) {
            rule += make_rule("Focused DB created", "true");
        } else {
            rule += make_rule("Focused DB created", "false");
        }

        if (export_mzIdentML_checkbox.matches("1")) {
            rule += make_rule("Export mzIdentML", "true");
        } else {
            rule += make_rule("Export mzIdentML", "false");
        }

        if (score_version.trim().length() > 0) {
            final int sv = MyUtils.toIntegerUnsafe(score_version, 1);
            rule += make_rule("Score version", "" + sv);
        }

        if (precursor_assignments.trim().length() > 0) {
            // provided = 0, recalculated = 1
            rule += make_rule("precursor_assignment_flags", "" + (getPrecursorAssignmentIndex() + 1));

            Float.parseFloat(precursor_mass_error.trim());
            rule += make_rule("po_NumberMonosReturn", maximum_number_of_precursors);
        }

        // Uses the same filename match as makeRule. Here each of the six coefficients is pulled
        // from the MSMS_data_file_coeffs section, and an unrecognized recal_option shows
        // "Unknown".
        if (Utils.recalFilenameMatches(recal_coeffs, msfiles)) {
            String recalOptionFriendlyText = "Unknown";
            if (recal_option.equals(RECAL_OPTION_NO_RECAL)) {
                recalOptionFriendlyText = RECAL_OPTION_NO_RECAL_FRIENDLY_TEXT;
            }
            if (recal_option.equals(RECAL_OPTION_RECAL_FRAGMENTS_ONLY)) {
                recalOptionFriendlyText = RECAL_OPTION_RECAL_FRAGMENTS_ONLY_FRIENDLY_TEXT;
            }
            if (recal_option.equals(RECAL_OPTION_RECAL_PRECURSOR_ONLY)) {
                recalOptionFriendlyText = RECAL_OPTION_RECAL_PRECURSOR_ONLY_FRIENDLY_TEXT;
            }
            if (recal_option.equals(RECAL_OPTION_RECAL_BOTH_FRAGMENTS_AND_PRECURSOR)) {
                recalOptionFriendlyText = RECAL_OPTION_RECAL_BOTH_FRAGMENTS_AND_PRECURSOR_FRIENDLY_TEXT;
            }
            rule += make_rule("Recalibration option", recalOptionFriendlyText);
            final String coeffs = Utils.findSection(recal_coeffs, "MSMS_data_file_coeffs");
            rule += make_rule("Precursor recalibration coefficient m00", Utils.findSection(coeffs, "precursor_coeff_m00"));
            rule += make_rule("Precursor recalibration coefficient m11", Utils.findSection(coeffs, "precursor_coeff_m11"));
            rule += make_rule("Precursor recalibration coefficient m22", Utils.findSection(coeffs, "precursor_coeff_m22"));
            rule += make_rule("Fragment recalibration coefficient m00", Utils.findSection(coeffs, "fragment_coeff_m00"));
            rule += make_rule("Fragment recalibration coefficient m11", Utils.findSection(coeffs, "fragment_coeff_m11"));
            rule += make_rule("Fragment recalibration coefficient m22", Utils.findSection(coeffs, "fragment_coeff_m22"));
        }

        if (lock_mass_list.trim().length() > 0) {
            rule += make_rule("Lock mass list", lock_mass_list.trim());
        }

        // Since the fasta file is valid, it is okay to use Brataza.fastaSize to do the check. Otherwise fasta size should be obtained from sqlite-fasta or populated fasta file
        if(Brataza.fastaSize <= fastaSizeMaxToDisableQuickReject) {
            rule += make_rule("do_quick_rejects", "0");
        }

        rule += "%Modification searches:\n";
        rule += make_rule("common_modifications_max", common_max);
        rule += make_rule("rare_modifications_max", rare_max);

        rule += "%Fixed and variable modifications:\n";
        rule += mod_text + "\n";

        rule += "%Glycan modifications:\n";
        rule += glycan_text + "\n";

        if (enable_promote_score_nglycan.length() > 0) {
            rule += make_rule("Show all N-glycopeptides", enable_promote_score_nglycan);
        }

        rule += "%Addition parameters:\n";
        rule += extra_text + "\n";

        if (disulfideEnabled()) {
            rule += "%Disulfide rules:\n";
            rule += disulfide_text + "\n";
        }
        if (trisulfideEnabled()) {
            rule += "%Trisulfide rules:\n";
            rule += trisulfide_text + "\n";
        }
        if (dssXlinkEnabled()) {
            rule += "%DSS crosslink rules:\n";
            rule += dss_xlink_text + "\n";
        }
        if (customXlinkEnabled()) {
            rule += "%Custom crosslink rules:\n";
            rule += custom_xlink_text + "\n";
        }
        if (combyne_extra_params.trim().length() > 0) {
            rule += "%Extra combyne parameters:\n";
            rule += combyne_extra_params.trim();
        }
        rule += "\n";

        // Brataza.activation_name is a static read at call time and is trimmed, so it must be
        // non-null when this runs.
        rule += make_rule("Product Version", versionStr);
        rule += make_rule("Registered to", Brataza.activation_name.trim());

        if (debugEnabled()) {
            rule += make_rule("Debug", "On");
        }

        return rule;
    }

    /**
     * Minimal rules holding only the modification and extra text sections, using the same header
     * format as the tail of makeRule.
     */
    public String makeFilterMsRule() {
        String rule = "";
        rule += "%mod_text:\n";
        rule += mod_text + "\n";
        rule += "%extra_text:\n";
        rule += extra_text + "\n";

        return rule;
    }

    /**
     * Get commandline for calling Brataza.
     */
    public CommandLine getBratazaCommandline(Activation activation) {
        // Builds the search command: optional -a with the activation code, then -U rules.txt -A
        // Results, then the spectra and fasta paths. addArgument(String) quotes arguments that
        // contain spaces. The logged copy masks the code, but the returned command still carries
        // it.
        final String execbin = MyUtils.getBratazaBin();
        CommandLine cmdLine = new CommandLine(execbin);

        final String code = activation.getActivationCode();
        if (code.length() > 0) {
            cmdLine.addArgument("-a");
            cmdLine.addArgument(code);
        }
        cmdLine.addArgument("-U");
        cmdLine.addArgument("rules.txt");
        cmdLine.addArgument("-A");
        cmdLine.addArgument("Results");
        cmdLine.addArgument(msfiles);
        cmdLine.addArgument(newFastaLocation);
        System.err.println("Command:");
        // keep the activation code out of the log
        System.err.println(code.length() > 0 ? cmdLine.toString().replace(code, "********") : cmdLine.toString());

        return cmdLine;
    }

    /**
     * Sqlite variant of the search command. It always passes the chunk id and the two sqlite
     * flags, then chooses the spectra input by schema version. start_id and end_id are written
     * verbatim into the begin/end arguments.
     */
    public CommandLine getBratazaSqliteCommandline(Activation activation, int chunk_number, int start_id, int end_id) {
        final String execbin = MyUtils.getBratazaBin();
        CommandLine cmdLine = new CommandLine(execbin);
        final String code = activation.getActivationCode();
        if (code.length() > 0) {
            cmdLine.addArgument("-a");
            cmdLine.addArgument(code);
        }
        cmdLine.addArgument("-U");
        cmdLine.addArgument("rules.txt");
        cmdLine.addArgument("-A");
        cmdLine.addArgument("Results");
        cmdLine.addArgument("-X");
        cmdLine.addArgument("chunk_id=" + chunk_number);
        cmdLine.addArgument("-X");
        cmdLine.addArgument("use_sqlite=1");
        cmdLine.addArgument("-X");
        cmdLine.addArgument("output_sqlite=1");
        // For schema version 2 the input is the shared queries file, one folder up. Spectra id
        // bounds are added only when isCustomChunking() is false, so custom chunks pass no id
        // range.
        if (isSchemaVersion2()) {
            if (!isCustomChunking()) {
                // queries ids are disabled; spectra ids are passed instead
                boolean use_queries = false;
                if (use_queries) {
                    cmdLine.addArgument("-X");
                    cmdLine.addArgument("queries_id_begin=" + start_id);
                    cmdLine.addArgument("-X");
                    cmdLine.addArgument("queries_id_end=" + end_id);
                } else {
                    cmdLine.addArgument("-X");
                    cmdLine.addArgument("spectra_id_begin=" + start_id);
                    cmdLine.addArgument("-X");
                    cmdLine.addArgument("spectra_id_end=" + end_id);
                }
            }
            cmdLine.addArgument(".." + File.separatorChar + BYQueriesFilenameStr);
        } else {
            // Older schemas always pass the spectra id range and read the spectra file named by
            // getSqliteSpectraName().
            cmdLine.addArgument("-X");
            cmdLine.addArgument("spectra_id_begin=" + start_id);
            cmdLine.addArgument("-X");
            cmdLine.addArgument("spectra_id_end=" + end_id);
            cmdLine.addArgument(getSqliteSpectraName());
        }
        cmdLine.addArgument(newFastaLocation);
        System.err.println("Command:");
        // keep the activation code out of the log
        System.err.println(code.length() > 0 ? cmdLine.toString().replace(code, "********") : cmdLine.toString());

        return cmdLine;
    }

    /**
     * Instance forms of the format checks below, each applied to msfiles.
     */
    public boolean isBrukerBaf() {
        return isBrukerBaf(msfiles);
    }

    public boolean isBrukerTims() {
        return isBrukerTims(msfiles);
    }

    public boolean isWaters() {
        return isWaters(msfiles);
    }

    public boolean isThermo() {
        return isThermo(msfiles);
    }

    public boolean isUnknownVendorFile() {
        return isUnknownVendorFile(msfiles);
    }

    /**
     * The format checks compare the lower-cased path suffix, so ".RAW" also matches. Most of them
     * also require a plain file. The same ".raw" suffix is split into two formats by whether the
     * path is a directory.
     */
    private static Boolean isByspec2(String path) {
        return path.toLowerCase().endsWith(".byspec2") && !new File(path).isDirectory();
    }

    private static Boolean isShimadzu(String path) {
        return path.toLowerCase().endsWith(".lcd") && !new File(path).isDirectory();
    }

    private static Boolean isMsFaux(String path) {
        return path.toLowerCase().endsWith(".msfaux") && !new File(path).isDirectory();
    }

    private static Boolean isWiff(String path) {
        return path.toLowerCase().endsWith(".wiff") && !new File(path).isDirectory();
    }

    private static Boolean isWiff2(String path) {
        return path.toLowerCase().endsWith(".wiff2") && !new File(path).isDirectory();
    }

    /**
     * A ".d" directory matches only if one of its entries ends with "analysis.tdf" (any case). The
     * next check uses "analysis.baf" the same way, so one directory can satisfy both.
     */
    private static Boolean isBrukerTims(String path) {
        if (path.toLowerCase().endsWith(".d") && new File(path).isDirectory()) {
            String[] list = new File(path).list();
            for (String file : list) {
                if (file.toLowerCase().endsWith("analysis.tdf")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Boolean isBrukerBaf(String path) {
        if (path.toLowerCase().endsWith(".d") && new File(path).isDirectory()) {
            String[] list = new File(path).list();
            for (String file : list) {
                if (file.toLowerCase().endsWith("analysis.baf")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Boolean isMgf(String path) {
        return path.toLowerCase().endsWith(".mgf") && !new File(path).isDirectory();
    }

    private static Boolean isThermo(String path) {
        return path.toLowerCase().endsWith(".raw") && !new File(path).isDirectory();
    }

    private static Boolean isWaters(String path) {
        return path.toLowerCase().endsWith(".raw") && new File(path).isDirectory();
    }

    private static Boolean isMzml(String path) {
        return path.toLowerCase().endsWith(".mzml") && !new File(path).isDirectory();
    }

    private static Boolean isMzxml(String path) {
        return path.toLowerCase().endsWith(".mzxml") && !new File(path).isDirectory();
    }

    /**
     * True for the open formats only: byspec2, mgf, mzML and mzXML.
     */
    private static Boolean isUnknownVendorFile(String path) {
        return (isByspec2(path) || isMgf(path) || isMzml(path) || isMzxml(path));
    }

    /**
     * True only when the options tail of mod_text sets ms_convert to "pwiz"; "pmi" is the value
     * passed as the fallback.
     */
    private Boolean useLegacyMsConvertPmi() {
        KeyValueParser parser = new KeyValueParser(optionsFromModText(mod_text));
        return parser.value("ms_convert", "pmi").equals("pwiz");
    }

    /**
     * Both resampling rates must be present and positive. One positive rate alone, or a missing
     * key, returns false.
     */
    private boolean isMobilityData() {
        CustomModParser parser = new CustomModParser(optionsFromModText(mod_text));
        int ionMobilityRate = 0;
        if (parser.containsKey(RESAMPLE_ION_MOBILITY_RATE)) {
            ionMobilityRate = parser.resampleIonMobilityRateOption();
        }
        int retentionTimeRate = 0;
        if (parser.containsKey(RESAMPLE_RETENTION_TIME_RATE)) {
            retentionTimeRate = parser.resampleRetentionTimeRateOption();
        }
        return ionMobilityRate > 0 && retentionTimeRate > 0;
    }

    /**
     * Chooses the spectra conversion command by format, in this order. byspec2 returns null,
     * meaning no conversion command; mgf uses the search binary; a ".raw" directory uses the
     * reader path; mzML uses the MyUtils.getMsconvertBin() converter. Everything else goes to the
     * PMi converter unless the options request the legacy converter.
     */
    public CommandLine getConvertSpectraToSqliteCommandline() {
        if (isByspec2(msfiles)) {
            return null;
        }
        if (isMgf(msfiles)) {
            return getConvertMgfSpectraToSqliteCommandline();
        }
        if (isWaters(msfiles)) {
            return getWatersReaderCommandLine();
        }
        if (isMzml(msfiles)) {
            return getPwizMsconvertCommandLine();
        }
        // These formats go to the PMi converter even when the options ask for the legacy one.
        Boolean forceUsePmiMsConvert = isShimadzu(msfiles) ||
                isBrukerTims(msfiles) ||
                isWiff2(msfiles) ||
                isMsFaux(msfiles);
        if (!forceUsePmiMsConvert && useLegacyMsConvertPmi()) {
            return getPwizMsconvertCommandLine();
        }
        // ionMobilityOptions is never set in this class and may be null, which
        // getPmiMsconvertCommandLine accepts.
        return getPmiMsconvertCommandLine(ionMobilityOptions);
    }

    /*    get spectra.mgf => spectra_sqlite line    */
    public CommandLine getConvertMgfSpectraToSqliteCommandline() {
        // Schema version 2 writes a byspec2 file; older schemas write a spectra sqlite. Both use
        // the name from getSqliteSpectraName().
        String execbin = MyUtils.getBratazaBin();
        CommandLine cmdLine = new CommandLine(execbin);

        if(isSchemaVersion2()) {
            // convert spectra.mgf => spectra.byspec2
            cmdLine.addArgument("--make_byspec");
            cmdLine.addArgument(msfiles);
            cmdLine.addArgument(getSqliteSpectraName());
        } else {
            cmdLine.addArgument("--make_spectra_sqlite");
            cmdLine.addArgument(msfiles);
            cmdLine.addArgument(getSqliteSpectraName());
        }

        System.err.println("Command:");
        System.err.println(cmdLine.toString());
        return cmdLine;
    }

    /*    pwiz msconvert to make the byspec spectra file  */
    public CommandLine getPwizMsconvertCommandLine() {
        // Converter command that writes getSqliteSpectraName() as a separate file name and folder.
        CommandLine cmdLine = new CommandLine(MyUtils.getMsconvertBin());

        cmdLine.addArgument("--byspec");
        cmdLine.addArgument(msfiles);
        cmdLine.addArgument("--outfile");
        cmdLine.addArgument(FilenameUtils.getName(getSqliteSpectraName()));
        cmdLine.addArgument("-o");
        // Replaces each backslash in the folder with a forward slash (the regex "\\\\" matches one
        // backslash).
        cmdLine.addArgument(FilenameUtils.getFullPath(getSqliteSpectraName()).replaceAll("\\\\","/"));

        String peakPickingFilterStr = "peakPicking true 1-";

        // create possible peak picking filter for custom method
        String peakPickingFilterCustomStr = "peakPicking gauss:" + centroid_width_val + ":" + centroid_width_type + ":"
                + centroid_topk + " 1-";

        // Example with the defaults: width 0.01, type 0 and topk 1000 give "peakPicking
        // gauss:0.01:0:1000 1-". It is used for prefer type "1", or for "2" when msfiles ends in
        // ".wiff" (any case).
        if(centroid_prefer_type.trim().equals("" + CentroidPreferType_Custom)) {
            peakPickingFilterStr = peakPickingFilterCustomStr;
        }
        if(centroid_prefer_type.trim().equals("" + CentroidPreferType_Auto) && msfiles.toLowerCase().endsWith(".wiff")) {
            peakPickingFilterStr = peakPickingFilterCustomStr;
        }

        System.out.println("peakPickingFilterStr=" + peakPickingFilterStr);

        // replace filter when MSConverter Filter checkbox is checked
        if (msconvert_filter.trim().length() > 0) {
            // A custom filter string replaces all generated filters. Each non-blank ';'-separated
            // piece becomes its own argument, so the text must carry its own --filter flags.
            String[] list = msconvert_filter.split(";");
            for (int i = 0; i < list.length; i++) {
                String str = list[i];
                if (str.trim().length() > 0) {
                    cmdLine.addArgument(str);
                }
            }
        } else if (getPrecursorAssignmentIndex() > 0) {
            // add filter according to precursor assignments
            cmdLine.addArgument("--filter");
            // A non-zero precursor assignment index keeps MS1 spectra, so no msLevel filter is
            // added.
            cmdLine.addArgument(peakPickingFilterStr);
        } else {
            // no precursor assignments, so MS1 can be dropped
            cmdLine.addArgument("--filter");
            cmdLine.addArgument(peakPickingFilterStr);
            cmdLine.addArgument("--filter");
            cmdLine.addArgument("msLevel 2-");
        }

        System.err.println("Command:");
        System.err.println(cmdLine.toString());
        return cmdLine;
    }

    /*      call pmi-msconvert in Brataza path + filename (wrapped in quotes)
     */
    public CommandLine getPmiMsconvertCommandLine(String[] additionalOptions) {
        // PMi converter command. It resolves the centroid preference to an optional method prefix,
        // adds centroid options, MS-level and intensity flags and any extra options, then the
        // output and input paths, then calibration and resampling options read from the options
        // tail of mod_text.
        CommandLine cmdLine = new CommandLine(Utils.isWindows() ? MyUtils.escapeFilesystemPath(MyUtils.getPmiMsconvertBin()) : MyUtils.getPmiMsconvertBin());

        cmdLine.addArgument("--centroid");

        // check user's option about centroid prefer type, out of range values fall back to auto (2)
        int centroidPreferType = CentroidPreferType_Auto;
        // Non-numeric or out-of-range codes become auto. Code 3 is also folded into auto here.
        try {
            centroidPreferType = Integer.parseInt(centroid_prefer_type.trim());
            if(centroidPreferType < CentroidPreferType__FirstType || centroidPreferType > CentroidPreferType__LastType) {
                centroidPreferType = CentroidPreferType_Auto;
            }
        } catch (NumberFormatException e) {
            centroidPreferType = CentroidPreferType_Auto;
        }
        if(centroidPreferType == CentroidPreferType_Custom_AdjustIntensity) {
            centroidPreferType = CentroidPreferType_Auto;
        }
        // try to auto-choose prefer type when type is 2 (Auto), CentroidMode_Auto_{Default, Custom}
        if(centroidPreferType == CentroidPreferType_Auto && (isWiff(msfiles) || isWiff2(msfiles))) {
            // Auto resolves to the custom setting for .wiff/.wiff2 files and to the vendor setting
            // for everything else.
            centroidPreferType = CentroidPreferType_Custom;
        }
        if(centroidPreferType == CentroidPreferType_Auto) {
            centroidPreferType = CentroidPreferType_Vendor;
        }

        String centroidMethod = "";
        // Codes 5, 4 and 6 pick the pmi, pwiz and centroider method prefixes respectively. Vendor,
        // custom and auto add no prefix.
        if (centroidPreferType == CentroidPreferType_CustomPmi) {
            centroidMethod = "CentroidMethod=pmi;";
            centroidPreferType = CentroidPreferType_Custom;
        }

        if (centroidPreferType == CentroidPreferType_CustomPwiz) {
            centroidMethod = "CentroidMethod=pwiz;";
            centroidPreferType = CentroidPreferType_Custom;
        }

        if (centroidPreferType == CentroidPreferType_CustomCentroider) {
            centroidMethod = "CentroidMethod=centroider;";
            centroidPreferType = CentroidPreferType_Custom;
        }

        cmdLine.addArgument("--centroid-options");
        // Example for code 5 with the defaults:
        // "CentroidMethod=pmi;CentroidSmoothType=0;CentroidSmoothWidth=0.01;CentroidKeepPeaksTopK=1000".
        cmdLine.addArgument(centroidMethod + "CentroidSmoothType=" + centroid_width_type + ";CentroidSmoothWidth="
                + centroid_width_val + ";CentroidKeepPeaksTopK=" + centroid_topk);

        // If no precursor assignments, then we can safely drop ms1 (msLevel 1) info
        if(getPrecursorAssignmentIndex() == 0) {
            cmdLine.addArgument("--msLevel");
            cmdLine.addArgument("2-");
        }

        if (calculatePrecursorIntensity) {
            cmdLine.addArgument("--calculate-precursor-intensity");
        }

        if (null != additionalOptions) {
            for (int i = 0; i < additionalOptions.length; i++) {
                cmdLine.addArgument(additionalOptions[i]);
            }
        }

        // Shorten long spectra names, e.g. for Waters MSe all function spectra
        final int max_len = 80;
        // output
        cmdLine.addArgument("--output");
        // The output name is the folder of getSqliteSpectraName() plus the spectra name shortened
        // to 80 characters plus ".byspec2". It is built this way regardless of schema version.
        String outputFilename = FilenameUtils.getFullPath(getSqliteSpectraName());
        outputFilename += Utils.ShortenString(getSpectraName(), max_len) + ".byspec2";

        cmdLine.addArgument(MyUtils.escapeFilesystemPath(outputFilename));

        // input
        cmdLine.addArgument(MyUtils.escapeFilesystemPath(msfiles));

        //Custom modifications
        CustomModParser parser = new CustomModParser(optionsFromModText(mod_text));

        // Mass spec calibration
        if (parser.containsKey("calibration")) {
            // Only an option value of 1 sends "true"; any other value sends "false". Passing false
            // to addArgument stops Commons Exec from quoting these arguments.
            final int calibration = parser.calibrationOption();
            cmdLine.addArgument("--calibration", false);
            cmdLine.addArgument((calibration == 1) ? "true" : "false", false);
        }

        // resampling rates
        int ionMobilityRate = 0;
        if (parser.containsKey(RESAMPLE_ION_MOBILITY_RATE)) {
            ionMobilityRate = parser.resampleIonMobilityRateOption();
        }
        int retentionTimeRate = 0;
        if (parser.containsKey(RESAMPLE_RETENTION_TIME_RATE)) {
            retentionTimeRate = parser.resampleRetentionTimeRateOption();
        }
        // The rates read above are sent only when isMobilityData() finds both rates positive, so a
        // single positive rate is dropped.
        if (isMobilityData()) {
            cmdLine.addArgument("--resample-retention-time-rate", false);
            cmdLine.addArgument(Integer.toString(retentionTimeRate), false);
            cmdLine.addArgument("--resample-ion-mobility-rate", false);
            cmdLine.addArgument(Integer.toString(ionMobilityRate), false);
            cmdLine.addArgument("--fast-check", false);
        }

        System.err.println("Command:");
        System.err.println(cmdLine.toString());
        return cmdLine;
    }

    public CommandLine getWatersReaderCommandLine() {
      // WatersReader is faster if retention time or ion mobility resampling is not required
      CustomModParser parser = new CustomModParser(optionsFromModText(mod_text));
      // The reader binary is used only when CustomModParser.usePico() is true and no resampling is
      // configured. Otherwise this falls back to the PMi converter with no extra options.
      boolean usePmiMsConvert = !parser.usePico();
      // Side effect: this updates useFeatureFinder, which getMakeProcessor later reads. This
      // method must therefore run before the processor command is built.
      if (parser.containsKey("use_feature_finder")) {
          final int featureFinderOption = parser.useFeatureFinderOption();
          useFeatureFinder = Integer.toString(featureFinderOption);
      }
      if (!isMobilityData() && !usePmiMsConvert) {
        CommandLine cmdLine = new CommandLine(MyUtils.getWatersReaderBin());

        cmdLine.addArgument("-r");

        // hack to turn on missing peak filling
        cmdLine.addArgument("-t");
        cmdLine.addArgument("1");

        // necessary to turn off pick of trap
        cmdLine.addArgument("-n");
        cmdLine.addArgument("0");

        // necessary to do missing peak filling on MSe data
        cmdLine.addArgument("-d");
        cmdLine.addArgument("0");

        // limit intensity
        cmdLine.addArgument("-l");
        cmdLine.addArgument("100");

        // mz bin
        cmdLine.addArgument("-uv");
        cmdLine.addArgument(centroid_width_val);

        // mode of mz bin, 0 : mz, 1 : datapoints, 2 : time
        cmdLine.addArgument("-uf");
        // Maps centroid_width_type to a mode letter: "0" gives c, "1" gives s, and any other value
        // gives l.
        if(centroid_width_type.trim().equals("0")) {
            cmdLine.addArgument("c");
        } else if (centroid_width_type.trim().equals("1")) {
            cmdLine.addArgument("s");
        } else {
            cmdLine.addArgument("l");
        }

        // topK
        cmdLine.addArgument("-ut");
        cmdLine.addArgument(centroid_topk);

        // unionAll
        if(centroid_prefer_type.trim().equals("" + CentroidPreferType_Custom_AdjustIntensity)) {
            // Only prefer type "3" turns -ua on; every other code sends 0.
            cmdLine.addArgument("-ua");
            cmdLine.addArgument("1");
        } else {
            cmdLine.addArgument("-ua");
            cmdLine.addArgument("0");
        }

        cmdLine.addArgument("-i");
        cmdLine.addArgument(msfiles);

        cmdLine.addArgument("-o");

        cmdLine.addArgument(getSqliteSpectraName());

        System.err.println("Command:");
        System.err.println(cmdLine.toString());

        return cmdLine;
      }
      else {
        return getPmiMsconvertCommandLine(null);
      }
    }

    /**
     * Builds the reader's --check_mse probe for msfiles, separate from any conversion.
     */
    public CommandLine getWatersReaderMseCheckCommandLine() {
        CommandLine cmdLine = new CommandLine(MyUtils.getWatersReaderBin());
        cmdLine.addArgument("--check_mse");
        cmdLine.addArgument("-i");
        cmdLine.addArgument(msfiles);

        System.err.println("Command:");
        System.err.println(cmdLine.toString());

        return cmdLine;    
    }

    /**
     * Copies msfiles into the work folder under its own file name. The result is whatever
     * Utils.copyFile returns.
     */
    public boolean copyByspec2() {
        return Utils.copyFile(msfiles, getWorkfolderString() + File.separatorChar + FilenameUtils.getName(msfiles), true);
    }

    /**
     * Builds the spectra-count query for the file from getSqliteSpectraName(), so that name must
     * already be valid for the current schema.
     */
    public CommandLine getSpectraNumberCommandLine() {
        final String execbin = MyUtils.getBratazaBin();
        CommandLine cmdLine = new CommandLine(execbin);
        cmdLine.addArgument("--get_spectra_size");
        cmdLine.addArgument(getSqliteSpectraName());

        System.err.println("Command:");
        System.err.println(cmdLine.toString());

        return cmdLine;
    }

    /**
     * Make the command to create the queries file, or to get the spectra count for older schema versions.
     */
    public CommandLine getMakeByqrsCommandLine() {
        // Schema version 2 builds the queries file from the spectra and rules.txt. Older schemas
        // only count spectra through getSpectraNumberCommandLine.
        if (isSchemaVersion2()) {
            final String execbin = MyUtils.getBratazaBin();
            final CommandLine cmdLine = new CommandLine(execbin);

            cmdLine.addArgument("--make_byqrs");
            cmdLine.addArgument(getSqliteSpectraName());
            cmdLine.addArgument("rules.txt");
            cmdLine.addArgument(BYQueriesFilenameStr);

            System.err.println("Command:");
            System.err.println(cmdLine.toString());
            return cmdLine;
        } else {
            return getSpectraNumberCommandLine();
        }
    }

    /**
     * Selects the task getMakeProcessor prepares: precursor charge/mass computation, lock-mass
     * calibration or MS filtering.
     */
    public enum ProcessorRunType {
        ComputePrecursorChargeMass,
        ComputeLockMassCalibrate,
        ComputeFilterMS
    }

    /**
     * Returns null when the chosen binary is missing or not executable, so callers must check for
     * null. Feature-finder mode ("1") swaps in a different binary, but only for the charge/mass
     * task.
     */
    public CommandLine getMakeProcessor(ProcessorRunType type) {
        String execbin = MyUtils.getProcessorBin();

        if (type == ProcessorRunType.ComputePrecursorChargeMass 
                && useFeatureFinder.matches("1")) {
            execbin = MyUtils.getPmiMsProcessorBin();
            if (! MyUtils.hasExecutableFile(execbin)) {
                return null;
            }
            final CommandLine cmdLine = new CommandLine(execbin);
            cmdLine.addArgument("--mse_features");
            cmdLine.addArgument(getSqliteSpectraName());

            System.err.println("Command:");
            System.err.println(cmdLine.toString());
            return cmdLine;
        } else {
            if (! MyUtils.hasExecutableFile(execbin)) {
                return null;
            }
            final CommandLine cmdLine = new CommandLine(execbin);
            if (type == ProcessorRunType.ComputePrecursorChargeMass) {
              cmdLine.addArgument(getSqliteSpectraName());
              cmdLine.addArgument("rules.txt");
            } else if (type == ProcessorRunType.ComputeLockMassCalibrate) {
              cmdLine.addArgument("--mzcalibrate");
              cmdLine.addArgument(getSqliteSpectraName());
              cmdLine.addArgument("rules.txt");
            } else {
              // Filtering writes to the spectra name plus ".tmp" and reads filter_ms_rules.txt
              // relative to the working folder.
              cmdLine.addArgument("--ms_filter");
              cmdLine.addArgument(getSqliteSpectraName());
              cmdLine.addArgument(getSqliteSpectraName() + ".tmp");
              cmdLine.addArgument("filter_ms_rules.txt");
            }

            return cmdLine;
        }
    }

    /**
     * Make the command to call Brataza to convert a fasta file to Brataza fasta file (String or sqlite version).
     *
     * @param outputFastaSqliteFilename name of the Brataza fasta file (in the "output" folder)
     * @return
     */
    public CommandLine getConvertFastaToSqliteCommandline(String outputFastaSqliteFilename) {
        // Builds the fasta conversion command for newFastaLocation. Schema version 2 uses
        // --make_byprot; other schemas use --make_protein_sqlite.
        String execbin = MyUtils.getBratazaBin();
        CommandLine cmdLine = new CommandLine(execbin);

        // Records the output path as a side effect, because getCombyneCommandline passes it for
        // schema version 2.
        newFastaSqliteLocation = outputFastaSqliteFilename;
        if (isSchemaVersion2()) {
            cmdLine.addArgument("--make_byprot");
        } else {
            cmdLine.addArgument("--make_protein_sqlite");
        }
        cmdLine.addArgument(newFastaLocation);
        cmdLine.addArgument(outputFastaSqliteFilename);
        System.err.println("Command:");
        System.err.println(cmdLine.toString());
        return cmdLine;
    }

    /**
     * Both file names are relative, so they resolve against the working folder of the process that
     * runs the command.
     */
    public CommandLine getChunkerCommandline() {
        String execbin = MyUtils.getChunkerBin();
        CommandLine cmdLine = new CommandLine(execbin);

        cmdLine.addArgument(BYQueriesFilenameStr);
        cmdLine.addArgument("chunk_rules.txt");
        System.err.println("Command:");
        System.err.println(cmdLine.toString());

        return cmdLine;
    }

    /**
     * Derives the converted spectra path. Schema version 2 puts the name, shortened to 80
     * characters, plus ".byspec2" in the work folder. Schema version 1 puts the full name plus
     * ".byspec" there. Any other schema returns msfiles as-is.
     */
    public String getSqliteSpectraName() {
        final int max_len = 80;

        if (isSchemaVersion2()) {
            // This suffix test is case-sensitive, unlike the format checks. Example: "run.BYSPEC2"
            // gets a second ".byspec2" appended.
            if ( ! msfiles.endsWith(".byspec2")) {
                return Utils.join(getWorkfolderString(), Utils.ShortenString(getSpectraName(), max_len) + ".byspec2");
            } else {
                return Utils.join(getWorkfolderString(), getSpectraName());
            }
        } else if (isSchemaVersion1()) {
            return Utils.join(getWorkfolderString(), getSpectraName() + ".byspec");
        } else {
            return msfiles;
        }   
    }

    private String getWorkfolderString() {
        if (null != workfolder) {
            return workfolder.getAbsolutePath();
        } else {
            return "";
        }
    }

    /**
     * Example: "db.fasta" becomes "db.fasta.2.bypdb" under schema version 2 and "db.fasta.bypdb"
     * otherwise.
     */
    public String makeSqliteFastaFilename(String filename) {
        if (isSchemaVersion2()) {
            return filename + ".2.bypdb";
        }
        return filename + ".bypdb";
    }

    /**
     * Merge command: the queries file, merged results and rules.txt are all joined onto
     * workfolder_objs_str. That folder is also passed first as its own argument.
     */
    public CommandLine getBratazaMergeCommandline(String workfolder_objs_str) {
        final String bin = MyUtils.getBratazaBin();
        final CommandLine cmdLine = new CommandLine(bin);

        cmdLine.addArgument("--make_merged_bypqms");
        cmdLine.addArgument(workfolder_objs_str);
        cmdLine.addArgument(Utils.join(workfolder_objs_str, BYQueriesFilenameStr));
        cmdLine.addArgument(Utils.join(workfolder_objs_str, "mergedResults.byrslt"));
        cmdLine.addArgument(Utils.join(workfolder_objs_str, "rules.txt"));

        System.err.println("Command:");
        System.err.println(cmdLine.toString());

        return cmdLine;
    }

    /**
     * Make the command to call Combyne.
     */
    public CommandLine getCombyneCommandline(Activation activation) {
        // Builds the combiner command. Optional flags come first, then -U rules.txt, then the
        // results input (mergedResults.byrslt for schema version 2, Results otherwise) and the
        // fasta path, plus the converted fasta for schema version 2.
        String bin = MyUtils.getCombyneBin();
        final CommandLine cmdLine = new CommandLine(bin);

        cmdLine.addArgument("-S");
        cmdLine.addArgument("output");

        if (combyne_fdr.trim().length() > 0) {
            cmdLine.addArgument("-d");
            cmdLine.addArgument(combyne_fdr);
        }

        if (combyne_auto_score.matches("1")) {
            // use uninitialized value (-1.000123) to do auto score cut
            // -1 must matched with script
            cmdLine.addArgument("-l");
            cmdLine.addArgument("-1.000123");
        } else if (combyne_min_score.length() > 0) {
            cmdLine.addArgument("-l"); // combyne cut off score
            cmdLine.addArgument(combyne_min_score);
        }

        //protein pulldown options
        if (protein_fdr_pulldown.matches("0")) {
            cmdLine.addArgument("-a");
            cmdLine.addArgument("1");
        } else if (protein_fdr_pulldown.matches("1")) {
            cmdLine.addArgument("-a");
            cmdLine.addArgument("2");
        } else if (protein_fdr_pulldown.matches("2")) {
            cmdLine.addArgument("-a");
            cmdLine.addArgument("0");
        }

        // digest_residues
        if (digest_letters.trim().length() > 0) {
            cmdLine.addArgument("-D");
            cmdLine.addArgument(digest_letters);
        }

        // focused_database_checkbox
        if (focused_database_checkbox.matches("1")) {
            // The focus file name is fixed, so repeated runs in one folder overwrite it.
            cmdLine.addArgument("-F");
            cmdLine.addArgument(makeDatabaseFocusFileName());
        }

        cmdLine.addArgument("-U");
        cmdLine.addArgument("rules.txt");

        if(isSchemaVersion2()) {
            cmdLine.addArgument("mergedResults.byrslt");
        } else {
            cmdLine.addArgument("Results");
        }

        cmdLine.addArgument(newFastaLocation);
        if(isSchemaVersion2()) {
            cmdLine.addArgument(newFastaSqliteLocation);
        }

        System.err.println("Command:");
        System.err.println(cmdLine.toString());

        return cmdLine;
    }

    /**
     * Make the command to call Squeeze (Brataza fasta file `tryptic peptide list).
     *
     * @param outputFilename name of the Squeeze file without folder name
     * @return
     */
    public CommandLine getSqueezeCommandline(String outputFilename) {
        // Fixed arguments around newFastaLocation and the caller's output name.
        String bin = MyUtils.getSqueezeBin();
        final CommandLine cmdLine = new CommandLine(bin);
        //if (-CN) R: 1; L: output .txt file
        cmdLine.addArgument("-R");
        cmdLine.addArgument("1");

        cmdLine.addArgument(newFastaLocation);
        cmdLine.addArgument("-L");
        cmdLine.addArgument(outputFilename);
        cmdLine.addArgument("-H");
        cmdLine.addArgument("100000");

        return cmdLine;
    }

    /**
     * Returns the file name from Utils.getFileName(msfiles), or "" when that name is empty.
     */
    public String getSpectraName() {
        String name = Utils.getFileName(msfiles);
        if (name.length() <= 0) {
            return "";
        }

        return name;
    }

    /**
     * Get database filename without folder name.
     */
    public String getUserInputDatabaseName() {
        String name = Utils.getFileName(dbfiles);
        if (name.length() <= 0) {
            return "";
        }

        return name;
    }

    public String getUserInputDatabaseNameFullPath() {
        return dbfiles;
    }

    public String makeDatabaseFocusFileName() {
        return "focused_with_decoys.fasta";
    }

    /**
     * Example: "human.fasta" with both options on gives "human.fasta + common contaminants +
     * decoys".
     */
    String getFastaFilenameOnlyPlusContamAndDecoyIfApplicable() {
        String str = getUserInputDatabaseName();

        if (isAddContaminants()) {
            str += " + common contaminants";
        }

        if (isAddDecoys()) {
            str += " + decoys";
        }

        return str;
    }

    /**
     * Returns null if called during the constructor's default load, before the patcher is created.
     */
    public StatePatcher statePatcher() {
      return m_statePatcher;
    }

    /**
     * Exercises get_number on three sample strings and discards the results.
     */
    public static void main(String[] args) {
        System.err.println("In States.main()");
        get_number("23.3 sdf 12");
        get_number("12 (sdf sdf) ");
        get_number(" 12.734 (sdf sdf) ");
    }
}
