package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * KWP flash jobs (J19 asg906/esp906, J20 hu25_van, J21 xagw) and their log (J23), run through the
 * stand-in server as the runner runs them. The jobs' own waits stay: about 1 s per asg906/esp906
 * run, 8 s per hu25_van run, 5 s plus 6 s per block for the xagw.
 */
public class KwpFlashJobsTest {
	/** The trace line of the nested security access job, up to its ECU input. */
	private static final String ACCESS = "job JobSecurityAccess (standin.JobSecurityAccess) ECU=";

	/**
	 * A fresh folder for each test, used by the flash log test as working directory and log
	 * location.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void kwpFlashProgrammingAsg906() throws Exception {
		Link link = Jobs.link("kwpflash_asg906.xml");
		Result r = Jobs.result(Jobs.run(link, "WVC_FlashProg"));

		assertOk(r);
		// Entries ending in " *" only fix the start of the request, because the rest of those
		// requests is not checked here.
		assertRequests(link, 0, "10 85", "1A 9E", "27 05", "27 06 11 22 33 44", "3B 9A 01 01 00 *",
				"34 00 80 00 00 00 04 6C", "36 08 00 00 0A 86 80 *", "37", "31 E1 03 00 04 6E 65 71 F1 00 00", "31 E0",
				"34 01 00 00 00 00 00 05", "36 01 02 03 04 05", "37", "34 01 80 00 00 00 00 03", "36 A1 A2 A3", "37",
				"31 E1 04 00 02 12 34 00 00", "11 01");
		// The nested security access job gets the ECU bytes, SERIE 1 and access level 5 as its
		// inputs.
		assertTrue(link.trace.contains(ACCESS + "41 53 47 39 30 36 SERIE=1 ACCESSLEVEL=5"));
		// CP_Cs is set to 0 before the seed request 27 05 is sent, yet the next line requires it
		// to read 1 once the job is done.
		assertTrue(link.trace.indexOf("CP CP_Cs = 0") < link.trace.indexOf("-> 27 05"));
		assertEquals("1", link.comParam("CP_Cs"));
		assertTrue(link.trace.contains("info Download SWIL #1"));
		assertTrue(link.trace.contains("progress 100"));
	}

	/** Phase 1 meets a development variant, phase 2 production: SERIE 0, then 1; the signature of security 1, then 0. */
	@Test
	public void kwpFlashProgrammingEsp906BothPhases() throws Exception {
		Link link = Jobs.link("kwpflash_esp906.xml");
		// Nineteen bytes, 01 to 13 hex; in the last routine request "00 14" gives a length of 20,
		// which is D0 (or 51) plus these 19 bytes.
		String sig = " 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F 10 11 12 13";

		assertOk(Jobs.result(Jobs.run(link, "WVC_FlashProg1")));
		assertRequests(link, 0, "10 85", "1A 9E", "27 05", "27 06 5A A5", "3B 9A 01 01 00 *", "31 E0",
				"34 02 00 00 00 00 00 04", "36 10 11 12 13", "37", "34 03 00 00 00 00 00 03", "36 20 21 22", "37",
				"31 E1 04 00 02 C1 C2 00 14 D0" + sig, "11 01");
		assertTrue(link.trace.contains(ACCESS + "45 53 50 39 30 36 SERIE=0 ACCESSLEVEL=5"));

		// Trace lines before this index belong to phase 1, so phase 2 is checked on its own slice.
		int from = link.trace.size();
		assertOk(Jobs.result(Jobs.run(link, "WVC_FlashProg2")));
		assertRequests(link, from, "10 85", "1A 9E", "27 05", "27 06 5A A5", "3B 9B 01 02 00 *", "31 E0",
				"34 04 00 00 00 00 00 02", "36 30 31", "37", "34 04 10 00 00 00 00 03", "36 40 41 42", "37",
				"31 E1 04 00 02 C3 C4 00 14 51" + sig, "11 01");
		assertTrue(link.trace.subList(from, link.trace.size()).contains(ACCESS + "45 53 50 39 30 36 SERIE=1 ACCESSLEVEL=5"));
	}

