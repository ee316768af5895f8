/*
 * Immutable value object holding failed and completed job counts and average executing and waiting
 * times, returned exactly as passed to the constructor, with no unit conversion or derivation.
 */
package com.valnorex.sky.services.job.manager.domain;

public class JobQueueStatistics {

	private final int failedCount;
	private final int completedCount;
	private final long avgTimeExecuting;
	private final long avgTimeWaiting;

	public JobQueueStatistics(final int failedCount, final int completedCount,
			final long avgTimeExecuting, final long avgTimeWaiting) {
		this.failedCount = failedCount;
		this.completedCount = completedCount;
		this.avgTimeExecuting = avgTimeExecuting;
		this.avgTimeWaiting = avgTimeWaiting;
	}

	public final int getCountFailed() {
		return failedCount;
	}

	public final int getCountCompleted() {
		return completedCount;
	}

	/**
	 * Despite its name, this returns the average time spent executing that was passed to the
	 * constructor.
	 */
	public final long getAvgTimeToComplete() {
		return avgTimeExecuting;
	}

	public final long getAvgTimeWaiting() {
		return avgTimeWaiting;
	}

	@Override
	public String toString() {
		return "JobQueueStatistics ["
				+ "failedCount=" + failedCount + ", "
				+ "completedCount=" + completedCount + ", "
				+ "avgTimeExecuting=" + avgTimeExecuting + ", "
				+ "avgTimeWaiting=" + avgTimeWaiting
				+ "]";
	}
	
}
