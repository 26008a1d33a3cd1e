package standin;

import java.util.ArrayList;
import java.util.List;

import asam.d.MCDDbRequest;
import asam.d.MCDDbService;
import asam.d.MCDDiagComPrimitive;
import asam.d.MCDException;
import asam.d.MCDHexService;
import asam.d.MCDProtocolParameterSet;
import asam.d.MCDRequest;
import asam.d.MCDRequestParameters;
import asam.d.MCDResult;
import asam.d.MCDService;
import asam.d.MCDValue;

/**
 * Stand-in MCD server: a primitive created on the link, with its request. {@link Service} sends
 * its PDU (encoded from the request parameters, or entered as hex) to the simulated ECU and
 * decodes the answer; {@link ComParamSet} reads and changes the link's protocol parameters.
 */
public abstract class Primitive implements MCDDiagComPrimitive {
	final Link link;
	final DbPrimitive db;
	final Request request;

	Primitive(Link link, DbPrimitive db, List<ReqParam> params) {
		this.link = link;
		this.db = db;
		this.request = new Request(params);
	}

	public MCDRequest getRequest() {
		return request;
	}

	/** Stand-in MCD server: the request of a primitive. */
	public class Request implements MCDRequest {
		final List<ReqParam> params;
		byte[] pdu;

		Request(List<ReqParam> params) {
			this.params = params;
		}

		byte[] bytes() throws MCDException {
			return pdu != null ? pdu : Codec.encode(params);
		}

		public MCDRequestParameters getRequestParameters() {
			return ReqParam.coll(params);
		}

		public MCDValue createValue() {
			return new Value(3);
		}

		public void enterPDU(MCDValue value) throws MCDException {
			pdu = value.getBytefield().clone();
		}

		public MCDValue getPDU() throws MCDException {
			return new Value(3, bytes());
		}

		public MCDDbRequest getDbObject() {
			return db;
		}
	}

	/** Stand-in MCD server: a diagnostic service, or a hex service when it has no database service. */
	public static class Service extends Primitive implements MCDService, MCDHexService {
		/** Runtime transmission mode: send only, the answer is not evaluated. */
		public static final int SEND_ONLY = 27139;
		private int mode;

		Service(Link link, DbPrimitive db) {
			super(link, db, ReqParam.of(db.request));
		}

		public MCDDbService getDbObject() {
			return db;
		}

		public void setRuntimeTransmissionMode(int mode) {
			this.mode = mode;
		}

		public MCDResult executeSync() throws MCDException {
			byte[] pdu = request.bytes();
			Result result = new Result(db.name, 0, null);
			if (mode == SEND_ONLY) {
				link.send(pdu, false);
				return result;
			}
			byte[] answer = link.send(pdu, true);
			if (answer.length == 0) {
				return result;
			}
			List<DbPrimitive.DbResponse> candidates = new ArrayList<DbPrimitive.DbResponse>();
			for (DbPrimitive.DbResponse r : db.responses) {
				if (r.type == DbPrimitive.DbResponse.NEGATIVE ? answer.length > 0 && answer[0] == 0x7F : answer.length == 0 || answer[0] != 0x7F) {
					candidates.add(r);
				}
			}
			DbPrimitive.DbResponse chosen = null;
			for (DbPrimitive.DbResponse r : candidates) {
				if (Codec.matches(r.params, answer)) {
					chosen = r;
					break;
				}
			}
			if (chosen == null) {
				chosen = candidates.isEmpty() ? Link.generic(answer) : candidates.get(0);
			}
			Result.Response response = new Result.Response(chosen.name, new Value(3, answer), chosen);
			Codec codec = new Codec();
			codec.decode(chosen.params, answer, 0, answer.length, response.params, link.location);
			result.responses.add(response);
			if (codec.short_) {
				result.error = new Err(Err.INTERPRETATION, "answer shorter than response " + chosen.name, 0, Hex.format(answer), 2050);
			}
			return result;
		}
	}

	/** Stand-in MCD server: a protocol parameter set over the link's CP_* values. */
	public static class ComParamSet extends Primitive implements MCDProtocolParameterSet {
		ComParamSet(Link link) {
			super(link, Link.COM_PARAMS, ReqParam.of(link.comParamDefs));
			fetchValuesFromInterface();
		}

		public void fetchValuesFromInterface() {
			fill(request.params);
		}

		private void fill(List<ReqParam> params) {
			for (ReqParam p : params) {
				Value v = link.comParams.get(p.db.name);
				p.value = v == null ? null : v.copy();
				fill(p.children);
			}
		}

		public MCDResult executeSync() throws MCDException {
			apply(request.params);
			return new Result(db.name, 0, null);
		}

		private void apply(List<ReqParam> params) throws MCDException {
			for (ReqParam p : params) {
				Value old = link.comParams.get(p.db.name);
				if (p.value != null && p.value.isSet() && (old == null || !p.value.getValueAsString().equals(old.getValueAsString()))) {
					link.comParams.put(p.db.name, p.value.copy());
					link.trace("CP " + p.db.name + " = " + p.value.getValueAsString());
				}
				apply(p.children);
			}
		}
	}
}
