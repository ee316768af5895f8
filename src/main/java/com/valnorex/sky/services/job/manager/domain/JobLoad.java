/*
 * Immutable snapshot of how many jobs are waiting and running, plus a count of increments since
 * the last sync, from which calculateLoadFactor derives a ratio.
 */
package com.valnorex.sky.services.job.manager.domain;

public class JobLoad {

	private static final double MIN_LOADFACTOR_WITH_ZERO_RUNNING = 2;

	private final int waiting;
	private final int running;
	private final int incrementationsSinceLastSync;

	public JobLoad(int waiting, int running, int incrementationsSinceLastSync) {
		this.waiting = waiting;
		this.running = running;
		this.incrementationsSinceLastSync = incrementationsSinceLastSync;
	}

	public int getWaiting() {
		return waiting;
	}

	public int getRunning() {
		return running;
	}

	public int getIncrementationsSinceLastSync() {
		return incrementationsSinceLastSync;
	}

	/**
	 * Six waiting and three running give 2.0. With none running, one waiting gives the floor of 2
	 * and five waiting gives 5. With none waiting or running the result is 0.
	 */
	public double calculateLoadFactor() {
		double loadFactor;
		if (running > 0) {
			loadFactor = (double) waiting / running;
		} else if (waiting > 0) {
			loadFactor = Math.max(MIN_LOADFACTOR_WITH_ZERO_RUNNING, waiting);
		} else {
			loadFactor = 0;
		}
		return loadFactor;
	}

}
