package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Routine, basic setting, sensor and supported function lists (J10-J13) and the CAN ids of a MOST
 * ECU behind the gateway (J14), run through the stand-in server as the runner runs them.
 */
public class ListJobsTest {
	/**
	 * The first two values that all expected routine and basic setting rows share.
	 */
	private static final String SELFTEST = "0|Selftest|";

	/** The elements of an output list, each as its values joined by "|". */
	private static List<String> rows(Result r, String list) {
		List<String> rows = new ArrayList<String>();
		for (RespParam element : Jobs.param(r, list).children) {
			StringBuilder row = new StringBuilder();
			for (RespParam p : element.children) {
				row.append(row.length() == 0 ? "" : "|").append(p.value);
			}
			rows.add(row.toString());
		}
		return rows;
	}

	private static List<String> functions(Result r) {
		List<String> names = new ArrayList<String>();
		for (String row : rows(r, "suppFunctions")) {
			// Keeps what follows the first "|": "0|JobUnlockECU" gives "JobUnlockECU"; a row
			// without "|" gives indexOf -1 + 1 = 0, so the whole row.
			names.add(row.substring(row.indexOf('|') + 1));
		}
		return names;
	}

	@Test
	public void routineListPairsStartWithStopAndResultsLeavingOutProperties() throws Exception {
		Link link = Jobs.link("lists_ki906.xml");
		Result r = Jobs.result(Jobs.run(link, "JobGetRoutineList"));
		assertFalse(r.hasError());
		assertEquals(Arrays.asList(SELFTEST + "Kalibrierung_Start|Kalibrierung_Stop|Kalibrierung_Request_Results",
				SELFTEST + "Selbsttest_Start|-|-", SELFTEST + "Zeigertest|-|-"), rows(r, "routineList"));
		// The routine list job runs the property list job nested, with identification turned off.
		assertTrue(link.trace.contains("job JobGetPropertyList (com.ixtatia.kwp.ki906.JobGetPropertyList) doIdentification=no"));
	}

	@Test
	public void basicSettingListAddsTheClassJobs() throws Exception {
		Result r = Jobs.result(Jobs.run(Jobs.link("lists_ki906.xml"), "JobGetBasicSettingList"));
		assertFalse(r.hasError());
		assertEquals(Arrays.asList(
				SELFTEST + "Tankgeber_Abgleich_Start|Tankgeber_Abgleich_Stop|Tankgeber_Abgleich_Request_Results",
				SELFTEST + "Wegstrecke_Anlernen|-|-", SELFTEST + "Tachoabgleich||"), rows(r, "basicSettingList"));
	}

	@Test
	public void sensorListNamesTheVariableResponseParameters() throws Exception {
		Result r = Jobs.result(Jobs.run(Jobs.link("lists_ki906.xml"), "JobGetSensorList"));
		assertFalse(r.hasError());
		// Each row pairs a sensor name with the service that reads it; names can be dotted, as in
		// Status.Tuer_offen.
		assertEquals(Arrays.asList("0|Fahrzeuggeschwindigkeit|Messwerte_Read", "0|Status.Tuer_offen|Messwerte_Read",
				"0|Status.Licht_an|Messwerte_Read", "0|fOilMinRecognitionIsOff|AnpKanal_WIV_Kanal_read_AKD38_Start",
				"0|SIAKmSinceLastService|AnpKanal_SIA_Kanal_read_AKD40_Start"), rows(r, "sensorTable"));
	}

