package standin;

import java.net.URL;

/** Test helper: opens test descriptions and reads job results by parameter path. */
final class Jobs {
	private Jobs() {
	}

	/** A link on a description under src/test/resources. */
	static Link link(String resource) throws Exception {
		URL url = Jobs.class.getResource("/" + resource);
		return Link.open(new java.io.File(url.toURI()).getPath());
	}

	/** Runs a job as the runner does and returns its job API (results). */
	static JobApi run(Link link, String job, String... inputs) throws Exception {
		return RunJob.run(link, job, inputs);
	}

	/** The final result (the last one sent). */
	static Result result(JobApi api) {
		return api.finals.get(api.finals.size() - 1);
	}

	/** A parameter of a result's first response by path: names or element indexes, dot separated. */
	static RespParam param(Result r, String path) {
		java.util.List<RespParam> level = r.responses.get(0).params;
		RespParam p = null;
		for (String part : path.split("\\.")) {
			p = null;
			if (part.matches("\\d+")) {
				p = level.get(Integer.parseInt(part));
			} else {
				for (RespParam c : level) {
					if (c.db.name.equals(part)) {
						p = c;
					}
				}
			}
			if (p == null) {
				throw new AssertionError("no parameter " + part + " of " + path + " in " + level);
			}
			level = p.children;
		}
		return p;
	}

	/** The value of a result parameter as text. */
	static String value(Result r, String path) {
		return param(r, path).value.toString();
	}
}
