package cn.talsarel.neorecord;

import backend.BackendServer;

/** Starts the backend replacement once, on the port that surefire hands to Config (backend.port). */
public final class TestBackend {

	private static BackendServer server;

	public static synchronized BackendServer get() {
		if (server == null) {
			server = BackendServer.start(Integer.getInteger("backend.port"));
		}
		return server;
	}
}
