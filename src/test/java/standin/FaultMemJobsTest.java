package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Identification (J1), fault memory read, supported DTCs, environment data and clear (J2-J5) and
 * the debug log (J18), KWP and UDS, each run as the runner runs it.
 */
public class FaultMemJobsTest {
	private static final String KWP = "faultmem_kwp.xml";
	private static final String UDS = "faultmem_uds.xml";
	private static final String DTCO906 = "faultmem_dtco906.xml";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readIdentification() throws Exception {
		Map<String, RespParam> kwp = identBranches(Jobs.run(Jobs.link(KWP), "JobReadIdent"));
		assertEquals("[Case1a87, Case1a9c, Case21de]", kwp.keySet().toString());
		assertEquals("A001", kwp.get("Case1a87").children.get(1).value.toString());
		assertEquals("A998", kwp.get("Case1a9c").children.get(0).value.toString());
		assertEquals("00 10 0A 05 01 02", kwp.get("Case21de").children.get(0).value.toString());
		// UDS: the software services have no case in the output and are skipped
		Map<String, RespParam> uds = identBranches(Jobs.run(Jobs.link(UDS), "JobReadIdent"));
		assertEquals("[Case22f111, Case22f150]", uds.keySet().toString());
		assertEquals("12", uds.get("Case22f150").children.get(0).children.get(0).value.toString());

		assertEquals("A001 A998 - 3 18 000513 258 65794", identLite(Jobs.link(KWP)));
		assertEquals("A210 A211 - 120307 1290203 -", identLite(Jobs.link(UDS)));
	}

	@Test
	public void readFaultMemory() throws Exception {
		Link kwp = Jobs.link(KWP);
		Result r = Jobs.result(Jobs.run(kwp, "JobReadErrorMem"));
		assertEquals("[256 P0100 Luftmassenmesser 2, 512 P0200 Einspritzventil 1]", entries(r));
		assertEquals("1 2", Jobs.value(r, "error.0.statusbyte.MIL") + " " + Jobs.value(r, "error.0.statusbyte.Symptom"));
		assertFalse(r.hasError());

		Link uds = Jobs.link(UDS);
		r = Jobs.result(Jobs.run(uds, "JobReadErrorMem"));
		assertEquals("[65559 P0100-17 Luftmassenmesser 2, 10095379 B1A0B-13 Innenraumgeblaese 1]", entries(r));
		assertEquals("1 0", Jobs.value(r, "error.1.statusbyte.testFailed") + " " + Jobs.value(r, "error.1.statusbyte.confirmedDTC"));
		// status mask set bit by bit: testFailed, pendingDTC, confirmedDTC
		assertTrue(uds.trace.contains("-> 19 02 0D"));

		r = Jobs.result(Jobs.run(Jobs.link(DTCO906), "JobReadErrorMem"));
		assertEquals("[10485761 B2000-01 Geschwindigkeitsgeber 1, 10485762 B2000-02 Karte nicht lesbar 2]", entries(r));
	}

	@Test
	public void readSupportedDtcs() throws Exception {
		Result r = Jobs.result(Jobs.run(Jobs.link(KWP), "JobReadErrorMemSupp"));
		assertEquals("[256 P0100 Luftmassenmesser 2, 512 P0200 Einspritzventil 1, 768 P0300 Zuendaussetzer 3]", entries(r));
		assertEquals("0", Jobs.value(r, "error.2.statusbyte.MIL"));

		r = Jobs.result(Jobs.run(Jobs.link(UDS), "JobReadErrorMemSupp"));
		assertEquals("[65559 P0100-17 Luftmassenmesser 2, 10095379 B1A0B-13 Innenraumgeblaese 1, 12648448 U0100-00 Keine Kommunikation 3]",
				entries(r));
		assertEquals("1", Jobs.value(r, "error.0.statusbyte.confirmedDTC"));
	}

	@Test
	public void readFaultMemoryWithEnvironmentData() throws Exception {
		for (String ecu : new String[] { KWP, UDS }) {
			JobApi api = Jobs.run(Jobs.link(ecu), "JobReadErrorMemEnvData");
			assertEquals(1, api.intermediates.size());
			Result first = api.intermediates.get(0);
			Result last = Jobs.result(api);
			assertEquals(ecu, "12345 125", envData(first));
			assertEquals(ecu, "500 130", envData(last));
			assertTrue(entries(first).matches("\\[(256|65559) .*"));
			assertTrue(entries(last).matches("\\[(512|10095379) .*"));
		}
	}

