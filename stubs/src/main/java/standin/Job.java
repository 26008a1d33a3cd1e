package standin;

import asam.d.MCDException;
import asam.d.MCDFlashJob;
import asam.d.MCDResult;
import asam.d.MCDResults;
import asam.d.MCDSingleEcuJob;
import asam.job.FlashJobTemplate;
import asam.job.SingleEcuJobTemplate;

/**
 * Stand-in MCD server: a database job. Running it creates the Java class the database names
 * and calls its execute with the job's input parameters, a job API, the link and this job
 * object (the trace names the job and the inputs set); a nested job (executeSync) hands back that
 * run's final result.
 */
public class Job extends Primitive implements MCDSingleEcuJob, MCDFlashJob {
	Job(Link link, DbPrimitive db) {
		super(link, db, ReqParam.of(db.request));
	}

	public MCDResult createResult(int type, int code, String codeDescription, int vendorCode, String vendorCodeDescription,
			int severity) {
		Result r = new Result(db.name, type, db);
		if (code != 0) {
			r.error = new Err(code, codeDescription, vendorCode, vendorCodeDescription, severity);
		}
		return r;
	}

	public MCDResults createResultCollection() {
		return new Result.Results();
	}

	/** Runs the job's class as the host does, with the given job API. */
	public void run(JobApi api) throws MCDException {
		Object job;
		try {
			job = Class.forName(db.javaClass).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw Err.fail("cannot create job class " + db.javaClass + ": " + e);
		}
		StringBuilder inputs = new StringBuilder();
		for (ReqParam p : request.params) {
			if (p.value != null && p.value.isSet()) {
				inputs.append(' ').append(p.db.name).append('=').append(p.value);
			}
		}
		link.trace("job " + db.name + " (" + db.javaClass + ")" + inputs);
		if (job instanceof FlashJobTemplate) {
			((FlashJobTemplate) job).execute(request.getRequestParameters(), api, link, this, link.flash(db.flashSession));
		} else {
			((SingleEcuJobTemplate) job).execute(request.getRequestParameters(), api, link, this);
		}
	}

	/** A nested job: runs with its own job API and hands back its final result. */
	public MCDResult executeSync() throws MCDException {
		JobApi api = new JobApi(link);
		try {
			run(api);
		} catch (MCDException e) {
			Result r = new Result(db.name, 1794, db);
			r.error = e.getError();
			return r;
		}
		if (api.finals.isEmpty()) {
			Result r = new Result(db.name, 1794, db);
			r.error = new Err(Err.GENERAL, "job " + db.name + " sent no final result", 0, "", 2051);
			return r;
		}
		return api.finals.get(api.finals.size() - 1);
	}
}
