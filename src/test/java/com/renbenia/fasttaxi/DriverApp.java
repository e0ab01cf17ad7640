package com.renbenia.fasttaxi;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;

/**
 * Base of the tests: what the app's own threads still do is done before the next test starts, and an
 * exception that a thread of the app does not catch fails the test, as Android then ends the app.
 */
public abstract class DriverApp {
	/**
	 * Static so that the handler, which outlives each test instance, always adds to the same list.
	 * Copy-on-write because app threads add to it while the test thread reads it.
	 */
	private static final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();

	@Before
	public void watchThreads() {
		crashes.clear();
		// Replaces the JVM-wide default handler before each test. The stack trace is printed
		// because the assertion message lists only the exceptions.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { e.printStackTrace(); crashes.add(e); });
	}

	@After
	public void settle() throws InterruptedException {
		// Up to three rounds, because a joined thread or the idled looper can start new threads.
		// It stops early once a round finds none to wait for.
		for (int round = 0; round < 3; round++) {
			boolean waited = false;
			for (Thread thread : Thread.getAllStackTraces().keySet())
				if (thread.getName().startsWith("Thread-") && thread.isAlive()) {
					thread.join(3000);
					waited = true;
				}
			AppDriver.idle();
			if (!waited)
				break;
		}
		// Checked after the waits, so a crash on a late thread fails this test and not the next.
		assertTrue("the app crashed: " + crashes, crashes.isEmpty());
	}
}