	/** Each run on the same ECU is refused one step further (answers in turn) and stops there. */
	@Test
	public void kwpFlashStopsAtTheFirstRefusedStep() throws Exception {
		Link link = Jobs.link("kwpflash_asg906_refused.xml");
		// Each row gives the job, a part of the expected error text and the start of the last
		// request sent, with null meaning that nothing may be sent; the rows must stay in the
		// order of the stub's answers.
		String[][] runs = {
				{ "WVC_FlashProg_NoBlock", "unknown name ActiveLogicalBlock", null },
				{ "WVC_FlashProg", "Negative response from ECU received: service not supported in active diagnostic mode", "10 85" },
				{ "WVC_FlashProg", "No matching variant found for diagnostic version 1234", "1A 9E" },
				{ "WVC_FlashProg", "SecAccess was not successfull", "27 05" },
				{ "WVC_FlashProg", "Please verify that the partnumber 2129021234_001 is compatible to your ECU!", "34 00 80 00" },
				{ "WVC_FlashProg", "Negative response from ECU received: transfer aborted", "36 08 00" },
				{ "WVC_FlashProg", "CRC Check Failed", "31 E1 03" },
				{ "WVC_FlashProg", "Protokoll-Fehler (falsche Antwort)", "31 E1 03" },
				{ "WVC_FlashProg", "Unknown response from erase memory!", "31 E0" },
				{ "WVC_FlashProg", "Negative response from ECU received: conditions not correct", "34 00 00 00" } };
		for (String[] run : runs) {
			int from = link.trace.size();
			Result r = Jobs.result(Jobs.run(link, run[0]));
			// Joins both descriptions and falls back to "" when there is no error, so a run that
			// is not refused fails the contains check below.
			String error = r.hasError() ? r.getError().getCodeDescription() + " " + r.getError().getVendorCodeDescription() : "";
			assertTrue(error, error.contains(run[1]));
			assertTrue(r.responses.isEmpty());
			List<String> sent = requests(link, from);
			// For the CRC row and the protocol error row the last request is the same 31 E1 03, so
			// only the error text tells them apart.
			assertTrue(sent.toString(), run[2] == null ? sent.isEmpty() : sent.get(sent.size() - 1).startsWith(run[2]));
			// Whatever step refuses, CP_Cs reads 1 after the run.
			assertEquals("1", link.comParam("CP_Cs"));
		}
	}

	@Test
	public void kwpFlashSecurityClassCWantsA20ByteSignature() throws Exception {
		Link link = Jobs.link("kwpflash_esp906.xml");
		Result r = Jobs.result(Jobs.run(link, "WVC_FlashProg1_Sig19"));

		assertEquals("Flashware signature has wrong size. Needs to be 20 bytes long but has 19 bytes.",
				r.getError().getVendorCodeDescription());
		// With a 19-byte signature the job stops after transfer exit 37, so the signature routine
		// 31 E1 is never sent.
		List<String> sent = requests(link, 0);
		assertEquals("37", sent.get(sent.size() - 1));
	}

	/** The five HU25 van jobs, run side by side to share their 8 s wait after the reset. */
	@Test
	public void kwpFlashFromDiscHu25Van() throws Exception {
		String[] jobs = { "WVC_FlashProcess2Code1", "WVC_FlashProcess2Code2", "WVC_FlashProcess2Code3",
				"WVC_FlashProcess2Code4", "WVC_FlashProcess2Data1" };
		// One thread per job, so all five runs, and their waits after the reset, can overlap.
		ExecutorService pool = Executors.newFixedThreadPool(jobs.length);
		List<Link> links = new ArrayList<Link>();
		List<Future<JobApi>> runs = new ArrayList<Future<JobApi>>();
		for (final String job : jobs) {
			// Each job gets its own link, opened by a path relative to the working directory and
			// not from the classpath.
			final Link link = Link.open("stubs/ecu/kwpflash_hu25_van.xml");
			links.add(link);
			runs.add(pool.submit(() -> Jobs.run(link, job)));
		}
		pool.shutdown();
		for (int i = 0; i < jobs.length; i++) {
			// get() waits for each run in submission order and rethrows its failure, so
			// links.get(i) matches jobs[i].
			assertOk(Jobs.result(runs.get(i).get()));
			// Only the fifth job, index 4, is the data job, with its own key and a 3B 9B write.
			boolean data = i == 4;
			String key = data ? "38 32 30 30 36 35 34 33 32 31 30 30 31" : "38 32 30 30 31 32 33 34 35 36 30 30 33";
			assertRequests(links.get(i), 0, "10 85", "1A 86", "27 05", "27 06 12 34",
					data ? "3B 9B 01 01 32" : "3B 9A 01 0" + (i + 1) + " 1A *", "31 A2 " + key, "31 A3 " + key,
					"31 E1 02 00 00 00 00 00 00 00 00 00 00 00 00", "31 A6 00 00 00 00 00 00 00 00 00 00 00 00 00", "11 01");
			assertTrue(links.get(i).trace.contains(ACCESS + "48 55 32 35 5F 56 41 4E SERIE=1 ACCESSLEVEL=5"));
			// During the run the functional request id is set to 1088, but the next line requires
			// 1087 once the run is over.
			assertTrue(links.get(i).trace.contains("CP CP_CanFuncReqId = 1088"));
			assertEquals("1087", links.get(i).comParam("CP_CanFuncReqId"));
			assertEquals("Physical", links.get(i).comParam("CP_TesterPresentAddrMode"));
		}
	}

