package com.mirafen;

import java.util.Locale;

/**
 * The settings of the machine the component runs on, read from its locale: whether its paper is
 * A4 rather than Letter.
 */
public class AppContext
{
	/**
	 * Read once, when the class loads. A later change of the default locale does not change it.
	 */
	public static AppContext current = new AppContext(Locale.getDefault());

	/** A4 paper is the default outside the countries that use Letter. */
	public boolean defaultA4;

	AppContext(Locale locale)
	{
		String country = locale.getCountry();
		// Only these four exact country codes select Letter. A locale with no country gets A4.
		defaultA4 = !(country.equals("US") || country.equals("CA") || country.equals("MX") || country.equals("PH"));
	}

	public final AppContext getSettings()
	{
		return this;
	}
}