	@Test
	public void clearFaultMemory() throws Exception {
		String[][] cases = { { KWP, "-> 14 FF 00" }, { UDS, "-> 14 FF FF FF" }, { DTCO906, "-> 14 FF FF FF" } };
		for (String[] c : cases) {
			Link link = Jobs.link(c[0]);
			Result r = Jobs.result(Jobs.run(link, "JobErrorMemClear"));
			assertEquals(c[0], "yes", Jobs.value(r, "success"));
			// the group comes from getErrorMemClearSerivceParam(), the database has no default
			assertEquals(c[1], link.trace.get(1));
		}
		// the KWP ECU refuses a second clear: success = no, the answer as vendor code
		Link kwp = Jobs.link(KWP);
		Jobs.run(kwp, "JobErrorMemClear");
		Result refused = Jobs.result(Jobs.run(kwp, "JobErrorMemClear"));
		assertEquals("no", Jobs.value(refused, "success"));
		assertEquals(0x1422, refused.getError().getVendorCode());
	}

	@Test
	public void negativeAnswerToDtcRead() throws Exception {
		Link kwp = Jobs.link(KWP);
		Jobs.run(kwp, "JobReadErrorMemSupp");
		Result r = Jobs.result(Jobs.run(kwp, "JobReadErrorMemSupp"));
		assertEquals("[]", entries(r));
		assertEquals(0x1822, r.getError().getVendorCode());

		Link uds = Jobs.link(UDS);
		Jobs.run(uds, "JobReadErrorMem");
		r = Jobs.result(Jobs.run(uds, "JobReadErrorMem"));
		assertEquals("[]", entries(r));
		assertEquals(0x1922, r.getError().getVendorCode());
	}

	@Test
	public void negativeAnswerToIdentification() throws Exception {
		Link kwp = Jobs.link(KWP);
		Jobs.run(kwp, "JobReadIdentLite");
		// 1A 9C and 21 DE refused: "?", and SWPartnumber_2 stays unset
		assertEquals("A001 ?  3 18 ?", identLite(kwp));
		JobApi api = Jobs.run(kwp, "JobReadIdent");
		assertEquals(1, api.intermediates.size());
		assertEquals("[Case1a87]", identBranches(api).keySet().toString());
	}

	@Test
	public void dtcsMissingFromTheDatabase() throws Exception {
		Link uds = Jobs.link(UDS);
		Jobs.run(uds, "JobReadErrorMem");
		Jobs.run(uds, "JobReadErrorMem");
		Result r = Jobs.result(Jobs.run(uds, "JobReadErrorMem"));
		// 0x123456 is not in the database, the value of FF FF FF is a text and no number
		assertEquals("[1193046 Text not found Text not found 255, 65535 Text not found Text not found 255]", entries(r));
	}

	@Test
	public void dtcWithoutEnvironmentData() throws Exception {
		Link kwp = Jobs.link(KWP);
		Jobs.run(kwp, "JobReadErrorMemEnvData");
		// NODTC 0 for the last DTC: its line stays, without a record
		JobApi api = Jobs.run(kwp, "JobReadErrorMemEnvData");
		assertEquals("12345 125", envData(api.intermediates.get(0)));
		assertEquals(0, Jobs.param(Jobs.result(api), "error.0.ENVIRONMENT_DATA").children.size());
		assertTrue(entries(Jobs.result(api)).startsWith("[512 P0200"));
		// NODTC 0 for the first DTC too: its line is still sent, without a record
		api = Jobs.run(kwp, "JobReadErrorMemEnvData");
		assertEquals(1, api.intermediates.size());
		assertTrue(entries(api.intermediates.get(0)).startsWith("[256 P0100"));
		assertEquals(0, Jobs.param(api.intermediates.get(0), "error.0.ENVIRONMENT_DATA").children.size());

		// DTCO906 reads through its own services; no record for the first DTC
		api = Jobs.run(Jobs.link(DTCO906), "JobReadErrorMemEnvData");
		assertEquals(0, Jobs.param(api.intermediates.get(0), "error.0.ENVIRONMENT_DATA").children.size());
		assertEquals("1000 50", envData(Jobs.result(api)));
	}

	@Test
	public void missingOutputParameter() throws Exception {
		// KWP: each DTC line reports the error and the loop goes on
		Result r = Jobs.result(Jobs.run(Jobs.link(KWP), "JobReadErrorMemNoLevel"));
		assertEquals(2, Jobs.param(r, "error").children.size());
		assertEquals("P0200", Jobs.value(r, "error.1.dtc"));
		assertEquals(0x4E000000, r.getError().getVendorCode());
		// UDS: the job stops with the server's error
		r = Jobs.result(Jobs.run(Jobs.link(UDS), "JobReadErrorMemNoLevel"));
		assertEquals(Err.PARAMETERIZATION, r.getError().getCode());
	}

