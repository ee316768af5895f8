/*
 * Marks whether a job has been archived, in two states.
 */
package com.valnorex.sky.services.job.manager.domain;

public enum JobArchiveStatus {
	
	NOT_ARCHIVED,
	ARCHIVED;

}
