// Stand-in for the Facebook SDK's Graph request batch: each request answers on its own.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public class GraphRequestBatch {
	private final List<GraphRequest> requests = new ArrayList<GraphRequest>();

	/** Adds a request. */
	public void add(GraphRequest request) {
		requests.add(request);
	}

	/** Runs every request. */
	public void executeAsync() {
		for (GraphRequest request : requests) {
			request.executeAsync();
		}
	}
}