	@Test
	public void debugLogFromSystemProperty() throws Exception {
		File log = new File(tmp.getRoot(), "job.log");
		String desc = resource("faultmem_debug.xml");
		java(tmp.getRoot(), "-Dcom.mbtech.debugFile=" + log, desc, "JobReadIdentLite", "JobReadErrorMem");
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(text.contains("com.ixtatia.kwp.JobReadIdentLite (started)"));
		assertTrue(text.contains("doIdentification = no"));
		assertTrue(text.contains("Fault_Memory_Read_2ByteHex_All_Identified = 18 02 FF 00"));
		assertTrue(text.contains("PR_Fault_Memory_Read_2ByteHex_All_Identified = 58 02 01 00 82 03 00 04"));
		assertTrue(text.contains("INFO:    Parameter Name: WSC\nINFO:    Value: -"));
		// NRC 0x80 read unsigned; the failed fallback logs its own exception
		assertTrue(text.contains("7F 1A 80 --> service not supported in active diagnostic mode"));
		assertTrue(text.contains("Fallback failed with MCDException: \nindex 9"));

		java(tmp.getRoot(), "-Dcom.mbtech.debugFile=" + log, "-Dcom.mbtech.debugMulti=true", desc, "JobReadIdentLite", "JobReadErrorMem");
		text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.ISO_8859_1);
		assertFalse(text.contains("JobReadIdentLite (started)"));
		assertTrue(text.contains("com.ixtatia.kwp.JobReadErrorMem (finished)"));
	}

	@Test
	public void debugLogFromDebugTpr() throws Exception {
		File dir = tmp.getRoot();
		Files.write(new File(dir, "debug.tpr").toPath(), ("path=" + dir + "/logs\nname=job.log\n").getBytes(StandardCharsets.ISO_8859_1));
		String out = java(dir, resource("faultmem_debug.xml"), "JobReadErrorMem");
		assertFalse(out, out.contains("Could not create log file!"));
		// the path and name are joined with a backslash
		String text = new String(Files.readAllBytes(new File(dir, "logs\\job.log").toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(text.contains("com.ixtatia.kwp.JobReadErrorMem (started)"));
	}

	/** Child process of the debug log tests: runs the named jobs one after another on one link. */
	public static void main(String[] args) throws Exception {
		Link link = Link.open(args[0]);
		for (int i = 1; i < args.length; i++) {
			RunJob.run(link, args[i]);
		}
	}

	private static String java(File dir, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				location(RunJob.class) + File.pathSeparator + location(FaultMemJobsTest.class) + File.pathSeparator + location(Test.class)));
		int props = 0;
		while (args[props].startsWith("-D")) {
			props++;
		}
		cmd.addAll(Arrays.asList(args).subList(0, props));
		cmd.add(FaultMemJobsTest.class.getName());
		cmd.addAll(Arrays.asList(args).subList(props, args.length));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	private static String location(Class<?> c) throws Exception {
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	private static String resource(String name) throws Exception {
		return new File(FaultMemJobsTest.class.getResource("/" + name).toURI()).getPath();
	}

	/** The Ident branches of all results of a run, by case name. */
	private static Map<String, RespParam> identBranches(JobApi api) {
		List<Result> all = new ArrayList<Result>(api.intermediates);
		all.addAll(api.finals);
		Map<String, RespParam> branches = new TreeMap<String, RespParam>();
		for (Result r : all) {
			for (RespParam b : Jobs.param(r, "Ident").children) {
				branches.put(b.db.name, b);
			}
		}
		return branches;
	}

	/** The six outputs of JobReadIdentLite, space separated. */
	private static String identLite(Link link) throws Exception {
		Result r = Jobs.result(Jobs.run(link, "JobReadIdentLite"));
		StringBuilder sb = new StringBuilder();
		for (String name : new String[] { "HWPartnumber", "SWPartnumber", "SWPartnumber_2", "HWVersion", "SWVersion", "WSC" }) {
			sb.append(sb.length() > 0 ? " " : "").append(Jobs.value(r, name));
		}
		return sb.toString();
	}

	/** The DTC lines of a fault memory result: "dtcNumber dtc text level". */
	private static String entries(Result r) {
		List<String> lines = new ArrayList<String>();
		for (RespParam e : Jobs.param(r, "error").children) {
			lines.add(e.children.get(0).value + " " + e.children.get(1).value + " " + e.children.get(2).value + " " + e.children.get(3).value);
		}
		return lines.toString();
	}

	/** The values of the environment data record of the first DTC line. */
	private static String envData(Result r) {
		StringBuilder sb = new StringBuilder();
		for (RespParam p : Jobs.param(r, "error.0.ENVIRONMENT_DATA.0").children) {
			sb.append(sb.length() > 0 ? " " : "").append(p.value);
		}
		return sb.toString();
	}
}
