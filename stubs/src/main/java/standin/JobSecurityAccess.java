package standin;

import asam.d.MCDException;
import asam.d.MCDHexService;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDRequestParameters;
import asam.d.MCDResult;
import asam.d.MCDSingleEcuJob;
import asam.d.MCDValue;
import asam.job.SingleEcuJobTemplate;

/**
 * Stand-in for the vehicle maker's database job JobSecurityAccess (inputs ECU, SERIE,
 * ACCESSLEVEL; output RETURNCODE), which is not part of this project. It asks the ECU for a seed
 * (27 level) and sends it back as the key (27 level+1 seed), the real key algorithm being
 * unknown. RETURNCODE is 1 on a positive answer to both, else 0.
 */
public class JobSecurityAccess implements SingleEcuJobTemplate {
	public void execute(MCDRequestParameters inputs, MCDJobApi api, MCDLogicalLink link, MCDSingleEcuJob job)
			throws MCDException {
		int level = (int) inputs.getItemByName("ACCESSLEVEL").getValue().getUint32();
		byte[] seed = send(link, new byte[] { 0x27, (byte) level });
		long returnCode = 0;
		if (seed.length >= 2 && seed[0] == 0x67) {
			byte[] key = new byte[seed.length];
			System.arraycopy(seed, 2, key, 2, seed.length - 2);
			key[0] = 0x27;
			key[1] = (byte) (level + 1);
			byte[] answer = send(link, key);
			returnCode = answer.length > 0 && answer[0] == 0x67 ? 1 : 0;
		}
		MCDResult result = job.createResult(1794, 0, "", 0, "", 2049);
		MCDValue value = api.createValue(11);
		value.setUint32(returnCode);
		result.getResponses().add(link.getDbObject().getDbLocation(), true).getResponseParameters()
				.setParameterWithName("RETURNCODE", value);
		api.sendFinalResult(result);
	}

	private static byte[] send(MCDLogicalLink link, byte[] pdu) throws MCDException {
		MCDHexService hex = (MCDHexService) link.createDiagComPrimitiveByType(Link.HEX_SERVICE);
		MCDValue value = hex.getRequest().createValue();
		value.setBytefield(pdu);
		hex.getRequest().enterPDU(value);
		MCDResult result = hex.executeSync();
		link.removeDiagComPrimitive(hex);
		return result.getResponses().getCount() == 0 ? new byte[0]
				: result.getResponses().getItemByIndex(0).getResponseMessage().getBytefield();
	}
}
