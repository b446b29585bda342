package com.ixtezo.commons.task;

import java.util.concurrent.ScheduledFuture;

/**
 * A task run regularly by a scheduled executor. The scheduler's future is handed back through
 * setFuture, so that cancel stops the later runs.
 */
public abstract class TimerTask implements Runnable {

	private volatile ScheduledFuture<?> future;

	public void setFuture(ScheduledFuture<?> future) {
		this.future = future;
	}

	/**
	 * Stops the later scheduled runs; a run in progress is interrupted only when asked.
	 */
	public boolean cancel(boolean mayInterruptIfRunning) {
		return null != future && future.cancel(mayInterruptIfRunning);
	}

}
