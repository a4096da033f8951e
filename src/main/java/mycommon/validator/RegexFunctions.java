/*
 * Validates the search settings held in a States object and reports problems as text, appending
 * warnings to slot 0 and errors to slot 1 of a caller-supplied array. validateState is the entry
 * point: it clears the slots, checks the single-value fields mostly against regular expressions,
 * then splits the modification and glycan texts into lines. Each line goes through checkModInput,
 * which tries the line patterns in a fixed order and acts on the first that fits. Files named in
 * well-formed modification lines are checked for existence and gathered into referenced_files.
 * Last, the Bruker check reads key=value options from the modification text, compares them with
 * the file type, and queues parameter patches on the States object.
 */
package mycommon.validator;

import brataza.MyUtils;
import brataza.States;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mycommon.CustomModParser;
import mycommon.Utils;

/**
 * Holds only static members. The public sysPrnt field switches console tracing on for every check,
 * and a single States object carries both the input values and the patches queued by the Bruker
 * check.
 */
public class RegexFunctions {

    /**
     * Like the other check methods here, this compiles its pattern on every call and returns
     * find(). Because the pattern is anchored with ^ and $, find() behaves as a whole-string
     * match. Spaces or tabs may surround the letters but may not sit between them: "KR" and " KR "
     * pass, while "K R" fails. The empty string also passes, because the letter run may have
     * length zero.
     */
    public static boolean checkCleavageSite(String cleavageSiteString){
        Pattern p = Pattern.compile(regex_cleavage_site);
        Matcher m = p.matcher(cleavageSiteString);
        boolean found = m.find();
        
        return found;
    }
    
    /**
     * Requires a semicolon between two letter runs, with only the right-hand run forced to be
     * non-empty. For example, "KR;P" and ";P" pass, while "KR;" and "KRP" fail.
     */
    public static boolean checkCleavageSite2(String cleavageSiteString){
        Pattern p = Pattern.compile(regex_cleavage_site2);
        Matcher m = p.matcher(cleavageSiteString);
        boolean found = m.find();
        
        return found;
    }
    
    /**
     * Accepts -1, 0, 1 through 29 and 30, with optional spaces or tabs around the number. "30"
     * passes. "31" fails because [1-2]?[0-9] stops at 29. "05" fails because a leading zero is not
     * allowed. The empty string fails because one of the alternatives must match.
     */
    public static boolean checkMissedCleavages(String missedCleavagesString){
        Pattern p = Pattern.compile(regex_missed_cleavages);
        Matcher m = p.matcher(missedCleavagesString);
        boolean found = m.find();
        
        return found;
    }
    
    /**
     * Accepts any mix of capital letters, lowercase c, n and g, and spaces or tabs, including the
     * empty string. For example, "KR c" passes, while "kr" fails because c, n and g are the only
     * lowercase letters allowed.
     */
    public static boolean checkRestrictToResidues(String restrictToResiduesString){
        Pattern p = Pattern.compile(regex_restrict_to_residues);
        Matcher m = p.matcher(restrictToResiduesString);
        boolean found = m.find();
        
        return found;
    }
    
    /**
     * Accepts a comma-separated list of integers, each with an optional sign and at most three
     * digits. "+2, 3,-1" passes. "1234" fails on the digit limit, and "2 3" fails because items
     * must be separated by commas. The empty string passes because the whole list is optional.
     */
    public static boolean checkChargeStates(String chargeStatesString){
        Pattern p = Pattern.compile(regex_charge_states);
        Matcher m = p.matcher(chargeStatesString);
        boolean found = m.find();
        
        return found;
    }
    
    /**
     * Accepts an optional sign, optional spaces, then a number such as "12", "12." or ".5". The
     * number part is itself optional, so "" and "-" both pass.
     */
    public static boolean checkManualScoreCut(String manualScoreCutString){
        Pattern p = Pattern.compile(regex_manual_score_cut);
        Matcher m = p.matcher(manualScoreCutString);
        boolean found = m.find();
        
        return found;
    }
    
    /**
     * Requires at least one character, and every character must come from the listed set. That set
     * has no '%', '^' or newline, so any of those makes the name fail. An empty name fails too.
     */
    public static boolean checkFName(String filename){
        Pattern p = Pattern.compile(regex_filename);
        Matcher m = p.matcher(filename);
        boolean found = m.find();
        
        return found;
    }
    
    /**
     * Uses a strict less-than comparison. For example, min 50 with max 50 is rejected, and min 10
     * with max 200 is accepted.
     */
    public static boolean checkMinMaxWildcardSearchMass(int minValue, int maxValue){
    	if (minValue>=maxValue){
    		return false;
    	}
    	return true;
    }
    