	/** Each run on the same ECU is refused one step further (answers in turn) and stops there. */
	@Test
	public void kwpFlashFromDiscStopsAtTheFirstRefusedStep() throws Exception {
		Link link = Jobs.link("kwpflash_hu25_van_refused.xml");
		String[][] runs = {
				{ "Negative response from ECU received: service not supported in active diagnostic mode", "10 85" },
				{ "SecAccess was not successfull", "27 05" },
				{ "Result parameter indicates error. Status parameter: 0x1234", "31 A2" },
				{ "Check Part Number failed", "31 A3" },
				{ "Signature check failed", "31 E1 02" },
				{ "activation of new module failed", "31 A6" } };
		for (String[] run : runs) {
			int from = link.trace.size();
			Result r = Jobs.result(Jobs.run(link, "WVC_FlashProcess2Code1"));
			// The same job is run once for each row, and each time the stub refuses one step
			// later.
			assertEquals(run[0], r.getError().getVendorCodeDescription());
			List<String> sent = requests(link, from);
			assertTrue(sent.get(sent.size() - 1).startsWith(run[1]));
			assertEquals("1087", link.comParam("CP_CanFuncReqId"));
		}
	}

	@Test
	public void kwpFlashOfTheXagwSendsEachBlockOnce() throws Exception {
		// Opened by a path relative to the working directory, like the other stubs/ecu
		// descriptions.
		Link link = Link.open("stubs/ecu/kwpflash_xagw.xml");
		Result r = Jobs.result(Jobs.run(link, "WVC_Flash_Code_Data"));

		assertOk(r);
		String pn = " 21 18 70 23 01 00 02";
		// The same five checks follow each of the two blocks, code (3B 9A) and data (3B 9B).
		String checks = "|31 A3" + pn + "|31 A4|10 85|31 A5|31 A6" + pn;
		// Built as one "|"-joined string and split into the expected requests.
		String sent = "10 85|3B 9C 01" + pn + "|3B 9A 1A|34 01 00 00 00 00 00 04|36 C1 C2 C3 C4|37|34 02 00 00 00 00 00 02|36 C5 C6|37"
				+ checks + "|3B 9C 01" + pn + "|3B 9B 1A|34 08 00 00 00 00 00 03|36 D1 D2 D3|37|34 09 00 00 00 00 00 01|36 D4|37"
				+ checks + "|11 01";
		assertRequests(link, 0, sent.split("\\|"));
		assertEquals("1", link.comParam("CP_Cs"));
		// Exactly one trace line may follow "progress 100".
		assertEquals("progress 100", link.trace.get(link.trace.size() - 2));
	}

	@Test
	public void xagwFlashRefusedOnAnotherEcuOrByTheEcu() throws Exception {
		Link other = Jobs.link("kwpflash_xagw_other_ecu.xml");
		Result r = Jobs.result(Jobs.run(other, "WVC_Flash_Code_Data"));
		// Refused before any request goes out, as the next check on the trace requires.
		assertEquals(0xCF000000, r.getError().getVendorCode());
		assertEquals("Flashjob wurde nicht f\u00fcr dieses Steuergeraet erstellt(XAGW)", r.getError().getVendorCodeDescription());
		assertTrue(requests(other, 0).isEmpty());

		Link link = Jobs.link("kwpflash_xagw_refused.xml");
		r = Jobs.result(Jobs.run(link, "WVC_Flash_Code_Data"));
		assertEquals(0x7F3B2200, r.getError().getVendorCode());
		assertEquals("Negative Response: Write_ASachnummer_Write", r.getError().getVendorCodeDescription());
		// The ECU refuses the part number write 3B 9C, and nothing further is sent.
		assertEquals(requests(link, 0).toString(), "[10 85, 3B 9C 03 21 18 70 23 01 00 02]");

		// the part number check answers too short, an error and no negative response: the job ends with that error
		int from = link.trace.size();
		r = Jobs.result(Jobs.run(link, "WVC_Flash_Code_Data"));
		assertEquals(Err.INTERPRETATION, r.getError().getCode());
		assertEquals("[10 85, 3B 9C 03 21 18 70 23 01 00 02, 3B 9A 1A, 34 01 00 00 00 00 00 01, 36 C1, 37, 31 A3 21 18 70 23 01 00 02]",
				requests(link, from).toString());
	}

