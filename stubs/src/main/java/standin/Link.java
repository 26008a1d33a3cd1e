package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import asam.d.MCDDbDiagComPrimitive;
import asam.d.MCDDbLogicalLink;
import asam.d.MCDDiagComPrimitive;
import asam.d.MCDException;
import asam.d.MCDLogicalLink;

/**
 * Stand-in MCD server: the logical link to the simulated ECU, opened on an ECU description. It
 * creates primitives by name, type (1190 hex service, 1193 protocol parameter set) or database
 * object, holds the link's protocol parameters and records a trace of what happened.
 */
public class Link implements MCDLogicalLink {
	public static final int HEX_SERVICE = 1190;
	public static final int PROTOCOL_PARAMETER_SET = 1193;
	static final DbPrimitive COM_PARAMS = named("ProtocolParameterSet");
	static final DbPrimitive HEX = named("HexService");

	final DbLocation location;
	final Ecu ecu;
	final List<DbParam> comParamDefs = new ArrayList<DbParam>();
	final Map<String, Value> comParams = new HashMap<String, Value>();
	final Map<String, Flash> flashes = new LinkedHashMap<String, Flash>();
	public final List<String> trace = new ArrayList<String>();
	/** The primitives created on the link and not removed yet, as a server holds them. */
	public final List<MCDDiagComPrimitive> open = new ArrayList<MCDDiagComPrimitive>();

	Link(DbLocation location, Ecu ecu) {
		this.location = location;
		this.ecu = ecu;
	}

	/** Opens a link on an ECU description file. */
	public static Link open(String descriptionFile) throws Exception {
		return Description.read(descriptionFile);
	}

	private static DbPrimitive named(String name) {
		DbPrimitive p = new DbPrimitive();
		p.name = name;
		return p;
	}

	/** The response an answer gets when its service describes none of its kind. */
	static DbPrimitive.DbResponse generic(byte[] answer) {
		DbPrimitive.DbResponse r = new DbPrimitive.DbResponse();
		boolean negative = answer.length > 0 && answer[0] == 0x7F;
		r.name = negative ? "NR" : "PR";
		r.type = negative ? DbPrimitive.DbResponse.NEGATIVE : DbPrimitive.DbResponse.POSITIVE;
		return r;
	}

	void trace(String line) {
		trace.add(line);
	}

	byte[] send(byte[] pdu, boolean answered) {
		trace("-> " + Hex.format(pdu) + (answered ? "" : " (send only)"));
		byte[] answer = ecu.answer(pdu);
		if (answered) {
			trace("<- " + Hex.format(answer));
		}
		return answer;
	}

	Flash flash(String name) throws MCDException {
		if (name == null && flashes.size() == 1) {
			return flashes.values().iterator().next();
		}
		Flash f = flashes.get(name);
		if (f == null) {
			throw Err.unknown("flash session " + name);
		}
		return f;
	}

	/** The value of a protocol parameter as the link has it now. */
	public String comParam(String name) {
		Value v = comParams.get(name);
		return v == null ? null : v.toString();
	}

	public MCDDbLogicalLink getDbObject() {
		return location;
	}

	public MCDDiagComPrimitive createDiagComPrimitiveByName(String name) throws MCDException {
		DbPrimitive p = location.find(name);
		if (p == null) {
			throw Err.unknown("service or job " + name);
		}
		return create(p);
	}

	private MCDDiagComPrimitive create(DbPrimitive p) {
		return held(p.isJob() ? new Job(this, p) : new Primitive.Service(this, p));
	}

	private MCDDiagComPrimitive held(MCDDiagComPrimitive p) {
		open.add(p);
		return p;
	}

	public MCDDiagComPrimitive createDiagComPrimitiveByType(int type) throws MCDException {
		if (type == HEX_SERVICE) {
			return held(new Primitive.Service(this, HEX));
		}
		if (type == PROTOCOL_PARAMETER_SET) {
			return held(new Primitive.ComParamSet(this));
		}
		throw Err.fail("no primitive of type " + type);
	}

	public MCDDiagComPrimitive createDiagComPrimitiveByDbObject(MCDDbDiagComPrimitive dbObject) {
		return create((DbPrimitive) dbObject);
	}

	public void removeDiagComPrimitive(MCDDiagComPrimitive primitive) {
		open.remove(primitive);
	}
}
