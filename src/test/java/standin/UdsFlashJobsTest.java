package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;

/** J22, UDS flash programming (uds.AbstractUdsFlashJobTemplate), run as the runner runs it. */
public class UdsFlashJobsTest {
	/**
	 * Expected steps of the security subjob on revision F; revision B expects 27 05 and 27 06
	 * instead, written out inline.
	 */
	private static final String SECURITY_F = "job JobSecurityAccess|27 0B|27 0C 11 22 33 44|final result|";
	/**
	 * Expected steps before and after programming; assertError requires POST to end every failed
	 * run too.
	 */
	private static final String PRE = "10 03|85 02|31 01 FF 05 00|28 01 01|";
	private static final String POST = "10 03|28 00 01|31 02 FF 05 00|85 01|";

	@Test
	public void flashRevisionFWithSwilAndRevisionB() throws Exception {
		Calendar now = Calendar.getInstance();
		// Calendar months count from zero, hence the +1; each part is written as two hex digits,
		// so day 31 becomes 1F, matching the date bytes in the 2E F1 5A write.
		String date = String.format("%02X %02X %02X", now.get(Calendar.YEAR) - 2000, now.get(Calendar.MONTH) + 1,
				now.get(Calendar.DAY_OF_MONTH));
		// Job name and the last byte that job sends in its 31 01 FF 00 01 request.
		String[][] revF = { { "WVC_FlashProg", "00" }, { "WVC_FlashProgBT", "01" } };
		for (String[] job : revF) {
			// A fresh link per job keeps each trace to one run.
			Link link = Jobs.link("udsflash_revf.xml");
			Result r = Jobs.result(Jobs.run(link, job[0], "TesterId=0A 0B 0C 0D"));
			assertFalse(job[0], r.hasError());
			assertEquals("OK", Jobs.value(r, "RETURNCODE"));
			// Requests over 13 bytes show as their first two bytes and a count, as in 36 01 +256.
			assertEquals(job[0], "job " + job[0] + "|" + PRE + "10 02|22 F1 00|CP CP_P2Max = 200000|CP CP_P2Star = 5150000|CP CP_Cs = 0|"
					+ "CP CP_RC78CompletionTimeout = 30000000|" + SECURITY_F + "2E F1 5A 00 04 " + date + " 0A 0B 0C 0D|"
					+ "34 00 44 FF F8 00 00 00 00 03 0A|36 01 +256|36 02 +256|36 03 +256|36 04 FF F8 03 0C 00 51 00 52 00 59|37|"
					+ "31 01 FF 04 00 04 FA CE FF 38|31 01 FF 00 01 " + job[1] + "|"
					+ "34 00 44 00 01 00 00 00 00 00 06|36 01 01 02 03 04 05 06|37|34 00 44 00 02 00 00 00 00 00 04|36 01 A1 A2 A3 A4|37|"
					+ "31 01 FF 04 00 04 12 34 56 78|31 01 FF 06|11 01|" + POST + "final result|", steps(link));
			assertTrue(link.trace.indexOf("info Flashjob passed") < link.trace.indexOf("progress 100"));
		}

		Link link = Jobs.link("udsflash_revb.xml");
		Result r = Jobs.result(Jobs.run(link, "WVC_FlashProg"));
		assertEquals("OK", Jobs.value(r, "RETURNCODE"));
		// 31 01 +138 is the 12-byte head 31 01 FF 01 00 04 12 34 56 78 00 80 plus 128 signature
		// bytes, 140 in all, minus the two kept.
		assertEquals("job WVC_FlashProg|" + PRE + "10 02|22 F1 00|CP CP_P2Max = 200000|CP CP_P2Star = 5150000|CP CP_Cs = 0|job JobSecurityAccess|27 05|27 06 11 22 33 44|final result|"
				+ "2E F1 5A 00 00 04 " + date + " FF FF FF FF|31 01 FF 00|34 00 44 00 01 00 00 00 00 00 06|36 01 01 02 03 04 05 06|37|"
				+ "34 00 44 00 02 00 00 00 00 00 04|36 01 A1 A2 A3 A4|37|31 01 +138|11 01|" + POST + "final result|",
				steps(link));
		String signature = "";
		// Signature byte i is (i*7+3) & 0xFF: i=0 gives 03, i=1 gives 0A, i=37 gives 262 & 0xFF =
		// 06; the raw trace is searched because steps() shortens this request.
		for (int i = 0; i < 128; i++) {
			signature += String.format(" %02X", (i * 7 + 3) & 0xFF);
		}
		assertTrue(link.trace.contains("-> 31 01 FF 01 00 04 12 34 56 78 00 80" + signature));

		// CDRMJ09 variant 0x8000 sets its own CP_P2Min
		link = Link.open("stubs/ecu/udsflash_cdrmj09.xml");
		assertEquals("OK", Jobs.value(Jobs.result(Jobs.run(link, "WVC_FlashProg")), "RETURNCODE"));
		assertTrue(steps(link).contains("|CP CP_Cs = 0|CP CP_P2Min = 2000|job JobSecurityAccess|"));
	}

	@Test
	public void unknownVariantAndRefusedSecurityAccessStopBeforeProgramming() throws Exception {
		// The rewritten answer carries 99 00 where the description had 82 00, and the job must
		// stop right after reading it with 22 F1 00.
		JobApi api = flash("62 F1 00 01 82 00 02", "62 F1 00 01 99 00 02");
		assertError("No matching variant found for diagnostic version 9900", "22 F1 00", api);

		// A negative answer to the key request stops the job after the security subjob's final
		// result.
		api = flash("response=\"67 0C\"", "response=\"7F 27 35\"");
		assertError("SecAccess was not successfull", "27 0C 11 22 33 44|final result", api);
	}

