/*
 * Checks that TimerTask.cancel stops the later fixed-rate runs, once the scheduler's future has
 * been handed to the task.
 */
package com.ixtezo.commons.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TimerTaskTest {

	@Test
	public void cancelStopsTheLaterScheduledRuns() throws Exception {
		ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
		AtomicInteger runs = new AtomicInteger();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				runs.incrementAndGet();
			}
		};
		// The task needs the future returned here. Without it, cancel has no future to act on and
		// returns false.
		task.setFuture(scheduler.scheduleAtFixedRate(task, 0, 20, TimeUnit.MILLISECONDS));
		// With no initial delay and a 20 ms period, this gives about five runs.
		Thread.sleep(100);
		assertTrue(task.cancel(true));
		int seen = runs.get();
		Thread.sleep(100);
		// An unchanged count after another 100 ms shows that no run started after cancel.
		assertEquals(seen, runs.get());
		scheduler.shutdown();
	}
}
