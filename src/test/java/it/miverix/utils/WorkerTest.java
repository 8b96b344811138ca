/*
 * Checks the order and content of Worker callbacks under Robolectric. The run body comes either
 * from setListenerRun or from an override of onWorkerRun. run() starts the worker and turns every
 * listener callback into a string until a finish event shows up. One list comparison then checks
 * the progress message, the results bundle, the intent action and their order together.
 */
package it.miverix.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class WorkerTest {
	/**
	 * Shared by every run() call in a test and never reset by run() itself, so a test that runs
	 * two workers must clear it in between.
	 */
	private final List<String> events = new ArrayList<>();

	/**
	 * Registers a listener that records each callback, starts the worker and polls for a "finish"
	 * entry. If none arrives within the limit, it still returns the list, so the assertion that
	 * follows reports what was seen.
	 */
	private List<String> run(Worker worker) throws InterruptedException {
		worker.setListenerStatus(new Worker.WorkerListenerStatus() {
			public void onWorkerProgress(Worker w, Intent arguments, Bundle bundle, String message, int value) {
				events.add("progress " + message + " " + value);
			}
			public void onWorkerComplete(Worker w, Intent arguments, Bundle results) {
				events.add("complete " + results.getString("result"));
			}
			public void onWorkerFinish(Worker w, Intent arguments) {
				events.add("finish " + arguments.getAction());
			}
			public void onWorkerError(Worker w, Intent arguments, Exception error) {
				events.add("error " + error.getMessage());
			}
		});
		worker.start();
		// The condition is checked before each pass, so the wait is at most 250 × 20 ms, about 5
		// seconds.
		for (int i = 0; i < 250 && events.stream().noneMatch(e -> e.startsWith("finish")); i++) {
			Thread.sleep(20);
			// The main looper is paused under Robolectric, so anything posted to it only runs when
			// it is idled here.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return events;
	}

	@Test
	public void reportsProgressThenCompleteOrErrorThenFinish() throws Exception {
		Worker working = new Worker(1, new Intent("go"));
		working.setListenerRun((worker, arguments, results) -> {
			// The progress bundle is null; the listener only uses the message and value, giving
			// "progress half 50".
			worker.sendWorkerProgress(null, "half", 50);
			results.putString("result", "done");
		});
		assertEquals(List.of("progress half 50", "complete done", "finish go"), run(working));

		// Cleared so that the failing worker's events are compared on their own.
		events.clear();
		// Built with null arguments and given its intent later through setArguments, before start.
		// The finish event therefore reports "later".
		Worker failing = new Worker(2, null) {
			@Override
			protected void onWorkerRun(Bundle bundle) throws Exception {
				throw new IllegalStateException("broken");
			}
		};
		failing.setArguments(new Intent("later"));
		assertEquals(List.of("error broken", "finish later"), run(failing));
		// After the error and finish callbacks, the worker is expected to report itself as no
		// longer started.
		assertFalse(failing.isStarted());
	}

	@Test
	public void argumentsCannotChangeOnceStarted() throws Exception {
		// Holds the run body blocked, so the worker is still running when setArguments is tried.
		CountDownLatch release = new CountDownLatch(1);
		Worker worker = new Worker(3, null);
		worker.setListenerRun((w, arguments, results) -> release.await());
		worker.start();
		assertThrows(IllegalStateException.class, () -> worker.setArguments(new Intent("other")));
		// Releasing the latch lets the body return, and run() then waits up to its limit for the
		// finish callback before the test ends.
		release.countDown();
		run(worker);
	}
}
