package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Actuation (J7), actor list (J8) and property list (J9), run through the stand-in as the runner runs them. */
public class ActorJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The requests sent on the link so far, comma separated. */
	private static String sent(Link link) {
		return link.trace.stream().filter(l -> l.startsWith("-> ")).map(l -> l.substring(3)).collect(Collectors.joining(", "));
	}

	private static Err error(Link link, String job, String... inputs) throws Exception {
		return (Err) Jobs.result(Jobs.run(link, job, inputs)).getError();
	}

	private static RespParam child(RespParam p, String name) {
		for (RespParam c : p.children) {
			if (c.db.name.equals(name)) {
				return c;
			}
		}
		throw new AssertionError("no " + name + " in " + p);
	}

	/** The elements of a list output, each as its fields' values joined by "/", one field if all are equal. */
	private static String rows(RespParam list, String... fields) {
		List<String> rows = new ArrayList<String>();
		for (RespParam e : list.children) {
			List<String> values = new ArrayList<String>();
			for (String field : fields) {
				values.add(child(e, field).value.toString());
			}
			rows.add(new HashSet<String>(values).size() == 1 ? values.get(0) : String.join("/", values));
		}
		return String.join(" ", rows);
	}

	@Test
	public void actuationSendsTheInputsAndReturnsControl() throws Exception {
		Link link = Jobs.link("actor_jobs.xml");
		String[][] runs = { { "JobActorAusgang_01", "Zustand=ein" }, { "JobActorAusgang_01", "ctrl=ECU" },
				{ "JobActorVolume_Fader_Balance", "Volume=10", "Fader=0x20", "Balance=3" }, { "JobActorVolume_Fader_Balance", "ctrl=ECU" },
				{ "JobActorIO_Control_Lichtlasten", "Lichtlasten=255" }, { "JobActorIO_Control_Lichtlasten", "ctrl=ECU" } };
		for (String[] run : runs) {
			assertFalse(run[0], Jobs.result(Jobs.run(link, run[0], Arrays.copyOfRange(run, 1, run.length))).hasError());
		}
		// xagw has no return control service: ctrl=ECU sends nothing
		assertEquals("30 01 07 01, 30 01 00, 30 05 0A 20 03, 2F 02 10 03 FF, 2F 02 10 00", sent(link));
	}

	/** ki906: DCX identification answers 04 04 03 03 04 04 05 then none, timer reads 40000 40000 32768, EEPROM 128 127. */
	@Test
	public void ki906ActorsWriteByEcuTypeAndReadValue() throws Exception {
		Link link = Jobs.link("actor_jobs.xml");
		for (int i = 0; i < 7; i++) {
			assertFalse(Jobs.result(Jobs.run(link, i % 2 == 0 ? "JobActorJobTimer_Konstante" : "JobActorJobEEPromItem")).hasError());
		}
		assertEquals("1A 87, 31 10, 3B 10 53 AF, " // high line: 40000 -> 21423
				+ "1A 87, 31 11, 3B 11 00, " // 128 -> 0
				+ "1A 87, 31 10, 3B 10 60 2B, " // low line: 40000 -> 24619
				+ "1A 87, " // EEPROM item on the low line: untouched
				+ "1A 87, 31 10, " // 32768 is kept
				+ "1A 87, 31 11, " // 127 is kept
				+ "1A 87", sent(link)); // type 5: no timer
		// no answer to the identification: an error, and nothing is read or written
		for (String job : new String[] { "JobActorJobTimer_Konstante", "JobActorJobEEPromItem" }) {
			assertTrue(job, Jobs.result(Jobs.run(link, job)).hasError());
		}
		assertTrue(sent(link).endsWith("1A 87, 1A 87, 1A 87"));
	}

	@Test
	public void ctrlMissingUnknownOrWithoutItsService() throws Exception {
		Link link = Jobs.link("actor_jobs.xml");
		assertEquals(0x3F000000, error(link, "NoCtrl").getVendorCode());
		assertEquals(null, error(link, "JobActorAusgang_01", "ctrl=ecu"));
		assertEquals(0x7E000000, error(link, "JobActorAusgang_03").getVendorCode());
		// an input that cannot be read: no actuation with the rest
		assertEquals(0x3F000000, error(link, "FalscheVorgabe").getVendorCode());
		assertEquals("", sent(link));
	}

	@Test
	public void refusedActuationAndReturnControlGiveTheAnswerAsVendorCode() throws Exception {
		Link link = Jobs.link("actor_jobs.xml");
		Err act = error(link, "JobActorAusgang_02");
		assertEquals(0x3080, act.getVendorCode());
		assertEquals("Negative Response: 7F 30 80 from service Ausgang_02_Control", act.getVendorCodeDescription());
		Err back = error(link, "JobActorAusgang_02", "ctrl=ECU");
		assertEquals(0x3022, back.getVendorCode());
		assertEquals("Negative Response: 7F 30 22 from service Ausgang_02_Return_Control_to_ECU", back.getVendorCodeDescription());
	}

	/** The debug log names a KWP NRC of 0x80 and above (in its own JVM: the log redirects System.out). */
	@Test
	public void debugLogNamesAnNrcAbove0x7F() throws Exception {
		File log = new File(tmp.getRoot(), "actor.log");
		String description = new File(getClass().getResource("/actor_jobs.xml").toURI()).getPath();
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dcom.mbtech.debugFile=" + log.getAbsolutePath(), "-cp", System.getProperty("java.class.path"), "standin.RunJob",
				description, "JobActorAusgang_02").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, p.waitFor());
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(text, text.contains("7F 30 80 --> service not supported in active diagnostic mode"));
	}

	@Test
	public void actorListNamesTheControlServicesAndKi906Jobs() throws Exception {
		Link link = Jobs.link("actor_jobs.xml");
		String common = "0/JobActorAusgang_01 0/JobActorVolume_Fader_Balance 0/JobActorIO_Control_Lichtlasten 0/JobActorAusgang_02";
		assertEquals(common, rows(Jobs.param(Jobs.result(Jobs.run(link, "JobGetActorList")), "actorList"), "securityLevel", "mcdName"));
		// the EEPROM job is in no VW_IO_Control class
		Result ki906 = Jobs.result(Jobs.run(link, "Ki906ActorList"));
		assertEquals(common + " 0/JobActorJobTimer_Konstante", rows(Jobs.param(ki906, "actorList"), "securityLevel", "mcdName"));
	}

	/**
	 * Property lists (J9), one class for each rule: a read/write pair whose parameter is found on the
	 * read side only, in any case (obf906); a write service alone, where one parameter found lists all
	 * the row's pairs (xagw); dotted names reach structure children (esp906); rows dropped for a read
	 * service alone, and for write parameters that are not the row's or have semantic ID (ki906); a
	 * row found by the fifth of its read names (dbe906).
	 */
	@Test
	public void propertyListRules() throws Exception {
		Link link = Jobs.link("actor_props.xml");
		String[][] expected = { { "obf906", "Spannungsgrenzen_lesen_Read/Spannungsgrenzen_schreiben_Write(Ueberspannung_Frontscheibe)" },
				{ "xagw", "-/Presets_AM_Write(-/Preset_number -/Frequency_band -/Frequency_in_kHz)" },
				{ "esp906", "Status_ROE_Read/Status_ROE_Write(Datenbyte_1_STRUCTURE.ROE_on_ID722h)" },
				{ "ki906", "-/WIV_Reset_VW_Write()" },
				{ "dbe906", "EDW_Alarmursachenspeicher_Read/EDW_Alarmursachenspeicher_loeschen_Write(aktuellste_Ausloeseursache/- "
						+ "Ausloeseursache_1/- Ausloeseursache_2/- Ausloeseursache_3/- Ausloeseursache_4/- Ausloeseursache_5/- "
						+ "Ausloeseursache_6/- Ausloeseursache_7/- Ausloeseursache_8/- aelteste_Ausloeseursache/-)" } };
		for (String[] job : expected) {
			Result r = Jobs.result(Jobs.run(link, job[0]));
			List<String> rows = new ArrayList<String>();
			for (RespParam e : Jobs.param(r, "propertyList").children) {
				assertEquals("0", child(e, "securityLevel").value.toString());
				rows.add(child(e, "mcdNameRead").value + "/" + child(e, "mcdNameWrite").value + "("
						+ rows(child(e, "propertyParameterList"), "propertyNameRead", "propertyNameWrite") + ")");
			}
			assertEquals(job[0], job[1], String.join(" ", rows));
			assertFalse(job[0], r.hasError());
		}
	}

	/** A missing functional class or output parameter; an ECU without VW_IO_Control has no actors. */
	@Test
	public void listJobsWithoutTheirClassOrOutput() throws Exception {
		Link actors = Jobs.link("actor_jobs.xml");
		Err noClass = error(actors, "PropertyListWithoutClass");
		assertEquals(0x4F000000, noClass.getVendorCode());
		assertTrue(noClass.getVendorCodeDescription(), noClass.getVendorCodeDescription().contains("VW_Stored_Data"));
		assertTrue(error(actors, "ActorListWithoutOutput").getCodeDescription().contains("actorList"));
		Link props = Jobs.link("actor_props.xml");
		Err noOutput = error(props, "PropertyListWithoutOutput");
		assertEquals(0x4F000000, noOutput.getVendorCode());
		assertTrue(noOutput.getVendorCodeDescription(), noOutput.getVendorCodeDescription().contains("propertyList"));
		Result noActors = Jobs.result(Jobs.run(props, "JobGetActorList"));
		assertFalse(noActors.hasError());
		assertEquals("", rows(Jobs.param(noActors, "actorList"), "mcdName"));
	}
}
