package com.mirafen.util;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * The trial check as shipped: its date has passed, so it ends in TrialExpiredError.
 */
public class TrialLicenseTest
{
	@Test
	public void expiredTrialThrows()
	{
		// No switch is turned off here, so the shipped date decides the outcome.
		assertThrows(TrialExpiredError.class, TrialLicense::trialNotice);
	}
}
