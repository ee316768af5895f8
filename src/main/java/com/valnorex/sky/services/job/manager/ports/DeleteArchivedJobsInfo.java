/*
 * Immutable result of JobPersistencePort.deleteOldArchivedJobsFromOffset. It carries four separate
 * counts for deleted archived jobs, batches, dependencies and non-archived jobs, all set once in
 * the constructor.
 */
package com.valnorex.sky.services.job.manager.ports;

public class DeleteArchivedJobsInfo {
    /**
     * The counts are plain ints with no range check, so the constructor stores whatever values it
     * is given.
     */
    private final int deletedArchivedJobs;
    private final int deletedBatches;
    private final int deletedDependencies;
    private final int deletedNotArchivedJobs;

    public DeleteArchivedJobsInfo(int deletedArchivedJobs, int deletedBatches, int deletedDependencies, int deletedNotArchivedJobs) {
        this.deletedArchivedJobs = deletedArchivedJobs;
        this.deletedBatches = deletedBatches;
        this.deletedDependencies = deletedDependencies;
        this.deletedNotArchivedJobs = deletedNotArchivedJobs;
    }

    public int getDeletedArchivedJobs() {
        return deletedArchivedJobs;
    }

    public int getDeletedBatches() {
        return deletedBatches;
    }

    public int getDeletedDependencies() {
        return deletedDependencies;
    }

    public int getDeletedNotArchivedJobs() {
        return deletedNotArchivedJobs;
    }
}
