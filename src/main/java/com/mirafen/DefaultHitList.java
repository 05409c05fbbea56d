package com.mirafen;

/**
 * The hit list that RangeShifter collects a sheet's split ranges in. The ranges it holds know
 * their sheet, so the list keeps neither the sheet nor the second argument (null from every
 * caller).
 */
final class DefaultHitList extends HitList
{
	/**
	 * The implicit super() call leaves all set-up to HitList's no-argument constructor.
	 */
	DefaultHitList(AxisMetrics metrics, Object owner)
	{
	}
}