	@Test
	public void supportedFunctionsOfEachJobClass() throws Exception {
		Link link = Jobs.link("lists_supp.xml");
		List<String> actor = Arrays.asList("JobGetActorList", "JobGetRoutineList", "JobGetSensorList");
		List<String> coding = Arrays.asList("JobGetCodeStringList", "JobWriteCodeString", "JobReadCodeString");
		List<String> rest = Arrays.asList("ECU_Reset_PowerOn_Reset", "JobGetBasicSettingList", "JobGetPropertyList",
				"FLASHJOB", "JobUnlockECU");
		// The order is part of the check, since lists compare element by element: actor jobs,
		// coding jobs, JobReadErrorMemSupp, then the rest.
		List<String> all = new ArrayList<String>(actor);
		all.addAll(coding);
		all.add("JobReadErrorMemSupp");
		all.addAll(rest);
		List<String> noCoding = new ArrayList<String>(all);
		noCoding.removeAll(coding);
		List<String> arcade = new ArrayList<String>(noCoding);
		arcade.remove("JobReadErrorMemSupp");
		String[][] jobs = { { "JobGetSuppFncts" }, { "JobGetSuppFncts_esp906", "-> 1A 87" },
				{ "JobGetSuppFncts_ezs_lt3", "-> 1A 88" }, { "JobGetSuppFncts_ki906", "-> 1A 90" },
				{ "JobGetSuppFncts_arcade906" } };
		// expected[i] belongs to jobs[i]; the second entry of a jobs row, when there is one, is a
		// request that the run must send.
		List<?>[] expected = { all, noCoding, all, all, arcade };
		for (int i = 0; i < jobs.length; i++) {
			// Cleared so the trace check below sees only this job's requests.
			link.trace.clear();
			Result r = Jobs.result(Jobs.run(link, jobs[i][0]));
			assertEquals(jobs[i][0], expected[i], functions(r));
			assertFalse(jobs[i][0], r.hasError());
			if (jobs[i].length > 1) {
				assertTrue(jobs[i][0], link.trace.contains(jobs[i][1]));
			}
		}
	}

	@Test
	public void canIdsOfTheEcuReadFromTheGateway() throws Exception {
		Link link = Link.open("stubs/ecu/lists_canid.xml");
		Result r = Jobs.result(Jobs.run(link, "JobGetCANid"));
		assertFalse(r.hasError());
		assertEquals("1", Jobs.value(r, "RETURNCODE"));
		// 00 00 06 A4 is 0x6A4 = 1700, the value CP_CanPhysReqId holds after the run; the response
		// id 4A4 gives 1188 the same way.
		assertEquals("00 00 06 A4", Jobs.value(r, "REQUESTCANID"));
		assertEquals("00 00 04 A4", Jobs.value(r, "RESPONSECANID"));
		assertEquals("1700", link.comParam("CP_CanPhysReqId"));
		assertEquals("1188", link.comParam("CP_CanRespUSDTId"));
		// The session request is sent without waiting for an answer before the request id changes,
		// and the response id changes before 21 07 is sent.
		assertTrue(link.trace.indexOf("-> 10 92 (send only)") < link.trace.indexOf("CP CP_CanPhysReqId = 1494"));
		assertTrue(link.trace.indexOf("CP CP_CanRespUSDTId = 1270") < link.trace.indexOf("-> 21 07"));
	}

	@Test
	public void udsRoutineResultsEndInRequestResults() throws Exception {
		Result r = Jobs.result(Jobs.run(Jobs.link("lists_uds.xml"), "JobGetRoutineList"));
		// On UDS the results routine ends in RequestResults, without the underscore of the KWP
		// names.
		assertEquals(Arrays.asList(SELFTEST + "Kalibrierung_Start|Kalibrierung_Stop|Kalibrierung_RequestResults"),
				rows(r, "routineList"));
	}

	/** LEADS 2.2: a service without a "PR_" response neither empties the class nor repeats another's sensors. */
	@Test
	public void sensorServiceWithoutPrResponseHasNoSensors() throws Exception {
		Result r = Jobs.result(Jobs.run(Jobs.link("lists_uds.xml"), "JobGetSensorList"));
		assertEquals(Arrays.asList("0|Drehzahl|Drehzahl_Read"), rows(r, "sensorTable"));
	}

