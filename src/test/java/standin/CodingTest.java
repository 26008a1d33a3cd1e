/*
 * Runs the unlock and code string jobs on a Link loaded from a description file, then checks each
 * job's Result together with the link's trace, where "-> " lines are sent requests, "<- " lines
 * are answers and "job " lines are job runs with their inputs. Most cases get a fresh link per
 * description. Where a test runs a job twice on one link, the second run is the one under test,
 * since the link answers it differently (refused unlock, locked ECU, read-back mismatch). count
 * with a saved trace size limits an assertion to the requests of that later run.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import asam.d.MCDRequestParameter;
import asam.d.MCDValue;
import asam.job.SingleEcuJobTemplate;

/** Unlock ECU (J6) and code string list, read and write (J15-J17), run as the runner runs them. */
public class CodingTest {
	private static final String KWP = "coding_kwp.xml";
	private static final String UDS = "coding_uds.xml";
	private static final String ARCADE = "coding_arcade.xml";
	/**
	 * Six WSC bytes; wrongLengthIsNotWritten passes five instead to get the length error.
	 */
	private static final String WSC = "wsc=010203040506";

	/** The trace lines from index from on that start with prefix. */
	private static long count(Link link, int from, String prefix) {
		// A from equal to the trace size gives an empty view and a count of 0.
		List<String> lines = link.trace.subList(from, link.trace.size());
		return lines.stream().filter(l -> l.startsWith(prefix)).count();
	}

	/** The trace line of the (last) JobSecurityAccess run, with its inputs. */
	private static String securityAccess(Link link) {
		// Keeps the last match, so a second security access in one run wins.
		String line = null;
		for (String l : link.trace) {
			line = l.startsWith("job JobSecurityAccess") ? l : line;
		}
		// With no match this is the text "null", so the caller's endsWith fails as an assertion,
		// not with a NullPointerException.
		return String.valueOf(line);
	}

	private static void assertTraced(Link link, String line) {
		assertTrue(line + " not in " + link.trace, link.trace.contains(line));
	}

	private static void assertVendor(Result r, int vendorCode) {
		assertTrue("no error", r.hasError());
		// Compared as hex text so a failure shows both codes in hex.
		assertEquals(Integer.toHexString(vendorCode), Integer.toHexString(r.getError().getVendorCode()));
	}

	@Test
	public void unlockEcu() throws Exception {
		// Each case: description, expected trace entries 1 and 3, and the end of the security
		// access trace line.
		String[][] cases = { { KWP, "-> 10 92", "-> 10 85", "SERIE=1 ACCESSLEVEL=5" },
				{ UDS, "-> 10 03", "-> 10 02", "SERIE=0 ACCESSLEVEL=5" } };
		for (String[] c : cases) {
			Link link = Jobs.link(c[0]);
			Result r = Jobs.result(Jobs.run(link, "JobUnlockECU"));
			assertEquals("yes", Jobs.value(r, "success"));
			assertFalse(r.hasError());
			assertEquals(c[1], link.trace.get(1));
			assertEquals(c[2], link.trace.get(3));
			assertTrue(securityAccess(link).endsWith(c[3]));
		}
	}

	@Test
	public void codeStringList() throws Exception {
		String[][] cases = { { KWP, "CS1", "CS4", "CS3_Dump", "CS5" }, { UDS, "CS1", "CS4", "CS5" } };
		for (String[] c : cases) {
			Result r = Jobs.result(Jobs.run(Jobs.link(c[0]), "JobGetCodeStringList"));
			// The first entry of a case is the description, so a UDS case expects 3 list elements.
			assertEquals(c.length - 1, Jobs.param(r, "codeStringSpecList").children.size());
			for (int i = 1; i < c.length; i++) {
				// Element i - 1 of the list, addressed by a dotted path such as
				// "codeStringSpecList.0.codeStringID".
				String entry = "codeStringSpecList." + (i - 1) + ".";
				assertEquals(c[i], Jobs.value(r, entry + "codeStringID"));
				assertEquals("0", Jobs.value(r, entry + "securityLevel"));
			}
		}
	}

	@Test
	public void readCodeString() throws Exception {
		// The last entry is the text expected for both scn and cvn.
		String[][] cases = { { KWP, "CS1", "<not supported>" }, { KWP, "CS3_Dump", "<not supported>" },
				{ UDS, "CS1", "<not supported>" }, { ARCADE, "CS1", "<nicht von ECU unterstützt>" } };
		for (String[] c : cases) {
			Link link = Jobs.link(c[0]);
			Result r = Jobs.result(Jobs.run(link, "JobReadCodeString", "codeStringID=" + c[1]));
			assertFalse(r.hasError());
			// no primitive is left on the link
			assertTrue("left on the link: " + link.open, link.open.isEmpty());
			// CS1 and CS3_Dump have different data in the descriptions.
			assertEquals(c[1].equals("CS1") ? "01 02 03 04" : "D0 D1 D2", Jobs.value(r, "codeString"));
			assertEquals("00 00 12 34 56 00", Jobs.value(r, "wsc"));
			assertEquals(c[2], Jobs.value(r, "scn"));
			assertEquals(c[2], Jobs.value(r, "cvn"));
		}
	}

