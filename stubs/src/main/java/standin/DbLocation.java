package standin;

import java.util.ArrayList;
import java.util.List;

import asam.d.MCDAccessKey;
import asam.d.MCDDbDataPrimitives;
import asam.d.MCDDbDiagTroubleCode;
import asam.d.MCDDbDiagTroubleCodes;
import asam.d.MCDDbEcu;
import asam.d.MCDDbEcuBaseVariant;
import asam.d.MCDDbEcuVariant;
import asam.d.MCDDbFunctionalClass;
import asam.d.MCDDbFunctionalClasses;
import asam.d.MCDDbJob;
import asam.d.MCDDbJobs;
import asam.d.MCDDbLocation;
import asam.d.MCDDbLogicalLink;
import asam.d.MCDDbServices;

/**
 * Stand-in MCD server: the database location of the link's ECU (access key, ECU base variant or
 * variant, functional classes, services, jobs, trouble codes).
 */
public class DbLocation implements MCDDbLocation, MCDDbLogicalLink, MCDAccessKey, MCDDbEcuBaseVariant, MCDDbEcuVariant {
	public static final int BASE_VARIANT = 1156;
	public static final int VARIANT = 1157;

	String baseVariant;
	String variant;
	String protocol;
	int objectType = BASE_VARIANT;
	final List<DbClass> classes = new ArrayList<DbClass>();
	final List<DbPrimitive> services = new ArrayList<DbPrimitive>();
	final List<DbPrimitive> jobs = new ArrayList<DbPrimitive>();
	final List<Dtc> dtcs = new ArrayList<Dtc>();

	DbPrimitive find(String name) {
		for (DbPrimitive p : services) {
			if (p.name.equals(name)) {
				return p;
			}
		}
		for (DbPrimitive p : jobs) {
			if (p.name.equals(name)) {
				return p;
			}
		}
		return null;
	}

	Dtc dtc(long troubleCode) {
		for (Dtc d : dtcs) {
			if (d.code == troubleCode) {
				return d;
			}
		}
		return null;
	}

	public MCDDbLocation getDbLocation() {
		return this;
	}

	public MCDAccessKey getAccessKey() {
		return this;
	}

	public String getEcuBaseVariant() {
		return baseVariant;
	}

	public String getEcuVariant() {
		return variant;
	}

	public String getProtocol() {
		return protocol;
	}

	public MCDDbEcu getDbECU() {
		return this;
	}

	public int getObjectType() {
		return objectType;
	}

	public String getShortName() {
		return baseVariant;
	}

	public MCDDbEcuBaseVariant getDbEcuBaseVariant() {
		return this;
	}

	public MCDDbFunctionalClasses getDbFunctionalClasses() {
		return Coll.of(MCDDbFunctionalClasses.class, classes);
	}

	public MCDDbJobs getDbJobs() {
		return Coll.of(MCDDbJobs.class, jobs);
	}

	public MCDDbServices getDbServices() {
		return Coll.of(MCDDbServices.class, services);
	}

	public MCDDbServices getDbDiagServices() {
		return getDbServices();
	}

	/** The services and jobs of the location (a flash job is found here by its semantic). */
	public MCDDbDataPrimitives getDbDataPrimitives() {
		List<DbPrimitive> all = new ArrayList<DbPrimitive>(services);
		all.addAll(jobs);
		return Coll.of(MCDDbDataPrimitives.class, all);
	}

	public MCDDbDiagTroubleCodes getDbDTCs(int from, int to) {
		return Coll.of(MCDDbDiagTroubleCodes.class, dtcs);
	}

	/**
	 * Stand-in MCD server: a functional class and its primitives (services and jobs). Its data
	 * primitives are the services; a job is no data primitive and is found by its own functional
	 * classes (getDbJobs).
	 */
	public static class DbClass implements MCDDbFunctionalClass {
		String name;
		final List<DbPrimitive> primitives = new ArrayList<DbPrimitive>();

		public String getShortName() {
			return name;
		}

		public MCDDbDataPrimitives getDbDataPrimitives() {
			List<DbPrimitive> services = new ArrayList<DbPrimitive>();
			for (DbPrimitive p : primitives) {
				if (!p.isJob()) {
					services.add(p);
				}
			}
			return Coll.of(MCDDbDataPrimitives.class, services);
		}
	}

	/** Stand-in MCD server: a diagnostic trouble code of the database. */
	public static class Dtc implements MCDDbDiagTroubleCode {
		String name;
		long code;
		String display;
		String text;
		long level;

		public String getShortName() {
			return name;
		}

		public long getTroubleCode() {
			return code;
		}

		public String getDisplayTroubleCode() {
			return display;
		}

		public String getDTCText() {
			return text;
		}

		public long getLevel() {
			return level;
		}
	}
}
