package com.renbenia.fasttaxi;

import org.junit.After;

/** Base of the tests: what the app's own threads still do is done before the next test starts. */
public abstract class DriverApp {
	@After
	public void settle() throws InterruptedException {
		for (int round = 0; round < 3; round++) {
			boolean waited = false;
			for (Thread thread : Thread.getAllStackTraces().keySet())
				if (thread.getName().startsWith("Thread-") && thread.isAlive()) {
					thread.join(3000);
					waited = true;
				}
			AppDriver.idle();
			if (!waited)
				return;
		}
	}
}