    /**
     * Test if the given string contains a fixed modification  
     * that targets both a sidechain and the protein N-terminus/C-terminus, which is not valid
     * @param modString
     * @return
     */
    public static boolean isFixedModWithDualTerminusAndSidechain(String modString) {
		// The pattern is compiled case-insensitively, so "protein n-term s | FIXED" is caught as
		// well. For example, "Ac/42.01 @ Protein N-term S | fixed" matches: everything before the
		// first '@' is skipped, then one terminus, one letter, and "| fixed" at the very end.
		Pattern p = Pattern.compile(regex_fixed_mod_with_dual_terminus_and_sidechain, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(modString);
        boolean found = m.find();
        
		return found;
	}
    
    /**
     * Matches only the empty string or a line made of spaces and tabs. checkModInput accepts such
     * lines without any message.
     */
    public static boolean checkModBLANK(String modString){
        Pattern p = Pattern.compile(regex_mod_blank);
        Matcher m = p.matcher(modString);
        boolean found = m.find();
        
        return found;
    }
    
    /**
     * A comment line starts with '%' after optional whitespace. It is also used by
     * indexOfSubString, so commented-out options are not read as settings.
     */
    public static boolean checkModC(String modString){
        Pattern p = Pattern.compile(regex_mod_comment);
        Matcher m = p.matcher(modString);
        boolean found = m.find();
        
        return found;
    }
    
    /**
     * Matches key=value lines such as "merge_eps=45" or "calibration = 1", with an optional
     * trailing '%'. The character sets on both sides include '=' themselves. Because checkModInput
     * tries this pattern before the full modification grammar, any line with printable text on
     * both sides of an '=' is accepted here as a hidden variable.
     */
    public static boolean checkModHV(String modString){
        Pattern p = Pattern.compile(regex_mod_hidden_vars);
        Matcher m = p.matcher(modString);
        boolean found = m.find();
        
        return found;
    }
    
    public static boolean checkModOS(String modString){
        Pattern p1 = Pattern.compile(regex_mod_old_style_punt); // old style, punting on whether the mass/filename is part of the old style
        Matcher m1 = p1.matcher(modString);
        boolean found = m1.find();
        
        return found;
    }
    
    public static boolean checkModMN(String modString){
        Pattern p = Pattern.compile(regex_mod_modification_name);
        Matcher m = p.matcher(modString);
        boolean found = m.find();
        
        return found;
    }
    
    public static boolean checkModM(String modString){
        Pattern p = Pattern.compile(regex_mod_mass);
        Matcher m = p.matcher(modString);
        boolean found = m.find();
        
        return found;
    }
    
    /**
     * The pattern is unanchored, so this reports whether a target term or residue letter appears
     * anywhere in the string.
     */
    public static boolean checkModT(String modString){
        Pattern p = Pattern.compile(regex_mod_targets);
        Matcher m = p.matcher(modString);
        boolean found = m.find();
        
        return found;
    }
    
    /**
     * The pattern is unanchored, so a fine-control word anywhere in the string counts; "common12"
     * and "uncommon" both match.
     */
    public static boolean checkModFC(String modString){
        Pattern p = Pattern.compile(regex_mod_fine_control);
        Matcher m = p.matcher(modString);
        boolean found = m.find();
        
        return found;
    }
    
    public static boolean checkModSM(String modString){
        Pattern p = Pattern.compile(regex_mod_specific_modifications);
        Matcher m = p.matcher(modString);
        boolean found = m.find();
        
        return found;
    }
    
    public static boolean checkModMOD(String modString){
        Pattern p = Pattern.compile(regex_mod_entire_mod);
        Matcher m = p.matcher(modString);
        boolean found = m.find();
        
        return found;
    }
    
    public static boolean checkFLN(String modString){
        Pattern p = Pattern.compile(regex_mod_filename);
        Matcher m = p.matcher(modString);
        boolean found = m.find();
        
        return found;
    }
    
    public static String extractFLN(String modString){
        Pattern p = Pattern.compile(regex_mod_filename);
        Matcher m = p.matcher(modString);
        if (m.find()){
        	String fileName = m.group(1).trim();
        	if (Utils.isWindows() && fileName.length() > 0 && fileName.charAt(0) == '/') {
        		fileName = fileName.substring(1);
        	}
            return fileName;
        }else{
            return "";
        }
        
    }

	/**
	 * When this is set to 1, every check prints a trace line to standard output. Any other value
	 * keeps the checks silent.
	 */
	public static int sysPrnt = 0;
	
	/**
	 * These pattern sources are kept as strings and compiled again each time a check method runs.
	 */
	private static final  String regex_cleavage_site = "^[ \\t]*[a-zA-Z]*[ \\t]*$";
	private static final  String regex_cleavage_site2 = "^[ \\t]*[a-zA-Z]*;[a-zA-Z]+[ \\t]*$";
	private static final  String regex_missed_cleavages = "^[ \\t]*((-1)|0|[1-2]?[0-9]|30)[ \\t]*$";
	private static final  String regex_restrict_to_residues = "^([ \\t]*[A-Zcng]*[ \\t]*)*$";
	private static final  String regex_charge_states = "^[ \\t]*((\\+|-)?[\\d]{1,3}([ \\t]*,[ \\t]*(\\+|-)?[\\d]{1,3})*)*[ \\t]*$";
	private static final  String regex_manual_score_cut = "^[ \\t]*[-+]?[ \\t]*(\\d+(\\.\\d*)?|\\.?\\d+)?[ \\t]*$";
	private static final  String regex_not_at = "[\\w\\t\\ \\!\\#\\$\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]";
	private static final  String regex_not_return = "[\\w\\t\\ \\!\\#\\$\\@\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]";
	private static final  String regex_not_space_equals = "[\\w\\t\\ \\!\\#\\$\\@\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]";
    
    
    private static final  String regex_mod_blank = "^[ \\t]*$";
    private static final  String regex_mod_comment = "^[ \\t]*%[\\w\\t\\ \\!\\#\\$\\@\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]*$";
    private static final  String regex_mod_hidden_vars = "^[ \\t]*[\\w\\t\\ \\!\\#\\$\\@\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]+?[ \\t]*=[ \\t]*[\\w\\t\\ \\!\\#\\$\\@\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]+[ \\t]*%?[ \\t]*$";
    
    private static final  String regex_mod_modification_name = "([\\w \\t\\!\\#\\$\\^\\&\\*\\(\\)\\{\\}\\[\\]\\`\\~\\-\\?\\<\\>\\,\\.\\:\\;\\'\\\\\\/\\+\\=]*[ \\t]*\\/)?";
    private static final  String controlled_mod_names = "Diphosphoethanolamine|Ogisogietgabikanube|Phosphocholine|N\\\\-Acetate|Acetimide|Phosphate|Sulphate|Pyruvate|Phospho|Sulfate|Acetate|Methyl|Acetyl|HexNAc|GalNAc|HexNAzBr2OH|NeuAzBr2OH|HexNAz|HexNAcNH2_|NeuAz|NeuAcNH2_|MurN|MurN_alditol|MurNAc|MurNAc_alditol|MurNAcOAc|MurNAcOAc_alditol|MurNGlyc|MurNGlyc_alditol|MurNAc6P|MurNAc6P_alditol|OAcHexNAc|EthNeuAc|EDANeuAc|pTNeuAc|EthNeuGc|EDANeuGc|pTNeuGc|HexNAz0_|HexNAz2_|HexNAz4_|HexNAz7_|HexNAz9_|HexNAz0Si|HexNAz2Si|HexNAz4Si|HexNAz7Si|HexNAz9Si|NeuAz0_|NeuAz2_|NeuAz4_|NeuAz7_|NeuAz9_|NeuAz0Si|NeuAz2Si|NeuAz4Si|NeuAz7Si|NeuAz9Si|NeuAI|FucAI|FucAIBr2OH|NeuAIBr2OH|DiNAcBac|Pseudaminic|Sialic229|Sialic474|Bac316|Legionaminic|Bac300Da|Bac314Da|Bac258Da|Kdn|KDN|Gal405|Gal160|dHexNAc|Phosphoethanolamine|GlcNAc|Xylose|Sodium|PPEtn|NeuAc|NeuGc|Sulfo|PMeHex|PMeGlc|PMeMan|PMeGal|PMeHexNAc|PMeGlcNAc|PMeHexN|PMeGlcN|PMeGalN|PMeGalNAc|PMeGlcA|PMeIdoA|PMePent|PMeXyl|PMedHex|PMeFuc|dHexA|GlcA|HexN|GlcN|IdoA|HexA|Pent|PEtn|pETn|dHex|Fuc|Hex|Man|Glc|Gal|NAc|Xyl|Pyr|Ac|Na|Me|PC|P|S";
    
    /**
     * Matches either a mass expression or a bracketed file reference. A mass expression is a
     * number or a run of listed residue names with optional counts, joined by '+', '-' or spaces.
     * For example, "HexNAc(2)+Fuc" and "42.01 + Phospho" fit the first form.
     */
    private static final  String regex_mod_mass = "((([-+]?[ \\t]*(\\d+\\.?\\d*|\\.\\d+)|[-+]?[ \\t]*((Diphosphoethanolamine|Ogisogietgabikanube|Phosphocholine|N\\\\-Acetate|Acetimide|Phosphate|Sulphate|Pyruvate|Phospho|Sulfate|Acetate|Methyl|Acetyl|HexNAc|GalNAc|HexNAzBr2OH|NeuAzBr2OH|HexNAz|HexNAcNH2_|NeuAz|NeuAcNH2_|MurN|MurN_alditol|MurNAc|MurNAc_alditol|MurNAcOAc|MurNAcOAc_alditol|MurNGlyc|MurNGlyc_alditol|MurNAc6P|MurNAc6P_alditol|OAcHexNAc|EthNeuAc|EDANeuAc|pTNeuAc|EthNeuGc|EDANeuGc|pTNeuGc|HexNAz0_|HexNAz2_|HexNAz4_|HexNAz7_|HexNAz9_|HexNAz0Si|HexNAz2Si|HexNAz4Si|HexNAz7Si|HexNAz9Si|NeuAz0_|NeuAz2_|NeuAz4_|NeuAz7_|NeuAz9_|NeuAz0Si|NeuAz2Si|NeuAz4Si|NeuAz7Si|NeuAz9Si|NeuAI|FucAI|FucAIBr2OH|NeuAIBr2OH|DiNAcBac|Pseudaminic|Sialic229|Sialic474|Bac316|Legionaminic|Bac300Da|Bac314Da|Bac258Da|Kdn|KDN|Gal405|Gal160|dHexNAc|Phosphoethanolamine|GlcNAc|Xylose|Sodium|PPEtn|NeuAc|NeuGc|Sulfo|PMeHex|PMeGlc|PMeMan|PMeGal|PMeHexNAc|PMeGlcNAc|PMeHexN|PMeGlcN|PMeGalN|PMeGalNAc|PMeGlcA|PMeIdoA|PMePent|PMeXyl|PMedHex|PMeFuc|dHexA|GlcA|HexN|GlcN|IdoA|HexA|Pent|PEtn|pETn|dHex|Fuc|Hex|Man|Glc|Gal|NAc|Xyl|Pyr|Ac|Na|Me|PC|P|S)*(\\([\\d]+\\)|[\\d]+)?)+)(([ \\t]+[-+]?|[-+]+)[ \\t]*(\\d+\\.?\\d*|\\.\\d+)|([ \\t]+[-+]?|[-+]+)[ \\t]*((Diphosphoethanolamine|Ogisogietgabikanube|Phosphocholine|N\\\\-Acetate|Acetimide|Phosphate|Sulphate|Pyruvate|Phospho|Sulfate|Acetate|Methyl|Acetyl|HexNAc|GalNAc|HexNAzBr2OH|NeuAzBr2OH|HexNAz|HexNAcNH2_|NeuAz|NeuAcNH2_|MurN|MurN_alditol|MurNAc|MurNAc_alditol|MurNAcOAc|MurNAcOAc_alditol|MurNGlyc|MurNGlyc_alditol|MurNAc6P|MurNAc6P_alditol|OAcHexNAc|EthNeuAc|EDANeuAc|pTNeuAc|EthNeuGc|EDANeuGc|pTNeuGc|HexNAz0_|HexNAz2_|HexNAz4_|HexNAz7_|HexNAz9_|HexNAz0Si|HexNAz2Si|HexNAz4Si|HexNAz7Si|HexNAz9Si|NeuAz0_|NeuAz2_|NeuAz4_|NeuAz7_|NeuAz9_|NeuAz0Si|NeuAz2Si|NeuAz4Si|NeuAz7Si|NeuAz9Si|NeuAI|FucAI|FucAIBr2OH|NeuAIBr2OH|DiNAcBac|Pseudaminic|Sialic229|Sialic474|Bac316|Legionaminic|Bac300Da|Bac314Da|Bac258Da|Kdn|KDN|Gal405|Gal160|dHexNAc|Phosphoethanolamine|GlcNAc|Xylose|Sodium|PPEtn|NeuAc|NeuGc|Sulfo|PMeHex|PMeGlc|PMeMan|PMeGal|PMeHexNAc|PMeGlcNAc|PMeHexN|PMeGlcN|PMeGalN|PMeGalNAc|PMeGlcA|PMeIdoA|PMePent|PMeXyl|PMedHex|PMeFuc|dHexA|GlcA|HexN|GlcN|IdoA|HexA|Pent|PEtn|pETn|dHex|Fuc|Hex|Man|Glc|Gal|NAc|Xyl|Pyr|Ac|Na|Me|PC|P|S)(\\([\\d]+\\)|[\\d]?)+)+)*)|(\\[file:\\/\\/(\\/[\\w\\t\\ \\!\\@\\#\\$\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]+?)[\\t ]*\\]))"; // assuming that location template is <name>/<mass shift>
    
    /**
     * Group 1 captures the path, which must start with '/'. The trailing "[ \\t]*@" ties the
     * reference to the '@' that begins the targets.
     */
    private static final  String regex_mod_filename = "\\[file:\\/\\/(\\/[\\w\\t\\ \\!\\@\\#\\$\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]+)[\\t ]*\\][ \\t]*@";
    
    private static final  String regex_filename = "^([\\w\\t\\ \\!\\@\\#\\$\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]+)$";
    
    private static final  String regex_mod_targets = "(((Protein)?[ \\t]*(N\\-terminal|N\\-terminus|N\\-term|Nterm|C\\-terminal|C\\-terminus|C\\-term|Cterm|OGlycan|NGlycan)|((Protein)?[ \\t]*((N\\-terminal|N\\-terminus|N\\-term|Nterm|C\\-terminal|C\\-terminus|C\\-term|Cterm)))?[ \\t]*(?i)[ABRNDCQEGHIJLKMFOPSTUWYVXZ](?-i)))([ \\t]*,[ \\t]*((((Protein)?[ \\t]*(N\\-terminal|N\\-terminus|N\\-term|Nterm|C\\-terminal|C\\-terminus|C\\-term|Cterm|OGlycan|NGlycan)|((Protein)?[ \\t]*((N\\-terminal|N\\-terminus|N\\-term|Nterm|C\\-terminal|C\\-terminus|C\\-term|Cterm)))?[ \\t]*(?i)[ABRNDCQEGHIJLKMFOPSTUWYVXZ](?-i)))))*";
    
    /**
     * The rare and common words may carry up to two digits, as in "common12".
     */
    private static final  String regex_mod_fine_control = "((rare|common)[0-9]{0,2}|fixed|xlink)";
    private static final  String regex_mod_specific_modifications = "([ \\t]*\\|[ \\t]*(ProteinLabel|ProteinTerminalMod|ProteinTerminal|CustomPeaks)?[ \\t]?(\\[(icase|case)\\])?[ \\t]*(\\{[\\w\\t\\ \\!\\#\\$\\@\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]+?\\})?)*";
    /**
     * This is the same piece-by-piece grammar as the separate patterns, joined in line order and
     * anchored at both ends. The leading (?i) makes the name, mass and target parts
     * case-insensitive. For example, "common123" at the fine-control position fails, because only
     * two digits may follow and the line must then end or continue with '|' or '%'.
     */
    public static final  String regex_mod_entire_mod = "^(?i)[ \\t]*([\\w \\t\\!\\#\\$\\^\\&\\*\\(\\)\\{\\}\\[\\]\\`\\~\\-\\?\\<\\>\\,\\.\\:\\;\\'\\\\\\/\\+\\=]*[ \\t]*\\/)?[ \\t]*((([-+]?[ \\t]*(\\d+\\.?\\d*|\\.\\d+)|[-+]?[ \\t]*((Diphosphoethanolamine|Ogisogietgabikanube|Phosphocholine|N\\\\-Acetate|Acetimide|Phosphate|Sulphate|Pyruvate|Phospho|Sulfate|Acetate|Methyl|Acetyl|HexNAc|GalNAc|HexNAzBr2OH|NeuAzBr2OH|HexNAz|HexNAcNH2_|NeuAz|NeuAcNH2_|MurN|MurN_alditol|MurNAc|MurNAc_alditol|MurNAcOAc|MurNAcOAc_alditol|MurNGlyc|MurNGlyc_alditol|MurNAc6P|MurNAc6P_alditol|OAcHexNAc|EthNeuAc|EDANeuAc|pTNeuAc|EthNeuGc|EDANeuGc|pTNeuGc|HexNAz0_|HexNAz2_|HexNAz4_|HexNAz7_|HexNAz9_|HexNAz0Si|HexNAz2Si|HexNAz4Si|HexNAz7Si|HexNAz9Si|NeuAz0_|NeuAz2_|NeuAz4_|NeuAz7_|NeuAz9_|NeuAz0Si|NeuAz2Si|NeuAz4Si|NeuAz7Si|NeuAz9Si|NeuAI|FucAI|FucAIBr2OH|NeuAIBr2OH|DiNAcBac|Pseudaminic|Sialic229|Sialic474|Bac316|Legionaminic|Bac300Da|Bac314Da|Bac258Da|Kdn|KDN|Gal405|Gal160|dHexNAc|Phosphoethanolamine|GlcNAc|Xylose|Sodium|PPEtn|NeuAc|NeuGc|Sulfo|PMeHex|PMeGlc|PMeMan|PMeGal|PMeHexNAc|PMeGlcNAc|PMeHexN|PMeGlcN|PMeGalN|PMeGalNAc|PMeGlcA|PMeIdoA|PMePent|PMeXyl|PMedHex|PMeFuc|dHexA|GlcA|HexN|GlcN|IdoA|HexA|Pent|PEtn|pETn|dHex|Fuc|Hex|Man|Glc|Gal|NAc|Xyl|Pyr|Ac|Na|Me|PC|P|S)*(\\([\\d]+\\)|[\\d]+)?)+)(([ \\t]+[-+]?|[-+]+)[ \\t]*(\\d+\\.?\\d*|\\.\\d+)|([ \\t]+[-+]?|[-+]+)[ \\t]*((Diphosphoethanolamine|Ogisogietgabikanube|Phosphocholine|N\\\\-Acetate|Acetimide|Phosphate|Sulphate|Pyruvate|Phospho|Sulfate|Acetate|Methyl|Acetyl|HexNAc|GalNAc|HexNAzBr2OH|NeuAzBr2OH|HexNAz|HexNAcNH2_|NeuAz|NeuAcNH2_|MurN|MurN_alditol|MurNAc|MurNAc_alditol|MurNAcOAc|MurNAcOAc_alditol|MurNGlyc|MurNGlyc_alditol|MurNAc6P|MurNAc6P_alditol|OAcHexNAc|EthNeuAc|EDANeuAc|pTNeuAc|EthNeuGc|EDANeuGc|pTNeuGc|HexNAz0_|HexNAz2_|HexNAz4_|HexNAz7_|HexNAz9_|HexNAz0Si|HexNAz2Si|HexNAz4Si|HexNAz7Si|HexNAz9Si|NeuAz0_|NeuAz2_|NeuAz4_|NeuAz7_|NeuAz9_|NeuAz0Si|NeuAz2Si|NeuAz4Si|NeuAz7Si|NeuAz9Si|NeuAI|FucAI|FucAIBr2OH|NeuAIBr2OH|DiNAcBac|Pseudaminic|Sialic229|Sialic474|Bac316|Legionaminic|Bac300Da|Bac314Da|Bac258Da|Kdn|KDN|Gal405|Gal160|dHexNAc|Phosphoethanolamine|GlcNAc|Xylose|Sodium|PPEtn|NeuAc|NeuGc|Sulfo|PMeHex|PMeGlc|PMeMan|PMeGal|PMeHexNAc|PMeGlcNAc|PMeHexN|PMeGlcN|PMeGalN|PMeGalNAc|PMeGlcA|PMeIdoA|PMePent|PMeXyl|PMedHex|PMeFuc|dHexA|GlcA|HexN|GlcN|IdoA|HexA|Pent|PEtn|pETn|dHex|Fuc|Hex|Man|Glc|Gal|NAc|Xyl|Pyr|Ac|Na|Me|PC|P|S)(\\([\\d]+\\)|[\\d]?)+)+)*)|(\\[file:\\/\\/(\\/[\\w\\t\\ \\!\\@\\#\\$\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]+?)[\\t ]*\\]))[ \\t]*@[ \\t]*(((Protein)?[ \\t]*(N\\-terminal|N\\-terminus|N\\-term|Nterm|C\\-terminal|C\\-terminus|C\\-term|Cterm|OGlycan|NGlycan)|((Protein)?[ \\t]*((N\\-terminal|N\\-terminus|N\\-term|Nterm|C\\-terminal|C\\-terminus|C\\-term|Cterm)))?[ \\t]*(?i)[ABRNDCQEGHIJLKMFOPSTUWYVXZ](?-i)))([ \\t]*,[ \\t]*((((Protein)?[ \\t]*(N\\-terminal|N\\-terminus|N\\-term|Nterm|C\\-terminal|C\\-terminus|C\\-term|Cterm|OGlycan|NGlycan)|((Protein)?[ \\t]*((N\\-terminal|N\\-terminus|N\\-term|Nterm|C\\-terminal|C\\-terminus|C\\-term|Cterm)))?[ \\t]*(?i)[ABRNDCQEGHIJLKMFOPSTUWYVXZ](?-i)))))*[ \\t]*\\|[ \\t]*((rare|common)[0-9]{0,2}|fixed|xlink)[ \\t]*([ \\t]*\\|[ \\t]*(ProteinLabel|ProteinTerminalMod|ProteinTerminal|CustomPeaks)?[ \\t]?(\\[(icase|case)\\])?[ \\t]*(\\{[\\w\\t\\ \\!\\#\\$\\@\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]+?\\})?)*[ \\t]*(%[\\w\\t\\ \\!\\#\\$\\@\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]*)?$";
    
    private static final  String six_numbers_w_and_wo_brackets = "([\\d]+([ \\t]+[\\d]+){5}|\\[[\\d]+([ \\t]+[\\d]+){5,7}\\])";
    private static final  String regex_mod_old_style = "^(((Protein)?[ \\t]*(N\\-terminal|N\\-terminus|N\\-term|Nterm|C\\-terminal|C\\-terminus|C\\-term|Cterm|OGlycan|NGlycan)|((Protein)?[ \\t]*((N\\-terminal|N\\-terminus|N\\-term|Nterm|C\\-terminal|C\\-terminus|C\\-term|Cterm)))?[ \\t]*(?i)[ARNDCQEGHILKMFPSTWYVX](?-i)))([ \\t]*,[ \\t]*((((Protein)?[ \\t]*(N\\-terminal|N\\-terminus|N\\-term|Nterm|C\\-terminal|C\\-terminus|C\\-term|Cterm|OGlycan|NGlycan)|((Protein)?[ \\t]*((N\\-terminal|N\\-terminus|N\\-term|Nterm|C\\-terminal|C\\-terminus|C\\-term|Cterm)))?[ \\t]*(?i)[ARNDCQEGHILKMFPSTWYVX](?-i)))))*[ \\t]*([ \\t]*\\[((\\+|\\-)?(\\d+\\.?\\d*|\\.\\d+)\\][ \\t]*|))),[ \\t]*((rare|common)[0-9]{0,2}|fixed|xlink)([ \\t]*\\|[ \\t]*(ProteinLabel|ProteinTerminalMod|ProteinTerminal|CustomPeaks)?[ \\t]?(\\[(icase|case)\\])?[ \\t]*(\\{[\\w\\t\\ \\!\\#\\$\\@\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]+?\\})?)*[ \\t]*(%[\\w\\t\\ \\!\\#\\$\\@\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]*)?$";
    private static final  String regex_mod_old_style_punt = "^[\\w\\t\\ \\!\\#\\$\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]*?[\\[][\\w\\t\\ \\!\\#\\$\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]*$";
    
    /**
     * Helper func to build our matching regex ahead of time since ideally nobody should have a need to reuse this
     * 
     * @return a regex pattern that will match any invalid fixed modifications 
     */
    private static String regex_fixed_mod_with_dual_terminus_and_sidechain_func() {
        String proteinStr = "(Protein)?[ \\t]*";
        String[] termList = {"N\\-terminal", "N\\-terminus", "N\\-term", "Nterm", "C\\-terminal", 
        		"C\\-terminus", "C\\-term", "Cterm"};
        // Builds a pattern of the form ^[^@]*@\s*((Protein)?[ \t]*N\-terminal|...|(Protein)?[
        // \t]*Cterm)[ \t]*[a-zA-Z][ \t]*\|[ \t]*fixed$. The optional "Protein" prefix is repeated
        // inside every alternative.
        String regexStr = "^[^@]*@\\s*(";
        for(String s: termList) {
        	regexStr += proteinStr + s + "|";
        }
        // The loop leaves a trailing "|" after "Cterm". That would add an empty alternative, so it
        // is cut off before the group is closed.
        regexStr = regexStr.substring(0, regexStr.length()-1); //remove the last "|"
        // Exactly one letter must follow the terminus, and "fixed" must end the line. So a second
        // comma-separated target, a trailing comment, or a terminus with no letter does not match.
        regexStr += ")[ \\t]*[a-zA-Z][ \\t]*\\|[ \\t]*fixed"; //matches the mod targets and "fixed"
        regexStr += "$";
        return regexStr;
    }
    
    /** Regex matching fixed modifications that target both a terminus and a sidechain */
    private static String regex_fixed_mod_with_dual_terminus_and_sidechain = regex_fixed_mod_with_dual_terminus_and_sidechain_func();


    /**
     * Return the index of the first element of the provided list containing the key.
     * 
     * @param items
     * @param key
     * @return the index, or -1 if the key was not found
     */
    private static int indexOfSubString(List<String> items, String key) {
        // The first non-comment element containing the key wins, and matching is by substring. For
        // example, in ["% po_HybridPrecursor=0", "po_HybridPrecursor=1"] the result is 1. A longer
        // key such as "po_HybridPrecursorX=1" would also be found for "po_HybridPrecursor".
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).contains(key) && !checkModC(items.get(i))) return i;
        }
        return -1;
    }

    /**
     * Parses the options in states.mod_text and checks only the calibration option. It returns
     * false after appending the parse message to the error slot.
     */
    private static boolean checkModBrukerInput(States states, String[] outStrList) {
        CustomModParser parser = new CustomModParser(States.optionsFromModText(states.mod_text));
        if (parser.containsKey("calibration")) {
            try {
                // A NumberFormatException thrown here is the only failure this overload reports.
                parser.calibrationOption();
            } catch (NumberFormatException e) {
                outStrList[1] += e.getMessage();
                if(sysPrnt == 1){
                    System.out.println(e.getMessage());
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Return the value of a key within the current parameter text.  e.g.
     * "merge_eps=45" will return 45 if you specify ("merge_eps", "0").
     * @param mods the custom parameter text options, elementwise"
     * @param key the name of the key
     * @param defaultValue the default value of the value for that key
     * @return the value, or defultVal if the key was not found.
     */
    private static String modTextValue(List<String> mods, String key, String defaultValue) {
        // The value is everything after the single '='. For example, "merge_eps = 45" splits into
        // two parts and yields "45". "key=a=b" gives three parts, and "key=" gives one part
        // because split drops trailing empty strings; both throw.
        int index = indexOfSubString(mods, key);
        if (index >= 0) {
            String[] keyValue = mods.get(index).split("=");
            if (keyValue.length == 2) return keyValue[1].trim();
            else throw new IllegalArgumentException("Unexpected custom parameter for " + key);
        } else {
            return defaultValue;
        }
    }
    /**
     * Check the mod text for calibration options and hybrid precursor options against the file type.  Also,
     * set new default parameters as needed, particularly for timsTOF data.
     * 
     * @param states the current state
     * @param modString the mod text, one line per element
     * @param outStrList first slot is warning string, second slot is error string
     * @return the decision
     */
    private static boolean checkModBrukerInput(States states, String[] modString, String[] outStrList) {
        // Reset happens before any check can return, so the patches queued below come only from
        // this run.
        states.statePatcher().reset();
        // The lines were split on "\n" by the caller, so they are joined back the same way for the
        // parser.
        CustomModParser parser = new CustomModParser(States.optionsFromModText(String.join("\n", modString)));
        if (parser.containsKey("calibration")) {
            try {
                parser.calibrationOption();
            } catch (NumberFormatException e) {
                outStrList[1] += e.getMessage();
                if(sysPrnt == 1){
                    System.out.println(e.getMessage());
                }
                return false;
            }
        }
        boolean isBrukerBaf = states.isBrukerBaf();
        boolean isBrukerTims = states.isBrukerTims();
        boolean isUnknownVendorFile = states.isUnknownVendorFile();

        List<String> mods = Arrays.asList(modString);

        final String HYBRID_PRECURSOR_KEY = "po_HybridPrecursor";
        final String NUMBER_MONOS_RETURN_KEY = "po_NumberMonosReturn";
        final String SET_ONE_ID_PER_SCAN_KEY = "set_one_ID_per_scan";

        String hybridPrecursorValue = "";
        String numberMonosReturnValue = "";
        String setOneIdPerScanValue = "";

        // A malformed value for any of the three keys ends the whole check with an error. Later
        // rules and default patches are skipped.
        try {
            hybridPrecursorValue = modTextValue(mods, HYBRID_PRECURSOR_KEY, "");
            numberMonosReturnValue = modTextValue(mods, NUMBER_MONOS_RETURN_KEY, "");
            setOneIdPerScanValue = modTextValue(mods, SET_ONE_ID_PER_SCAN_KEY, "");
        } catch (IllegalArgumentException e) {
            outStrList[1] += e.getMessage() + "\n";
            return false;
        }

        //many options are now default, reject any old options
        boolean check1 = (isBrukerTims || isUnknownVendorFile)
                && (!hybridPrecursorValue.isEmpty() || !numberMonosReturnValue.isEmpty())
                && setOneIdPerScanValue.isEmpty();
        // Applies to timsTOF or unknown-vendor files that give a hybrid or monos option without
        // set_one_ID_per_scan. A warning is added, set_one_ID_per_scan=1 is queued, and the method
        // returns early, so the defaults further down are not queued. For example, a timsTOF run
        // with only "po_HybridPrecursor=1" ends here.
        if (check1) {
            String warningMessage = "Hybrid precursor is now the default for timsTOF data, so text "
                    + "commands are no longer needed.";
            outStrList[0] += warningMessage;
            states.statePatcher().addDesiredPatch("set_one_ID_per_scan", "1");
            return false;
        }

        /*
         * For timsTOF or unknown vendor files, reject set_one_ID_per_scan=0.
         */
        boolean check2 = (isBrukerTims || isUnknownVendorFile)
                && setOneIdPerScanValue.equals("0");
        // Can only trigger when set_one_ID_per_scan is given, since check1 already returned for
        // the case where it is absent. For example, "set_one_ID_per_scan=0" on timsTOF data adds
        // this error.
        if (check2) {
            String errorMessage = "This search may give more than one match per spectrum.\n";
            outStrList[1] += errorMessage;
            return false;
        }

        /*
         * If the file isn't timsTOF data, and any of the tims options are present, reject them.
         */
        boolean check3 = !isBrukerTims && !isUnknownVendorFile
                && (!hybridPrecursorValue.isEmpty() || !numberMonosReturnValue.isEmpty() || !setOneIdPerScanValue.isEmpty());
        // Any file that is neither timsTOF nor an unknown vendor, including Bruker BAF, rejects
        // all three keys. This holds even when a key's value is "0".
        if (check3) {
            String errorMessage = "Hybrid precursor is currently enabled only for timsTOF data.\n";
            outStrList[1] += errorMessage;
            return false;
        }

        //for Bruker files with provided precursor assignments, recommend computing them from MS1
        final int PRECURSOR_ASSIGNMENTS_PROVIDED = MyUtils.toIntegerUnsafe(States.PRECURSOR_ASSIGNMENTS_PROVIDED, 0);
        // Both the state value and the constant go through MyUtils.toIntegerUnsafe with fallbacks,
        // so they are compared as integers.
        int precursorAssignments = MyUtils.toIntegerUnsafe(states.precursor_assignments, PRECURSOR_ASSIGNMENTS_PROVIDED);
        boolean check4 = (isBrukerBaf || isBrukerTims) && precursorAssignments == PRECURSOR_ASSIGNMENTS_PROVIDED;
        // Only adds a warning and does not return, so timsTOF defaults are still queued below.
        if (check4) {
            String warningMessage = "We recommend 'compute from MS1' for 'precursor and charge assigments' "
                    + "for Bruker files with calibration\n";
            outStrList[0] += warningMessage;
        }

        /*
         * If we have a timsTOF file, set each of HYBRID_PRECURSOR_KEY (1), NUMBER_MONOS_RETURN_KEY (2)
         * and SET_ONE_ID_PER_SCAN_KEY (1) if it isn't already given.
         */
        if (isBrukerTims) {
            // Patches are queued only for keys the user left out, so values given in the text are
            // kept. Unknown-vendor files get no defaults here.
            if (hybridPrecursorValue.isEmpty()) {
                states.statePatcher().addDesiredPatch("po_HybridPrecursor", "1");
            }

            if (numberMonosReturnValue.isEmpty()) {
                states.statePatcher().addDesiredPatch("po_NumberMonosReturn", "2");
            }

            if (setOneIdPerScanValue.isEmpty()) {
                states.statePatcher().addDesiredPatch("set_one_ID_per_scan", "1");
            }
        }

        // True means this method added no error to slot 1.
        return true;
    }
    /**
     * Each line is classified by the first test that fits, in this order: dual-target fixed rule,
     * blank, comment, hidden variable, old style, and full grammar. Only full-grammar lines are
     * checked for file references. Each error message ends with a newline, and referenced_files[0]
     * collects existing files separated by newlines.
     */
    private static void checkModInput(String[] modString, String[] outStrList, String[] referenced_files){
        for(int i=0; i<modString.length; i++){
            String lineForCheck = modString[i];
            
            // First check if the given line has a fixed modification that targets both a side chain and a terminus
            if( isFixedModWithDualTerminusAndSidechain(lineForCheck) ) {
            	if(sysPrnt == 1){
                    System.out.println("line for check: "+lineForCheck+" FALSE");
                }
                outStrList[1] += ("Modification rule: "+lineForCheck+" is not valid. " 
                		+ "We suggest changing the fine modification from 'fixed' "
                		+ "to 'rare' or 'common.'\n");
            	continue;
            }
            
            boolean didItWorkBLANK = checkModBLANK(lineForCheck);
            if(didItWorkBLANK){
                if(sysPrnt == 1){
                    System.out.println("line for check: "+lineForCheck+" TRUE blank");
                }
            }else{
                boolean didItWorkC = checkModC(lineForCheck);
                if(didItWorkC){
                    if(sysPrnt == 1){
                        System.out.println("line for check: "+lineForCheck+" TRUE comment");
                    }
                }else{
                    boolean didItWorkHV = checkModHV(lineForCheck);
                    if(didItWorkHV){
                        if(sysPrnt == 1){
                            System.out.println("line for check: "+lineForCheck+" TRUE hidden variable");
                        }
                    }else{
                        // An old-style line only draws a warning, not an error, and no file
                        // references are read from it.
                        boolean didItWorkOS = checkModOS(lineForCheck);
                        if(didItWorkOS){
                            if(sysPrnt == 1){
                                System.out.println("line for check: "+lineForCheck+" TRUE old style");
                            }
                            outStrList[0] += "Modification rule: "+lineForCheck+" is in an obsolete format. Please consider using the new modification syntax.";
                        }else{
                            // Reached only by lines that fit none of the earlier forms. A failure
                            // here is the generic "incorrectly formatted" error.
                            boolean didItWorkMOD = checkModMOD(lineForCheck);
                            if(didItWorkMOD){
                                if(sysPrnt == 1){
                                    System.out.println("line for check: "+lineForCheck+" TRUE mod");
                                }
                                
                                boolean didItWorkFLN = checkFLN(lineForCheck);
                                if(didItWorkFLN){
                                    String filename = extractFLN(lineForCheck);
                                    if(sysPrnt == 1){
                                        System.out.println("file name: " + filename + " is the parsed filename!");
                                    }
                                    // An empty result from extractFLN means no path was captured,
                                    // so no file lookup is done.
                                    if (filename.length()>0){
                                        File file = new File(filename);
                                        // Existence is checked on the path as extracted, after the
                                        // Windows slash strip, so relative paths depend on the
                                        // working directory.
                                        if(!file.exists()){
                                            String errStr = "The given file: " + filename + " was not found";
                                            outStrList[1] +=  errStr + "\n";
                                            if(sysPrnt == 1){
                                                System.out.println(errStr + " FALSE");
                                            }
                                        }else{
                                            // A newline is added only between entries. For
                                            // example, two found files give "a.txt\nb.txt" with no
                                            // trailing newline.
                                            if(referenced_files[0].length()>0){
                                                referenced_files[0] += "\n";
                                            }
                                            referenced_files[0] += file.toString();
                                        }
                                    }
                                }
                            }else{  
                                if(sysPrnt == 1){
                                    System.out.println("line for check: "+lineForCheck+" FALSE");
                                }
                                outStrList[1] += "Modification rule: "+lineForCheck+" is incorrectly formatted.\n"; 
                            } 
                        }
                        
                    } 
                }
            }
        }
    }
    /**
     * Populates a string array with warning (index 0) or errors (index 1) relating to the search input
     * @param states: the input parameters and values
     * @param outStrList: array of strings to be filled with errors (index1) or warnings (index0)
     * @param referenced_files: index 0 is filled with the files referenced in the mod and glycan text,
     * separated by newlines.
     */
    public static void validateState(States states,
                                     String[] outStrList, 
                                     String[] referenced_files){
        // Clearing the slots first means messages from an earlier call are never carried over.
        // Both arrays must be non-null, outStrList must have at least two slots, and
        // referenced_files at least one.
        outStrList[0] = "";
        outStrList[1] = "";

        referenced_files[0] ="";

        //check digest cutter type
        String check_cleavage_site = states.digest_letters;
        String check_digest_cutter_type = states.digest_cutter_type;
        // Any cutter type other than the C-terminal and N-terminal constants is treated as the
        // combined type and needs the "X;Y" form. For example, "KR;P" passes there, while plain
        // "KR" is accepted only for the single-terminus types.
        if (!check_digest_cutter_type.equals(States.DIGEST_CUTTER_TYPE_C_TERMINAL) && !check_digest_cutter_type.equals(States.DIGEST_CUTTER_TYPE_N_TERMINAL)){
            if (!checkCleavageSite2(check_cleavage_site)){
                outStrList[1] += "Cleavage site(s) input "+ check_cleavage_site + " must have two residues separated by a ';' in order to use the 'C-terminal;N-terminal' option.\n";
                if(sysPrnt == 1){
                    System.out.println("Cleavage site(s) input "+ check_cleavage_site + " must have two residues separated by a ';' in order to use the 'C-terminal;N-terminal' option. FALSE");
                }
            }else{
                if(sysPrnt == 1){
                    System.out.println("Digest cutter type input "+ check_digest_cutter_type + " and cleavage site(s) input "+ check_cleavage_site + " TRUE param");
                }
            }
        }else{
            if (!checkCleavageSite(check_cleavage_site)){
                outStrList[1] += "Cleavage site(s) input "+ check_cleavage_site + " must be"+" letters only.\n";
                if(sysPrnt == 1){
                    System.out.println("Cleavage site(s) input "+ check_cleavage_site + " must be"+" letters only. FALSE");
                }
            }else{
                if(sysPrnt == 1){
                    System.out.println("Cleavage site(s) input "+ check_cleavage_site + " TRUE param");
                }
            }
        }

        String missed_cleavages = states.maximum_missed_cleavages;
        if (!checkMissedCleavages(missed_cleavages)){
            outStrList[1] += "Missed cleavages input "+ missed_cleavages + " must be an"+" integer between -1 and 30.\n";
            if(sysPrnt == 1){
                System.out.println("Missed cleavages input "+ missed_cleavages + " must be an"+" integer between -1 and 30. FALSE");
            }
        }else{
            if(sysPrnt == 1){
                System.out.println("Missed cleavages input "+ missed_cleavages + " TRUE param");
            }
        }

        String restrict_to_residues = states.wildcard_residues;
        // A residue string that fails the pattern is reported only when wildcard search is
        // enabled. Otherwise it falls through to the accepting branch.
        if (!checkRestrictToResidues(restrict_to_residues) && states.wildCardEnabled()){
            outStrList[1] += "Restrict to residues input \""+ restrict_to_residues + "\" for wildcard modification must"+" be:\ncapital letters for amino acid one-letter codes, \n\"c\" for C-terminus, \n\"n\" for N-terminus, or \n\"g\" for glycans only.\n";
            if(sysPrnt == 1){
                System.out.println("Restrict to residues input \""+ restrict_to_residues + "\" for wildcard modification must"+" be:\ncapital letters for amino acid one-letter codes, \n\"c\" for C-terminus, \n\"n\" for N-terminus, or \n\"g\" for glycans only. FALSE");
            }
        }else{
            if(sysPrnt == 1){
                System.out.println("Restrict to residues input "+ restrict_to_residues + " TRUE param");
            }
        }
        
        String charge_states = states.apply_charges_text;
        if (!checkChargeStates(charge_states)){
            outStrList[1] += "Charge states input "+ charge_states + " must be a"+" series of integers each separated by a comma.\n";
            if(sysPrnt == 1){
                System.out.println("Charge states input "+ charge_states + " must be a"+" series of integers each separated by a comma. FALSE");
            }
        }else{
            if(sysPrnt == 1){
                System.out.println("Charge states input "+ charge_states + " TRUE param");
            }
        }

        String manual_score_cut = states.combyne_min_score;
        if (!checkManualScoreCut(manual_score_cut)){
            outStrList[1] += "Manual score cut input "+ manual_score_cut + " must be"+" a number.\n";
            if(sysPrnt == 1){
                System.out.println("Manual score cut input "+ manual_score_cut + " must be"+" a number. FALSE");
            }
        }else{
            if(sysPrnt == 1){
                System.out.println("Manual score cut input "+ manual_score_cut + " TRUE param");
            }
        }
        
        String min_wildcard_search_mass = states.wildcard_min_mass;
        String max_wildcard_search_mass = states.wildcard_max_mass;
        // Both masses must parse as Java ints. For example, "12.5" or an empty string raises
        // NumberFormatException and adds the "must be integers" error without a trace line. Parsed
        // values then need min < max.
        try {
            int min_wildcard_search_mass_int = Integer.parseInt(min_wildcard_search_mass);
            int max_wildcard_search_mass_int = Integer.parseInt(max_wildcard_search_mass);
            if (!checkMinMaxWildcardSearchMass(min_wildcard_search_mass_int, max_wildcard_search_mass_int)){
                outStrList[1] += "Min wildcard search mass = "+ min_wildcard_search_mass + ", max "+ "wildcard search mass = "+max_wildcard_search_mass+". Maximum wildcard search "+"mass must be greater than minimum wildcard search mass.\n";
                if(sysPrnt == 1){
                    System.out.println("Min wildcard search mass = "+ min_wildcard_search_mass + ", max "+ "wildcard search mass = "+max_wildcard_search_mass+".  Maximum wildcard search "+"mass must be greater than minimum wildcard search mass. FALSE");
                }
            }else{
                if(sysPrnt == 1){
                    System.out.println("Min/max wildcard mass input "+ min_wildcard_search_mass + "/"+ max_wildcard_search_mass + " TRUE param");
                }
            }
        } catch (NumberFormatException e) {
            outStrList[1] += "Min/max wildcard search mass input "+ min_wildcard_search_mass + "/"+ max_wildcard_search_mass + " must be integers.\n";
        }

        String msFilename = states.msfiles;
        String dbFilename = states.dbfiles;

        // Both file name fields go through the same character-set check and are reported
        // independently.
        if (!checkFName(msFilename)){
            outStrList[1] += "Mass spectra filname "+ msFilename + " contains unallowed characters.\n";
            if(sysPrnt == 1){
                System.out.println("Mass spectra filename "+ msFilename + " FALSE filename");
            }
        }else{
            if(sysPrnt == 1){
                System.out.println("Mass spectra filename "+ msFilename + " TRUE filename");
            }
        }
        if (!checkFName(dbFilename)){
            outStrList[1] += "Protein database filename "+ dbFilename + " contains unallowed characters.\n";
            if(sysPrnt == 1){
                System.out.println("Database filename "+ dbFilename + " FALSE filename");
            }
        }else{
            if(sysPrnt == 1){
                System.out.println("Database filename "+ dbFilename + " TRUE filename");
            }
        }
        
        // The inclusion filter decides its own validity. Only its error message and trace text
        // live here.
        if(!states.inclusionFilterData.isValid()) {
            outStrList[1] += "Inclusion list filter must define both 'm/z begin' <= 'm/z end' OR/AND "
            		+ "both 'Elution time begin' <= 'Elution time end'.\n";
            if(sysPrnt == 1){
                System.out.println("Inclusion list filter must define both 'm/z begin' <= 'm/z end' OR/AND "
                		+ "both 'Elution time begin' <= 'Elution time end'.");
            }
        }else {
        	if(sysPrnt == 1){
                System.out.println("Inclusion filters are valid.");
            }
        }

        // Prints the pattern sources for debugging only and has no effect on the checks.
        if(sysPrnt == 1){
            System.out.println("cleavage site regex:\n"+regex_cleavage_site+"\n");
            System.out.println("missed cleavages regex:\n"+regex_missed_cleavages+"\n");
            System.out.println("restrict to residues regex:\n"+regex_restrict_to_residues+"\n");
            System.out.println("charge states regex:\n"+regex_charge_states+"\n");
            System.out.println("manual score cut regex:\n"+regex_manual_score_cut+"\n");
            System.out.println("all characters besides @, \\n and \\r regex:\n"+regex_not_at+"\n");
            System.out.println("all characters besides \n and \r regex:\n"+regex_not_return+"\n");
            System.out.println("all characters besides  , =, \\n and \\r regex:\n"+regex_not_space_equals+"\n");

            System.out.println("blank line regex:\n"+regex_mod_blank+"\n");
            System.out.println("comment regex:\n"+regex_mod_comment+"\n");
            System.out.println("hidden variable regex:\n"+regex_mod_hidden_vars+"\n");
            
            System.out.println("modification name regex:\n"+regex_mod_modification_name+"\n");
            System.out.println("modification mass regex:\n"+regex_mod_mass+"\n");

            System.out.println("modification filename regex:\n"+regex_mod_filename+"\n");
            System.out.println("input filename regex:\n"+regex_filename+"\n");            
            System.out.println("modification targets regex:\n"+regex_mod_targets+"\n");
            System.out.println("modification fine control regex:\n"+regex_mod_fine_control+"\n");
            System.out.println("modification specific modifications regex:\n"+regex_mod_specific_modifications+"\n");
            System.out.println("entire modifications regex:\n"+regex_mod_entire_mod+"\n");
            System.out.println("test for oldstyle regex:\n"+regex_mod_old_style_punt+"\n");
        }
            
        // The modification text is split on "\n". This same array is reused by the Bruker check
        // below.
        String[] fixedOrVariableModList = states.mod_text.split("\n");
        checkModInput(fixedOrVariableModList, outStrList, referenced_files);

        // Glycan lines use the same line grammar, and their file references are added to the same
        // referenced_files entry.
        String[] glycModList = states.glycan_text.split("\n");
        checkModInput(glycModList, outStrList, referenced_files);

        // Runs last, after all messages from the line checks, so its warnings and errors are
        // appended after them. Patches queued on states are its only other effect.
        checkModBrukerInput(states, fixedOrVariableModList, outStrList);

    }
}
