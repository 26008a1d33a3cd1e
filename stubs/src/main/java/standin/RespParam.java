package standin;

import java.util.ArrayList;
import java.util.List;

import asam.d.MCDDbDiagTroubleCode;
import asam.d.MCDDbResponseParameter;
import asam.d.MCDException;
import asam.d.MCDResponseParameter;
import asam.d.MCDResponseParameters;
import asam.d.MCDValue;

/**
 * Stand-in MCD server: a response parameter, decoded from an ECU answer or an output parameter of
 * a job result. Lists grow by addElement, multiplexers by addMuxBranch, environment data
 * containers by addEnvDataByDTC, each from the parameter's database definition.
 */
public class RespParam implements MCDResponseParameter {
	final DbParam db;
	final DbLocation location;
	Value value;
	final List<RespParam> children = new ArrayList<RespParam>();

	RespParam(DbParam db, DbLocation location) {
		this.db = db;
		this.location = location;
		this.value = new Value(db.dataType);
	}

	/** An empty output parameter tree: structures with their children, lists and the like empty. */
	static RespParam output(DbParam db, DbLocation location) {
		RespParam p = new RespParam(db, location);
		if (db.kind == DbParam.Kind.STRUCT) {
			for (DbParam child : db.children) {
				p.children.add(output(child, location));
			}
		}
		return p;
	}

	public String getShortName() {
		return db.name;
	}

	public MCDValue getValue() {
		return value;
	}

	public void setValue(MCDValue value) {
		this.value = ((Value) value).copy();
	}

	public MCDResponseParameters getParameters() {
		return new Params(this, children);
	}

	public int getType() {
		return db.type;
	}

	public MCDDbResponseParameter getDbObject() {
		return db;
	}

	public MCDDbDiagTroubleCode getDbDTC() throws MCDException {
		DbLocation.Dtc dtc = location.dtc(value.getUint32());
		if (dtc == null) {
			throw Err.fail("no trouble code " + value + " in the database");
		}
		return dtc;
	}

	public String toString() {
		return db.name + " = " + value;
	}

	/** Stand-in MCD server: the children of a response parameter, or a response's parameters. */
	public static class Params implements MCDResponseParameters {
		private final RespParam owner;
		private final List<RespParam> items;
		/** Count, index and names as every read-only collection answers them. */
		private final MCDResponseParameters read;

		Params(RespParam owner, List<RespParam> items) {
			this.owner = owner;
			this.items = items;
			this.read = Coll.of(MCDResponseParameters.class, items);
		}

		public long getCount() throws MCDException {
			return read.getCount();
		}

		public MCDResponseParameter getItemByIndex(long index) throws MCDException {
			return read.getItemByIndex(index);
		}

		public MCDResponseParameter getItemByName(String name) throws MCDException {
			for (RespParam p : items) {
				if (p.db.name.equals(name)) {
					return p;
				}
			}
			throw Err.unknown("response parameter " + name);
		}

		public String[] getNames() throws MCDException {
			return read.getNames();
		}

		public void setParameterWithName(String name, MCDValue value) throws MCDException {
			getItemByName(name).setValue(value);
		}

		private DbParam.Kind kind() {
			return owner == null ? null : owner.db.kind;
		}

		public MCDResponseParameter addElement() throws MCDException {
			if (kind() != DbParam.Kind.LIST || owner.db.children.isEmpty()) {
				throw Err.fail("no list: " + owner);
			}
			return add(output(owner.db.children.get(0), owner.location));
		}

		public MCDResponseParameter addMuxBranch(String branch) throws MCDException {
			if (kind() != DbParam.Kind.MUX) {
				throw Err.fail("no multiplexer: " + owner);
			}
			for (DbParam c : owner.db.children) {
				if (c.name.equals(branch)) {
					return add(output(c, owner.location));
				}
			}
			throw Err.unknown("branch " + branch);
		}

		public MCDResponseParameter addEnvDataByDTC(long dtc) throws MCDException {
			if (kind() != DbParam.Kind.ENVDATA) {
				throw Err.fail("no environment data: " + owner);
			}
			DbParam record = new DbParam();
			record.name = "DTC_" + Long.toHexString(dtc).toUpperCase();
			record.kind = DbParam.Kind.STRUCT;
			record.type = 17;
			record.children.addAll(owner.db.children);
			return add(output(record, owner.location));
		}

		private RespParam add(RespParam p) {
			items.add(p);
			return p;
		}
	}
}
