package com.ixtezo.imserver.common.utils;

import com.ixtezo.common.core.Callback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtil {

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	/**
	 * Runs the callback on a worker thread, with a null argument.
	 */
	public static void executeInThread(Callback callback) {
		EXECUTOR.execute(() -> callback.execute(null));
	}

}
