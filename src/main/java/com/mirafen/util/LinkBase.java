package com.mirafen.util;

/**
 * Base of a link class (chart.ChartUtilLink); no caller asks it for any member.
 */
public class LinkBase
{
}