	@Test
	public void unlockWithoutFlashProgram() throws Exception {
		Result r = Jobs.result(Jobs.run(Jobs.link("lists_uds.xml"), "JobGetSuppFncts"));
		// Unlock is listed without FLASHJOB.
		assertEquals(Arrays.asList("JobGetRoutineList", "JobGetSensorList", "JobUnlockECU"), functions(r));
	}

	@Test
	public void missingOutputListIsAnError() throws Exception {
		Link link = Jobs.link("lists_uds.xml");
		for (String job : new String[] { "JobGetRoutineList", "JobGetBasicSettingList", "JobGetSensorList" }) {
			Result r = Jobs.result(Jobs.run(link, job + "_ohneAusgabe"));
			assertTrue(job, r.hasError());
			// The three list jobs report a vendor code, while the supported functions job below
			// fails with a parameterization code instead.
			assertEquals(job, 0x4F000000, r.getError().getVendorCode());
		}
		Result r = Jobs.result(Jobs.run(link, "JobGetSuppFncts_ohneAusgabe"));
		assertEquals(Err.PARAMETERIZATION, r.getError().getCode());
	}

	@Test
	public void flashGateOfEsp906FollowsTheDiagnosticVersion() throws Exception {
		Link link = Jobs.link("lists_supp.xml");
		// This first run uses up the stub's first answers, so the next run meets the closed gate.
		Jobs.run(link, "JobGetSuppFncts_esp906");
		List<String> closed = functions(Jobs.result(Jobs.run(link, "JobGetSuppFncts_esp906")));
		assertFalse(closed.contains("FLASHJOB"));
		assertTrue(closed.contains("JobUnlockECU"));
		link.trace.clear();
		List<String> retried = functions(Jobs.result(Jobs.run(link, "JobGetSuppFncts_esp906")));
		assertTrue(retried.contains("FLASHJOB"));
		// The retried run sends 1A 87 twice, two trace lines apart.
		assertEquals(2, link.trace.lastIndexOf("-> 1A 87") - link.trace.indexOf("-> 1A 87"));
	}

	@Test
	public void listedOrUnreadableVinRefusesFlashAndCoding() throws Exception {
		Link link = Jobs.link("lists_supp.xml");
		for (String job : new String[] { "JobGetSuppFncts_ezs_lt3", "JobGetSuppFncts_ki906" }) {
			// On each job's first run FLASHJOB is listed; the second run on the same link must
			// drop flash and code reading but keep unlock.
			assertTrue(functions(Jobs.result(Jobs.run(link, job))).contains("FLASHJOB"));
			List<String> refused = functions(Jobs.result(Jobs.run(link, job)));
			assertFalse(job, refused.contains("FLASHJOB"));
			assertFalse(job, refused.contains("JobReadCodeString"));
			assertTrue(job, refused.contains("JobUnlockECU"));
		}
	}

	@Test
	public void canIdFallbacks() throws Exception {
		Link link = Link.open("stubs/ecu/lists_canid.xml");
		// This first run uses up the gateway's first answers, so the next run takes the fallback.
		Jobs.run(link, "JobGetCANid");
		link.trace.clear();
		Result notListed = Jobs.result(Jobs.run(link, "JobGetCANid"));
		assertEquals("0", Jobs.value(notListed, "RETURNCODE"));
		assertEquals("00 00 00 00", Jobs.value(notListed, "REQUESTCANID"));
		// When the ECU is not listed, RETURNCODE is 0, the ids are zero, CP_CanPhysReqId is 0 and
		// 10 81 is sent without waiting for an answer.
		assertEquals("0", link.comParam("CP_CanPhysReqId"));
		assertTrue(link.trace.contains("-> 10 81 (send only)"));

		Link noSession = Jobs.link("lists_ki906.xml");
		Result r = Jobs.result(Jobs.run(noSession, "JobGetCANid"));
		assertEquals("Cannot setup Extend Session", r.getError().getCodeDescription());
		// If the extended session cannot be set up, no request at all is sent.
		assertFalse(noSession.trace.toString().contains("->"));
	}
}
