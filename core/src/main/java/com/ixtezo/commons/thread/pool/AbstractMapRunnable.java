package com.ixtezo.commons.thread.pool;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Buffers values by key; each run hands the buffered values to runTask. A later value for a key
 * replaces the earlier one that was not yet handled.
 */
public abstract class AbstractMapRunnable<T> implements Runnable {

	protected ConcurrentHashMap<String, T> maps = new ConcurrentHashMap<>();

	public void addMsg(String key, T value) {
		maps.put(key, value);
	}

	public abstract void runTask();

	@Override
	public void run() {
		runTask();
	}

}
