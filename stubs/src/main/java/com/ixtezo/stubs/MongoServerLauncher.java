package com.ixtezo.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stand-in for a MongoDB server, which no package here serves: mongo-java-server with its memory
 * backend speaks the wire protocol and does the storage and queries. It binds 127.0.0.1 on the
 * port given (default 27017) and runs until the JVM stops; the data lives in memory only.
 */
public class MongoServerLauncher {

	public static void main(String[] args) throws InterruptedException {
		if (null == System.getProperty("logback.configurationFile")) {
			System.setProperty("logback.configurationFile", "stubs-logback.xml");
		}
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", port);
		Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
		System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}

}
