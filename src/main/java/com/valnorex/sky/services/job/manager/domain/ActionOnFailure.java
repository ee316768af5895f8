/*
 * Lists the two actions, CONTINUE and CANCEL, that can follow a failure.
 */
package com.valnorex.sky.services.job.manager.domain;

public enum ActionOnFailure {

	CONTINUE,

	CANCEL;
	
}
