/*
 * Holds two package-visible static settings: a public mutable flag and a long constant.
 */
package com.mirafen.util;

class BuildInfo
{
	public static boolean enabled = true ;

  	static long BUILD_DATE = 1242576000000L;

}