	@Test
	public void writeCodeStringThenReadItBack() throws Exception {
		// Each case: description, the WSC write and the code string write, which must come later
		// in the trace.
		String[][] cases = { { KWP, "-> 3B DE 01 02 03 04 05 06 7F 7F", "-> 3B 10 A1 A2 A3 A4" },
				{ UDS, "-> 2E F1 5A 01 02 03 04 05 06 7F 7F 7F", "-> 2E 06 00 A1 A2 A3 A4" } };
		for (String[] c : cases) {
			Link link = Jobs.link(c[0]);
			Result w = Jobs.result(Jobs.run(link, "JobWriteCodeString", "codeStringID=CS1", "codeString=A1A2A3A4", WSC));
			assertFalse(w.hasError());
			assertEquals("yes", Jobs.value(w, "success"));
			assertEquals("none", Jobs.value(w, "nextFunction"));
			// Because indexOf gives -1 for a missing line, the first test also makes sure the WSC
			// write was sent.
			assertTrue(link.trace.indexOf(c[1]) >= 0 && link.trace.indexOf(c[1]) < link.trace.indexOf(c[2]));
			Result r = Jobs.result(Jobs.run(link, "JobReadCodeString", "codeStringID=CS1"));
			assertEquals("A1 A2 A3 A4", Jobs.value(r, "codeString"));
			assertEquals("01 02 03 04 05 06", Jobs.value(r, "wsc"));
		}
	}

	/** One job object run twice, as a host may keep it: a WSC refused on the first run is read on the second. */
	@Test
	public void wscReadAgainBySameJobObject() throws Exception {
		// Each job object is kept across both runs, so state left from the first run would show in
		// the second.
		SingleEcuJobTemplate[] jobs = { new com.ixtatia.kwp.arcade906.JobReadCodeString(), new com.ixtatia.kwp.psm906.JobReadCodeString(),
				new com.ixtatia.common.JobReadCodeString() };
		for (SingleEcuJobTemplate job : jobs) {
			Link link = Jobs.link("coding_wsc_again.xml");
			// The first value is what the job reports when the WSC read is refused; the second is
			// the value read on the next run.
			for (String wsc : new String[] { "00 00 00 00 00 00", "01 02 03 04 05 06" }) {
				// Built by hand instead of through Jobs.run, so the same job object can be
				// executed again.
				Job primitive = (Job) link.createDiagComPrimitiveByName("JobReadCodeString");
				MCDRequestParameter id = primitive.getRequest().getRequestParameters().getItemByName("codeStringID");
				MCDValue value = id.createValue();
				value.setValueAsString("CS1");
				id.setValue(value);
				// A new JobApi per run, so the checked result belongs to this run only.
				JobApi api = new JobApi(link);
				job.execute(primitive.getRequest().getRequestParameters(), api, link, primitive);
				assertEquals(job.getClass().getName(), wsc, Jobs.value(Jobs.result(api), "wsc"));
			}
		}
	}

	/** arcade906: no session change, level 1, series from MB_Identification_Read; header by SUBFUNCTION. */
	@Test
	public void arcade906UnlockAndHeaderLength() throws Exception {
		Link link = Jobs.link(ARCADE);
		Result r = Jobs.result(Jobs.run(link, "JobReadCodeString", "codeStringID=CS2"));
		assertEquals("C1 C2", Jobs.value(r, "codeString"));
		// Entry 2 is the identification read that decides the series flag.
		assertEquals("-> 1A 86", link.trace.get(2));
		assertTrue(securityAccess(link).endsWith("SERIE=1 ACCESSLEVEL=1"));
		// No "-> 10" request anywhere: arcade906 never changes session.
		assertEquals(0, count(link, 0, "-> 10"));
	}