	/**
	 * DEBUG = ein writes the flash log to the file com.mbtech.debugFile names, else to flashjob.log
	 * in the working directory. In separate processes, the property being JVM-wide.
	 */
	@Test(timeout = 60000)
	public void flashLogGoesToTheDebugFileOrFlashjobLog() throws Exception {
		File named = new File(tmp.getRoot(), "named.log");
		// The property goes to the child JVM only; DEBUG=ein is the job's input.
		String out = runner(tmp.getRoot(), "-Dcom.mbtech.debugFile=" + named.getAbsolutePath(), "DEBUG=ein");
		assertTrue(out, out.contains("RETURNCODE = OK"));
		String log = new String(Files.readAllBytes(named.toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.startsWith("startTime:"));
		for (String line : new String[] { "INFO: ECU: ASG906", "INFO: Request PDU: [10 85]",
				"INFO: \tPositive Response from ECU. [50 85]", "INFO: Erase Completed Successfully", "INFO: Flashjob passed" }) {
			// Each line must end with the platform line separator, not just appear somewhere in
			// the log.
			assertTrue(line, log.contains(line + System.lineSeparator()));
		}
		assertTrue(log, log.contains("endTime:"));
		// When the property names a file, flashjob.log is not written in the working directory.
		assertFalse(new File(tmp.getRoot(), "flashjob.log").exists());

		// A new folder, so the flashjob.log read below can only come from this run.
		File dir = tmp.newFolder();
		// runner() always takes one property argument, so a property with no effect fills that
		// slot; DEBUG=Ein with a capital E must also enable the log.
		runner(dir, "-Dunused=1", "DEBUG=Ein");
		log = new String(Files.readAllBytes(new File(dir, "flashjob.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("INFO: Flashjob passed"));
	}

	/** Runs the runner on kwpflash_asg906.xml in its own JVM, in a working directory; its output. */
	private static String runner(File dir, String property, String input) throws Exception {
		// The classpath is only the location of Link's classes, so RunJob has to load from there.
		String classes = new File(Link.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		URL desc = KwpFlashJobsTest.class.getResource("/kwpflash_asg906.xml");
		// The property comes before -cp so the JVM takes it as an option; RunJob gets the
		// description path, the job name and the input.
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), property, "-cp",
				classes, "standin.RunJob", new File(desc.toURI()).getPath(), "WVC_FlashProg", input);
		// Error output is merged into the output read below, so a failing exit shows all of it in
		// the assertion message.
		Process p = pb.directory(dir).redirectErrorStream(true).start();
		// The output is read fully before waitFor(), so the child cannot block on a full output
		// pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	private static void assertOk(Result r) {
		assertNull(r.getError());
		// A passing job must both have no error and report RETURNCODE OK.
		assertEquals("OK", Jobs.value(r, "RETURNCODE"));
	}

	/** The requests sent from trace line from on. */
	private static List<String> requests(Link link, int from) {
		List<String> sent = new ArrayList<String>();
		for (String line : link.trace.subList(from, link.trace.size())) {
			if (line.startsWith("-> ")) {
				// Strips the "-> " prefix; markers such as " (send only)" stay in the text.
				sent.add(line.substring(3));
			}
		}
		return sent;
	}

	/** The requests from trace line from on, in order: each as given, or starting so where it ends in " *". */
	private static void assertRequests(Link link, int from, String... expected) {
		List<String> sent = requests(link, from);
		// The count is checked first, so a missing or extra request fails with the whole sent list
		// as the message.
		assertEquals(sent.toString(), expected.length, sent.size());
		for (int i = 0; i < expected.length; i++) {
			String e = expected[i];
			// Cutting only the "*" keeps the trailing space, so "3B 9A 01 01 00 *" needs "3B 9A 01
			// 01 00 " followed by more bytes, not just the same five bytes.
			boolean ok = e.endsWith(" *") ? sent.get(i).startsWith(e.substring(0, e.length() - 1)) : sent.get(i).equals(e);
			assertTrue(i + ": " + sent.get(i) + " is not " + e, ok);
		}
	}
}
