/*
 * When BuildInfo.enabled is set, checks once how many days remain until BuildInfo.BUILD_DATE,
 * printing and returning a notice within 15 days and throwing TrialExpiredError once none remain.
 * checked is set only after a check that does not throw, so an expired build throws on every call,
 * while calls after a passing check return null.
 */
package com.mirafen.util;

import java.util.Date;

public class TrialLicense 
{
	private static boolean checked = false;

	public static final String trialNotice() 
	{
		String message = null;

		if(BuildInfo.enabled == true)
		{
			if(checked == false)
			{
				synchronized(TrialLicense.class)
				{
					if(checked == false)
					{
						final long now = System.currentTimeMillis();
						// Milliseconds are divided by a day's length as a double, so 36 hours left
						// gives 1.5.
						double daysLeft = (BuildInfo.BUILD_DATE - now) / (1000.0 * 60 * 60 * 24);
						
						if (daysLeft > 365) 
						{
							// Handle system clock back issue.
							BuildInfo.BUILD_DATE = now;
							daysLeft = 0;
						}

						Date expDate = new Date(BuildInfo.BUILD_DATE);

						// Trial notice
						if (daysLeft <= 15) 
						{				
							message = "This is a trial version of Mirafen which will expire\non or about " + expDate.toString() + "\n\n"
								  + "To inquire about purchasing a license, please\n"
								  + "contact Example Software Corporation at:\n\n    http://www.vendor.example\n";

							System.out.println("\n\n" + message);
						}

						// Trial protection
						if (daysLeft <= 0) 
							throw new TrialExpiredError();

						checked = true;
					}
				}
			}
		}

		return message;
	}
}
