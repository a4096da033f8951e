/*
 * Tests States alone, without a window: a save and load round trip, migration of old parameter
 * keys on load, the string form and validity rules of the inclusion filter, and which filter
 * settings makeRule writes into the rule text.
 */
package brataza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatesTest {

	@Test
	void savedParametersLoadBack(@TempDir Path dir) throws IOException {
		States states = new States();
		states.msfiles = "/data/a.mgf";
		states.maximum_missed_cleavages = "3";
		states.wildcard_delta = "2";
		// The multi-line text with a % line checks that line breaks survive the save and load.
		states.mod_text = "Carbamidomethyl / +57.021464 @ C | fixed\n% Custom modification text below\nuse_pico=1";
		// Empty fields inside an item must come back as empty fields, not be dropped.
		states.inclusionFilterData.fromString("100,200,,;,,5,9.5");
		String file = dir.resolve("p.byparms").toString();
		states.save(file, "test");

		States loaded = new States();
		loaded.load(file);
		assertEquals("/data/a.mgf", loaded.msfiles);
		assertEquals("3", loaded.maximum_missed_cleavages);
		assertEquals("2", loaded.wildcard_delta);
		assertEquals(states.mod_text, loaded.mod_text);
		assertEquals("100,200,,;,,5,9.5", loaded.inclusionFilterData.toString());
	}

	@Test
	void oldParametersAreMigrated(@TempDir Path dir) throws IOException {
		Path file = dir.resolve("old.byparms");
		// machine_type 5 must load as 8, and the AllCharges and charges_to_apply keys become
		// apply_charges_text with index "2"; machine_type 4 is kept.
		Files.writeString(file, "machine_type=5\nAllCharges=1\ncharges_to_apply=2,3\n");
		States states = new States();
		states.load(file.toString());
		assertEquals("8", states.machine_type);
		assertEquals("2,3", states.apply_charges_text);
		assertEquals("2", states.apply_charges_index);

		Files.writeString(file, "machine_type=4\n");
		states = new States();
		states.load(file.toString());
		assertEquals("4", states.machine_type);
	}

	@Test
	void inclusionFilterStringFormAndValidity() throws IOException {
		InclusionFilterData data = new States().inclusionFilterData;
		assertTrue(data.isValid());
		// Items are split by ; and hold four comma fields, and a missing pair, like the last two
		// fields of the second item, is allowed.
		data.fromString("100,200,1,2;300,400,,");
		assertEquals("100,200,1,2;300,400,,", data.toString());
		assertEquals(2, data.getItems().length);
		assertTrue(data.isValid());
		data.fromString(",,3,4");
		assertTrue(data.isValid());

		// These parse but are invalid: a low bound above the high one, a range with one end, an
		// item with all fields empty, and a reversed second pair.
		for (String invalid : new String[] { "200,100,,", "100,,,", ",,,", "100,200,4,3" }) {
			data.fromString(invalid);
			assertFalse(data.isValid(), invalid);
		}
		// Too few fields or a non-number fail while parsing, before isValid is ever reached.
		assertThrows(IOException.class, () -> data.fromString("100,200"));
		assertThrows(IOException.class, () -> data.fromString("a,200,,"));
	}

	@Test
	void ruleCarriesInclusionAndPeakFilters() throws IOException {
		States states = new States();
		String rule = states.makeRule();
		assertFalse(rule.contains("inclusion_filter"));
		assertFalse(rule.contains("peak_filter_selected"));

		states.inclusionFilterData.fromString("100,200,,");
		// Peaks split by a newline, a comma and spaces come out as one comma list with no spaces.
		states.peakFilterTextPane = "147.11\n175.12, 204.09 ";
		states.peakFilterRankCutoff = "25";
		rule = states.makeRule();
		assertTrue(rule.contains("inclusion_filter = 100,200,,\n"), rule);
		assertTrue(rule.contains("peak_filter_selected = 147.11,175.12,204.09\n"), rule);
		assertTrue(rule.contains("peak_filter_rank_cutoff = 25\n"), rule);
	}
}
