package com.mirafen.util;

/**
 * Thrown when the trial period has ended.
 */
public class TrialExpiredError extends Error {
	/**
	 * Construct error.
	 */
	public TrialExpiredError() {
		// As an Error it passes through catch blocks for Exception.
		super("This trial version of Gridcalc has timed out.\n\n"
			+ "To inquire about purchasing a license, please\n"
			+ "contact Gridcalc Software at:\n\n"
			+ "    http://www.gridcalc.example\n"
			);
	}
}
