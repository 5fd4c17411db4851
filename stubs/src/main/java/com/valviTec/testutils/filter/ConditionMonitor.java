/*
 * Stand-in for the maker's own test-utility library, which no registry serves: only the members
 * filterbuilder calls, written from their callers.
 */
package com.valviTec.testutils.filter;

/**
 * Waits for a condition that another thread makes true.
 */
public abstract class ConditionMonitor {
	private static final long POLL_INTERVAL_MILLIS = 10;

	public abstract boolean testCondition();

	/**
	 * Polls testCondition until it holds, then returns true; returns false once timeoutMillis
	 * have passed without it.
	 */
	public boolean monitor(long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!testCondition()) {
			if (System.currentTimeMillis() >= end) {
				return false;
			}
			try {
				Thread.sleep(POLL_INTERVAL_MILLIS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return testCondition();
			}
		}
		return true;
	}
}
