package standin;

import java.io.PrintStream;

import asam.d.MCDException;
import asam.d.MCDRequestParameter;
import asam.d.MCDValue;

/**
 * The host's part, and no more: opens a link on an ECU description, creates a job by its short
 * name, sets its inputs (NAME=VALUE, text converted by each input's data type, hex for byte
 * fields), runs it and prints every intermediate and the final result, then the trace (ECU
 * traffic, protocol parameter changes, progress and job info).
 * <p>
 * {@code java -cp target/classes standin.RunJob <description.xml> <job short name> [NAME=VALUE ...]}
 */
public final class RunJob {
	private RunJob() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: standin.RunJob <description.xml> <job short name> [NAME=VALUE ...]");
			System.exit(2);
		}
		PrintStream out = System.out;
		String[] inputs = new String[args.length - 2];
		System.arraycopy(args, 2, inputs, 0, inputs.length);
		Link link = Link.open(args[0]);
		JobApi api = run(link, args[1], inputs);
		print(out, link, api);
	}

	/** Runs a job on the link as the host does; an MCDException the job throws is recorded in the trace. */
	public static JobApi run(Link link, String jobName, String... inputs) throws MCDException {
		Job job = (Job) link.createDiagComPrimitiveByName(jobName);
		for (String input : inputs) {
			int eq = input.indexOf('=');
			MCDRequestParameter p = job.getRequest().getRequestParameters().getItemByName(input.substring(0, eq));
			MCDValue v = p.createValue();
			v.setValueAsString(input.substring(eq + 1));
			p.setValue(v);
		}
		JobApi api = new JobApi(link);
		try {
			job.run(api);
		} catch (MCDException e) {
			link.trace("job threw " + e.getError());
		}
		link.removeDiagComPrimitive(job);
		return api;
	}

	static void print(PrintStream out, Link link, JobApi api) throws MCDException {
		for (Result r : api.intermediates) {
			out.println("intermediate result:");
			print(out, r);
		}
		for (Result r : api.finals) {
			out.println("final result:");
			print(out, r);
		}
		out.println("trace:");
		for (String line : link.trace) {
			out.println("  " + line);
		}
		out.println("primitives left on the link: " + link.open.size());
	}

	static void print(PrintStream out, Result r) throws MCDException {
		if (r == null) {
			out.println("  (null)");
			return;
		}
		for (Result.Response response : r.responses) {
			for (RespParam p : response.params) {
				print(out, p, "  ");
			}
		}
		if (r.error != null) {
			out.println("  error: " + r.error);
		}
	}

	private static void print(PrintStream out, RespParam p, String indent) throws MCDException {
		String value = p.db.kind == DbParam.Kind.LEAF || p.value.isSet() ? " = " + p.value.getValueAsString() : "";
		out.println(indent + p.db.name + value);
		for (RespParam child : p.children) {
			print(out, child, indent + "  ");
		}
	}
}
