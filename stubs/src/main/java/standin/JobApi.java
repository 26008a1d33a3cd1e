package standin;

import java.util.ArrayList;
import java.util.List;

import asam.d.MCDError;
import asam.d.MCDFlashJob;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDResult;
import asam.d.MCDResults;
import asam.d.MCDValue;

/**
 * Stand-in MCD server: the job API handed to a running job. It keeps the job's intermediate and
 * final results and writes progress and job info into the link's trace.
 */
public class JobApi implements MCDJobApi {
	final Link link;
	public final List<Result> intermediates = new ArrayList<Result>();
	public final List<Result> finals = new ArrayList<Result>();

	public JobApi(Link link) {
		this.link = link;
	}

	public MCDValue createValue(int dataType) {
		return new Value(dataType);
	}

	public MCDError createError(int code, String codeDescription, int vendorCode, String vendorCodeDescription, int severity) {
		return new Err(code, codeDescription, vendorCode, vendorCodeDescription, severity);
	}

	public void sendFinalResult(MCDResult result) {
		finals.add((Result) result);
		link.trace("final result");
	}

	public void sendIntermediateResults(MCDResults results) {
		intermediates.addAll(((Result.Results) results).results);
		link.trace("intermediate results: " + ((Result.Results) results).results.size());
	}

	public void setProgress(MCDLogicalLink link, MCDFlashJob job, short progress) {
		this.link.trace("progress " + progress);
	}

	public void setJobInfo(MCDLogicalLink link, MCDFlashJob job, String info) {
		this.link.trace("info " + info);
	}
}