	@Test
	public void eraseStatusByte() throws Exception {
		String[][] cases = { { "01", "Erase Failed (general failure)" }, { "02", "Erase Failed - voltage to high" },
				{ "03", "Erase Failed - voltage to low" }, { "04", "Erase Failed - microprocessor temperature to high" },
				{ "05", "Erase Failed - microprocessor temperature to low" }, { "06", "Unknown response from erase memory!" },
				{ "", "Erase Failed (PDU too short)" } };
		statusFails("71 01 FF 00", "31 01 FF 00 01 00", cases);
	}

	@Test
	public void checkMemoryStatusByte() throws Exception {
		String[][] cases = { { "01", "Check Verification Failed - General Failure" }, { "03", "Check Verification Failed - General Failure" },
				{ "02", "CRC Check Failed" }, { "04", "Signature Check Failed" }, { "80", "Read/Write Memory Failure" },
				{ "08", "Unknown response from Check Memory" }, { "", "Response from Check Memory is wrong" },
				{ "00 00", "Response from Check Memory is wrong" } };
		statusFails("71 01 FF 04", "31 01 FF 04 00 04 FA CE FF 38", cases);
	}

	@Test
	public void dependencyCheckStatusByte() throws Exception {
		String[][] cases = { { "01", "Dependencies Check failed - internal check routine error" },
				{ "02", "Dependencies Check failed - HW/SW mismatch detected" },
				{ "03", "Dependencies Check failed - SW/SW mismatch detected" },
				{ "04", "Dependencies Check failed - at least one logical block not valid" },
				{ "05", "unknown respose from Check Compatibility Dependencies" },
				{ "", "Check Compatibility Dependencies failed!" } };
		statusFails("71 01 FF 06", "31 01 FF 06", cases);
	}

	@Test
	public void negativeAnswerToDownloadStep() throws Exception {
		// Each row holds the answer to replace, the negative answer put in its place, the expected
		// text and the last request sent.
		String[][] cases = { { "request=\"34 00 44\" response=\"74 20 01 02\"", "request=\"34 00 44\" response=\"7F 34 70\"",
				"Upload Download Not Accepted", "34 00 44 FF F8 00 00 00 00 03 0A" },
				{ "response=\"76 02\"", "response=\"7F 36 73\"", "Wrong Block Sequence Counter", "36 02 +256" },
				{ "response=\"77\"", "response=\"7F 37 93\"", "Voltage Too Low", "37" } };
		for (String[] c : cases) {
			JobApi api = flash(c[0], c[1]);
			assertError("Negative response from ECU received: " + c[2], c[3], api);
		}
	}

	/** Each status byte (none: the answer cut short) in the positive answer to the request fails the job with its text. */
	private static void statusFails(String answer, String request, String[][] statusAndText) throws Exception {
		for (String[] c : statusAndText) {
			// For answer 71 01 FF 00 and status 02 the quoted 71 01 FF 00 00 becomes 71 01 FF 00
			// 02; an empty status is trimmed away, leaving 71 01 FF 00, one byte short.
			assertError(c[1], request, flash("\"" + answer + " 00\"", ("\"" + answer + " " + c[0]).trim() + "\""));
		}
	}

	/** Runs WVC_FlashProg on the revision F ECU with one answer of its description replaced. */
	private static JobApi flash(String from, String to) throws Exception {
		File original = new File(UdsFlashJobsTest.class.getResource("/udsflash_revf.xml").toURI());
		String text = new String(Files.readAllBytes(original.toPath()), StandardCharsets.UTF_8);
		// Fails early if the text to replace is absent, so a case cannot pass by running the
		// unchanged description.
		assertTrue(from, text.contains(from));
		File changed = File.createTempFile("udsflash", ".xml");
		changed.deleteOnExit();
		Files.write(changed.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
		// Unlike the first test's revision F runs, no TesterId argument is passed.
		return Jobs.run(Link.open(changed.getPath()), "WVC_FlashProg");
	}

	/** The job stopped after the given request with one final result carrying this error, then ran the post-programming sequence. */
	private static void assertError(String description, String lastRequest, JobApi api) {
		// Exactly one final result was sent through this job's API.
		assertEquals(description, 1, api.finals.size());
		assertEquals(description, Jobs.result(api).getError().getVendorCodeDescription());
		String steps = steps(api.link);
		// The final result comes right after the last request and POST follows it, so
		// post-programming ran after the failure.
		assertTrue(steps, steps.endsWith("|" + lastRequest + "|final result|" + POST));
	}

	/**
	 * The trace's jobs, requests (over 13 bytes: the first two and the count of the rest), protocol
	 * parameter changes but the address mode, and final results, each ended by '|'.
	 */
	private static String steps(Link link) {
		StringBuilder steps = new StringBuilder();
		for (String line : link.trace) {
			if (line.startsWith("-> ")) {
				String[] bytes = line.substring(3).split(" ");
				// With over 13 bytes a request becomes its first two bytes plus the count of the
				// rest: a 258-byte 36 01 request gives 36 01 +256.
				steps.append(bytes.length > 13 ? bytes[0] + " " + bytes[1] + " +" + (bytes.length - 2) : line.substring(3));
			} else if (line.startsWith("CP CP_RequestAddrMode")) {
				// Address-mode changes are dropped, so the expected strings do not contain them.
				continue;
			} else if (line.startsWith("job ")) {
				// Job lines are cut before their first " ("; a job line without one makes indexOf
				// return -1 and substring throw.
				steps.append(line.substring(0, line.indexOf(" (")));
			} else if (line.startsWith("CP ") || line.equals("final result")) {
				steps.append(line);
			} else {
				continue;
			}
			// Only kept lines reach here, since skipped ones continue past the separator.
			steps.append('|');
		}
		return steps.toString();
	}
}