	@Test
	public void refusedSessionOrSecurityAccess() throws Exception {
		Link kwp = Jobs.link(KWP);
		// First unlock succeeds; the second is refused.
		Jobs.run(kwp, "JobUnlockECU");
		Result refused = Jobs.result(Jobs.run(kwp, "JobUnlockECU"));
		assertEquals("no", Jobs.value(refused, "success"));
		assertVendor(refused, 0x8F000000);

		Link uds = Jobs.link(UDS);
		Jobs.run(uds, "JobUnlockECU");
		// Marks the trace before the refused run, so the count below covers it alone.
		int from = uds.trace.size();
		Result noSession = Jobs.result(Jobs.run(uds, "JobUnlockECU"));
		assertVendor(noSession, 0x1022);
		assertEquals("", Jobs.value(noSession, "success"));
		// Session refused: no security access request follows.
		assertEquals(0, count(uds, from, "-> 27"));

		Link arcade = Jobs.link(ARCADE);
		Jobs.run(arcade, "JobReadCodeString", "codeStringID=CS1");
		from = arcade.trace.size();
		Result locked = Jobs.result(Jobs.run(arcade, "JobReadCodeString", "codeStringID=CS1"));
		assertVendor(locked, 0x8F000000);
		// Locked ECU: the code string read request is never sent.
		assertEquals(0, count(arcade, from, "-> 21"));

		// esp9cei only logs a refused security access and writes all the same
		Jobs.run(uds, "JobWriteCodeString", "codeStringID=CS1", "codeString=A1A2A3A4", WSC);
		// Second write, with other data, is the one whose security access is refused.
		from = uds.trace.size();
		Result written = Jobs.result(Jobs.run(uds, "JobWriteCodeString", "codeStringID=CS1", "codeString=B1B2B3B4", WSC));
		assertTraced(uds, "<- 7F 27 35");
		assertEquals("yes", Jobs.value(written, "success"));
		// Exactly one code string write with the new data despite the refusal.
		assertEquals(1, count(uds, from, "-> 2E 06 00 B1"));
	}

	@Test
	public void unknownCodeStringId() throws Exception {
		for (String desc : new String[] { KWP, UDS }) {
			Result r = Jobs.result(Jobs.run(Jobs.link(desc), "JobReadCodeString", "codeStringID=CSX"));
			assertVendor(r, 0x5F000000);
			Link link = Jobs.link(desc);
			Result w = Jobs.result(Jobs.run(link, "JobWriteCodeString", "codeStringID=CSX", "codeString=01", WSC));
			assertVendor(w, 0x5F000000);
			assertEquals("no", Jobs.value(w, "success"));
			// An unknown ID fails before any request is sent.
			assertEquals(0, count(link, 0, "->"));
		}
		Link arcade = Jobs.link(ARCADE);
		Result r = Jobs.result(Jobs.run(arcade, "JobReadCodeString", "codeStringID=CSX"));
		assertVendor(r, 0x7E000000);
		// arcade906 reports a missing service instead of an unknown ID, and sends no read.
		assertEquals(0, count(arcade, 0, "-> 21 10"));
	}

	/** A code string of another length than the ECU's, or a WSC of other than 6 bytes, is not written. */
	@Test
	public void wrongLengthIsNotWritten() throws Exception {
		for (String desc : new String[] { KWP, UDS }) {
			Link link = Jobs.link(desc);
			Result r = Jobs.result(Jobs.run(link, "JobWriteCodeString", "codeStringID=CS1", "codeString=A1A2A3", WSC));
			// Three bytes against the ECU's four: checked by error code, not vendor code.
			assertEquals(0xD04F, r.getError().getCode());
			r = Jobs.result(Jobs.run(link, "JobWriteCodeString", "codeStringID=CS1", "codeString=A1A2A3A4", "wsc=0102030405"));
			assertVendor(r, 0x3F000000);
			// Neither wrong-length input reaches a write request.
			assertEquals(0, count(link, 0, KWP.equals(desc) ? "-> 3B" : "-> 2E"));
		}
	}

	/** The read-back may differ in system parameters only; a code string with no write service fails. */
	@Test
	public void readBackCompareAndWriteService() throws Exception {
		for (String desc : new String[] { KWP, UDS }) {
			Link link = Jobs.link(desc);
			// The first CS5 write reads back equal outside system parameters; the second on the
			// same link does not.
			Result masked = Jobs.result(Jobs.run(link, "JobWriteCodeString", "codeStringID=CS5", "codeString=A1A2A3A4", WSC));
			assertEquals("yes", Jobs.value(masked, "success"));
			Result mismatch = Jobs.result(Jobs.run(link, "JobWriteCodeString", "codeStringID=CS5", "codeString=A1A2A3A4", WSC));
			assertEquals("no", Jobs.value(mismatch, "success"));

			link = Jobs.link(desc);
			Result none = Jobs.result(Jobs.run(link, "JobWriteCodeString", "codeStringID=CS4", "codeString=AABB", WSC));
			assertVendor(none, 0x7E000000);
			assertEquals("no", Jobs.value(none, "success"));
			// CS4 has no write service, so no write request is sent.
			assertEquals(0, count(link, 0, KWP.equals(desc) ? "-> 3B 21" : "-> 2E 06 21"));
		}
	}
}
