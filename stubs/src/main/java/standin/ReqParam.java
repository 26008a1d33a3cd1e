package standin;

import java.util.ArrayList;
import java.util.List;

import asam.d.MCDDbRequestParameter;
import asam.d.MCDException;
import asam.d.MCDRequestParameter;
import asam.d.MCDRequestParameters;
import asam.d.MCDValue;

/**
 * Stand-in MCD server: a request parameter of a primitive (for a job: an input parameter). Its
 * value is the one the caller set, else the database default.
 */
public class ReqParam implements MCDRequestParameter {
	final DbParam db;
	Value value;
	final List<ReqParam> children = new ArrayList<ReqParam>();

	ReqParam(DbParam db) {
		this.db = db;
		for (DbParam child : db.children) {
			children.add(new ReqParam(child));
		}
	}

	static List<ReqParam> of(List<DbParam> dbParams) {
		List<ReqParam> params = new ArrayList<ReqParam>();
		for (DbParam p : dbParams) {
			params.add(new ReqParam(p));
		}
		return params;
	}

	static MCDRequestParameters coll(List<ReqParam> params) {
		return Coll.of(MCDRequestParameters.class, params);
	}

	/** The value that goes into the PDU: set by the caller, else the database default; null for neither. */
	Value effective() throws MCDException {
		if (value != null && value.isSet()) {
			return value;
		}
		if (db.constant != null || db.defaultValue != null) {
			return (Value) db.getDefaultValue();
		}
		return null;
	}

	public String getShortName() {
		return db.name;
	}

	public MCDValue getValue() throws MCDException {
		Value v = effective();
		return v != null ? v : new Value(db.dataType);
	}

	public void setValue(MCDValue value) throws MCDException {
		if (db.constant != null) {
			throw Err.fail(db.name + " is a constant");
		}
		this.value = (Value) value;
	}

	public MCDValue createValue() {
		return new Value(db.dataType);
	}

	public int getType() {
		return db.type;
	}

	public MCDRequestParameters getParameters() {
		return coll(children);
	}

	public String getUnit() {
		return db.unit;
	}

	public MCDDbRequestParameter getDbObject() {
		return db;
	}

	public String toString() {
		return db.name + " = " + value;
	}
}
