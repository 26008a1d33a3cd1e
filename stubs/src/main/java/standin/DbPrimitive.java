package standin;

import java.util.ArrayList;
import java.util.List;

import asam.d.MCDDbFunctionalClasses;
import asam.d.MCDDbJob;
import asam.d.MCDDbRequest;
import asam.d.MCDDbRequestParameters;
import asam.d.MCDDbResponseParameters;
import asam.d.MCDDbResponses;
import asam.d.MCDDbService;
import standin.DbLocation.DbClass;

/**
 * Stand-in MCD server: a diagnostic service or a database job of the ECU's database, with its
 * request (for a job: its inputs) and responses (for a job: one positive response of its
 * outputs). A job names the Java class that runs it and, for a flash job, its flash session.
 */
public class DbPrimitive implements MCDDbService, MCDDbRequest, MCDDbJob {
	String name;
	String semantic = "";
	boolean apiExecutable = true;
	final List<DbParam> request = new ArrayList<DbParam>();
	final List<DbResponse> responses = new ArrayList<DbResponse>();
	final List<DbClass> classes = new ArrayList<DbClass>();
	/** For a database job: the Java class that runs it, else null. */
	String javaClass;
	String flashSession;

	boolean isJob() {
		return javaClass != null;
	}

	public String getShortName() {
		return name;
	}

	public String getSemantic() {
		return semantic;
	}

	public boolean isApiExecutable() {
		return apiExecutable;
	}

	public MCDDbRequest getDbRequest() {
		return this;
	}

	public MCDDbRequestParameters getDbRequestParameters() {
		return Coll.of(MCDDbRequestParameters.class, request);
	}

	public MCDDbResponses getDbResponses() {
		return Coll.of(MCDDbResponses.class, responses);
	}

	public MCDDbFunctionalClasses getDbFunctionalClasses() {
		return Coll.of(MCDDbFunctionalClasses.class, classes);
	}

	public String toString() {
		return name;
	}

	/** Stand-in MCD server: a response of a service or job in the database. */
	public static class DbResponse implements asam.d.MCDDbResponse {
		public static final int POSITIVE = 28417;
		public static final int NEGATIVE = 28418;

		String name;
		int type = POSITIVE;
		final List<DbParam> params = new ArrayList<DbParam>();

		public String getShortName() {
			return name;
		}

		public int getResponseType() {
			return type;
		}

		public MCDDbResponseParameters getDbResponseParameters() {
			return Coll.of(MCDDbResponseParameters.class, params);
		}
	}
}
