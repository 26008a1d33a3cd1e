package standin;

import java.util.ArrayList;
import java.util.List;

import asam.d.MCDDbLocation;
import asam.d.MCDDbResponse;
import asam.d.MCDError;
import asam.d.MCDException;
import asam.d.MCDResponse;
import asam.d.MCDResponseMessage;
import asam.d.MCDResponseParameters;
import asam.d.MCDResponses;
import asam.d.MCDResult;
import asam.d.MCDResults;

/**
 * Stand-in MCD server: the result of a primitive or job, with its responses and error. A job's
 * result gets its responses from {@link #getResponses()}.add(location, true), pre-built from the
 * job's declared output parameters.
 */
public class Result implements MCDResult {
	final String serviceName;
	final int type;
	/** The job whose outputs a response added by the job gets, else null. */
	final DbPrimitive job;
	final List<Response> responses = new ArrayList<Response>();
	MCDError error;

	Result(String serviceName, int type, DbPrimitive job) {
		this.serviceName = serviceName;
		this.type = type;
		this.job = job;
	}

	public MCDResponses getResponses() {
		return new MCDResponses() {
			public long getCount() {
				return responses.size();
			}

			public MCDResponse getItemByIndex(long index) throws MCDException {
				if (index < 0 || index >= responses.size()) {
					throw Err.fail("response " + index + " out of range 0.." + (responses.size() - 1));
				}
				return responses.get((int) index);
			}

			public MCDResponse add(MCDDbLocation location, boolean withParameters) throws MCDException {
				if (job == null) {
					throw Err.fail("no job result");
				}
				DbPrimitive.DbResponse db = job.responses.get(0);
				Response r = new Response(db.name, new Value(3, new byte[0]), db);
				if (withParameters) {
					for (DbParam p : db.params) {
						r.params.add(RespParam.output(p, (DbLocation) location));
					}
				}
				responses.add(r);
				return r;
			}
		};
	}

	public boolean hasError() {
		return error != null;
	}

	public MCDError getError() {
		return error;
	}

	public void setError(MCDError error) {
		this.error = error;
	}

	public String getServiceShortName() {
		return serviceName;
	}

	/** Stand-in MCD server: a response: raw message, database response and parameters. */
	public static class Response implements MCDResponse {
		final String name;
		final Value message;
		final DbPrimitive.DbResponse db;
		final List<RespParam> params = new ArrayList<RespParam>();

		Response(String name, Value message, DbPrimitive.DbResponse db) {
			this.name = name;
			this.message = message;
			this.db = db;
		}

		public MCDResponseParameters getResponseParameters() {
			return new RespParam.Params(null, params);
		}

		public MCDResponseMessage getResponseMessage() {
			return message;
		}

		public String getShortName() {
			return name;
		}

		public MCDDbResponse getDbObject() {
			return db;
		}
	}

	/** Stand-in MCD server: a collection of results (intermediate results of a job). */
	public static class Results implements MCDResults {
		final List<Result> results = new ArrayList<Result>();

		public MCDResult addWithContent(MCDResult result) {
			results.add((Result) result);
			return result;
		}
	}
}
