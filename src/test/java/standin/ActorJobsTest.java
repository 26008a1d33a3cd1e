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

	/**
	 * Every actor class (J7), run as the runner runs it: ctrl=Testtool sends its own control request,
	 * ctrl=ECU its return control request, or nothing where the class names none.
	 */
	@Test
	public void everyActorClassActuatesAndReturnsControl() throws Exception {
		String[][] actors = {
				{ "kwp.aag169.JobActorLastausgaenge", "30 01 07", "30 01 00" },
				{ "kwp.aag169.JobActorLastausgaenge_Einzelansteuerung", "30 02 07", "30 02 00" },
				{ "kwp.dbe906.JobActorLicht", "30 03 07", "30 03 00" },
				{ "kwp.dbe906.JobActorSD_Position", "30 04 07", "30 04 00" },
				{ "kwp.hu25_van.JobActorExternal_Fan", "30 05 07", "" },
				{ "kwp.hu25_van.JobActorInternal_Fan", "30 06 07", "" },
				{ "kwp.hu25_van.JobActorSwitch_Compensator", "30 07 07", "" },
				{ "kwp.hu25_van.JobActorTest_RSE_AUX_IN", "30 08 07", "30 08 00" },
				{ "kwp.hu25_van.JobActorTest_Tone", "30 09 07", "30 09 00" },
				{ "kwp.hu25_van.JobActorTest_Tone_RSE", "30 0A 07", "30 0A 00" },
				{ "kwp.mrm906.JobActorLED_Ansteuerng", "30 0B 07", "30 0B 00" },
				{ "kwp.obf906.JobActorAlle_LEDs_ausschalten", "30 0C 07", "30 0C 00" },
				{ "kwp.obf906.JobActorAlle_LEDs_ohne_Suchbeleuchtung_einschalten", "30 0D 07", "30 0D 00" },
				{ "kwp.obf906.JobActorLED_Ansteuern", "30 0E 07", "30 0E 00" },
				{ "kwp.obf906.JobActorSitzheizung", "30 0F 07", "30 0F 00" },
				{ "kwp.obf906.JobActorSuchbeleuchtung_einschalten", "30 10 07", "30 10 00" },
				{ "kwp.psm906.JobActorAusgang_01", "30 11 07", "30 11 00" },
				{ "kwp.psm906.JobActorAusgang_02", "30 12 07", "30 12 00" },
				{ "kwp.psm906.JobActorAusgang_03", "30 13 07", "30 13 00" },
				{ "kwp.psm906.JobActorAusgang_04", "30 14 07", "30 14 00" },
				{ "kwp.psm906.JobActorAusgang_05", "30 15 07", "30 15 00" },
				{ "kwp.psm906.JobActorAusgang_06", "30 16 07", "30 16 00" },
				{ "kwp.psm906.JobActorAusgang_07", "30 17 07", "30 17 00" },
				{ "kwp.psm906.JobActorAusgang_08", "30 18 07", "30 18 00" },
				{ "kwp.psm906.JobActorAusgang_09", "30 19 07", "30 19 00" },
				{ "kwp.psm906.JobActorAusgang_10", "30 1A 07", "30 1A 00" },
				{ "kwp.psm906.JobActorAusgang_11", "30 1B 07", "30 1B 00" },
				{ "kwp.psm906.JobActorAusgang_12", "30 1C 07", "30 1C 00" },
				{ "kwp.psm906.JobActorAusgang_13", "30 1D 07", "30 1D 00" },
				{ "kwp.psm906.JobActorAusgang_14", "30 1E 07", "30 1E 00" },
				{ "kwp.psm906.JobActorAusgang_15", "30 1F 07", "30 1F 00" },
				{ "kwp.psm906.JobActorAusgang_16", "30 20 07", "30 20 00" },
				{ "kwp.psm906.JobActorAusgang_17", "30 21 07", "30 21 00" },
				{ "kwp.psm906.JobActorAusgang_18", "30 22 07", "30 22 00" },
				{ "kwp.psm906.JobActorAusgang_19", "30 23 07", "30 23 00" },
				{ "kwp.psm906.JobActorAusgang_20", "30 24 07", "30 24 00" },
				{ "kwp.xagw.JobActorTest_Tone", "30 09 07", "" },
				{ "kwp.xagw.JobActorVolume_Fader_Balance", "30 25 07", "" },
				{ "kwp.xcdr_van.JobActorSound_Settings", "30 26 07", "" },
				{ "kwp.xcdr_van.JobActorTest_Tone", "30 09 07", "" },
				{ "kwp.xhuagw_s.JobActorTest_Tone", "30 09 07", "" },
				{ "kwp.xhuagw_s.JobActorVolume_Fader_Balance", "30 25 07", "" },
				{ "kwp.xuhi_s.JobActorCompensator", "30 27 07", "" },
				{ "kwp.zhz906.JobActorKomponenten", "30 28 07", "30 28 00" },
				{ "uds.audio906.JobActorTest_Tone", "30 09 07", "2F 01 38 00" },
				{ "uds.audio906.JobActorTest_Tone_to_Navibox", "2F 01 29 03", "2F 01 29 00" },
				{ "uds.cdrmj09.JobActorSound_Settings", "30 26 07", "2F 01 39 00" },
				{ "uds.cdrmj09.JobActorTest_Tone", "30 09 07", "2F 01 38 00" },
				{ "uds.esp9cei.JobActorECO_Strom", "2F 01 2A 03", "2F 01 2A 00" },
				{ "uds.esp9cei.JobActorElektrische_Vakuumpumpe", "2F 01 2B 03", "2F 01 2B 00" },
				{ "uds.esp9cei.JobActorNotfall_Oeffnung_Zentralverriegelung", "2F 01 2C 03", "2F 01 2C 00" },
				{ "uds.esp9cei.JobActorVentile_Pumpe", "2F 01 2D 03", "2F 01 2D 00" },
				{ "uds.fsebtvan.JobActorAusgaenge", "2F 01 2E 03", "2F 01 2E 00" },
				{ "uds.mmpc906.JobActorScheibenheizung_Steuerung", "2F 01 2F 03", "2F 01 2F 00" },
				{ "uds.navbox45.JobActorTest_Tone", "30 09 07", "2F 01 38 00" },
				{ "uds.obf2g.JobActorLED_Ansteuern", "30 0E 07", "2F 01 3A 00" },
				{ "uds.obf2g.JobActorLED_aus", "2F 01 30 03", "2F 01 30 00" },
				{ "uds.obf2g.JobActorLED_ein_ohne_Suchbeleuchtung", "2F 01 31 03", "2F 01 31 00" },
				{ "uds.obf2g.JobActorSitzheizung", "30 0F 07", "2F 01 3B 00" },
				{ "uds.pts639m.JobActorGang_Simulation", "2F 01 32 03", "2F 01 32 00" },
				{ "uds.pts639m.JobActorTaster_LED_Simulation", "2F 01 33 03", "2F 01 33 00" },
				{ "uds.pts639m.JobActorTaster_Simulation", "2F 01 34 03", "2F 01 34 00" },
				{ "uds.pts639m.JobActorWarnelemente_Pruefmuster_1", "2F 01 35 03", "2F 01 35 00" },
				{ "uds.pts639m.JobActorWarnelemente_Pruefmuster_Zebramuster", "2F 01 36 03", "2F 01 36 00" },
				{ "uds.tm906.JobActorIO_Control_Lichtlasten", "2F 01 37 03", "2F 01 37 00" }
		};
		Link link = Jobs.link("actor_all.xml");
		for (String[] actor : actors) {
			for (int i = 1; i < 3; i++) {
				link.trace.clear();
				String ctrl = i == 1 ? "ctrl=Testtool" : "ctrl=ECU";
				assertFalse(actor[0] + " " + ctrl, Jobs.result(Jobs.run(link, actor[0], ctrl)).hasError());
				assertEquals(actor[0] + " " + ctrl, actor[i], sent(link));
			}
		}
	}

	/** ki906: DCX identification answers 04 04 03 03 04 04 05, timer reads 40000 40000 32768, EEPROM 128 127. */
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
	}

	@Test
	public void ctrlMissingUnknownOrWithoutItsService() throws Exception {
		Link link = Jobs.link("actor_jobs.xml");
		assertEquals(0x3F000000, error(link, "NoCtrl").getVendorCode());
		assertEquals(null, error(link, "JobActorAusgang_01", "ctrl=ecu"));
		assertEquals(0x7E000000, error(link, "JobActorAusgang_03").getVendorCode());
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
	 * Every property list class on one row of its ECU (HOST.md section 5): read/write(parameter pairs).
	 * Rules shown: a write service is needed (ki906 drops a read service alone, and a write service
	 * whose parameters are not the row's or have semantic ID); one parameter found, on either side and
	 * in any case (obf906 on its read side), lists all the row's pairs; dotted names reach structure
	 * children (esp906, esp9cei).
	 */
	@Test
	public void propertyListOfEveryClass() throws Exception {
		Link link = Jobs.link("actor_props.xml");
		String onEvent = "Response_on_Event_Light_Activation_State_Read/Response_on_Event_Light_Activation_State_Write"
				+ "(Response_on_Event_light_activation_state)";
		String fahrtest = "Fahrtest_Codierung_STRUCTURE.Alle_";
		String[][] expected = { { "aag169", "-/Lastdiagnosestatus_ruecksetzen_Write()" },
				{ "arcade906", "Steuergeraet_Verriegeln_Read/Steuergeraet_Verriegeln_Write()" },
				{ "dbe906", "-/Transmissionsdaten_UPLOAD_Write(-/Kennungsbyte)" },
				{ "esp906", "Status_ROE_Read/Status_ROE_Write(Datenbyte_1_STRUCTURE.ROE_on_ID722h)" },
				{ "ezs_lt3", "-/EZS_Seriennummer_Write(-/Seriennummer)" }, { "hu25_van", "-/Delete_keypad_test_Write()" },
				{ "ki906", "-/WIV_Reset_VW_Write()" },
				{ "obf906", "Spannungsgrenzen_lesen_Read/Spannungsgrenzen_schreiben_Write(Ueberspannung_Frontscheibe)" },
				{ "psm906", "ABH_CAN_FMS_Daten_Read/ABH_CAN_FMS_Daten_Write"
						+ "(Treibstoff_Verbrauch Betriebsstundenzaehler HighResolution_Treibstoff_Verbrauch)" },
				{ "xagw", "-/Presets_AM_Write(-/Preset_number -/Frequency_band -/Frequency_in_kHz)" },
				{ "xhu_s", "-/FAN_Write(-/FAN_Select -/Operating_Mode)" },
				{ "xhuagw_s", "-/Presets_AM_Write(-/Key_Index -/Preset_number -/Frequency_band -/Frequency_in_kHz)" },
				{ "xuhi_s", "-/Cradle_installed_Write(-/Cradle_installed)" }, { "cdrmj09", onEvent },
				{ "dtco906", "-/Siemens_VDO_Key_Send(-/SecurityKey)" },
				{ "esp9cei", "EOL_Fahrtest_Read/EOL_Fahrtest_Write(" + fahrtest + "Axs_bezogene_Tests " + fahrtest + "Ays_bezogene_Tests "
						+ fahrtest + "Yrs_bezogene_Tests " + fahrtest + "SAS_bezogene_Tests " + fahrtest + "WSS_bezogene_Tests "
						+ fahrtest + "PS_bezogene_Tests Fahrtest_Codierung_STRUCTURE.Timeout)" },
				{ "fsebtvan", "Nachlaufzeit_Read/Nachlaufzeit_Write(Nachlaufzeit)" }, { "tm906", onEvent } };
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
