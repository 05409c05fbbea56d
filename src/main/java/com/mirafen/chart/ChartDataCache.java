/*
 * Caches each point's computed x, y, z values for one series, together with extremes and totals,
 * and recomputes them lazily behind two dirty flags. refreshValues rebuilds x, y and the bounds
 * when the structure is dirty. refreshPercent then fills z and rebuilds the FitResult caches when
 * values are dirty. getCache runs both refreshes in that order, while the extreme getters run only
 * refreshValues.
 */
package com.mirafen.chart;

import com.mirafen.util.CellContext;
import com.mirafen.util.ObjectList;

public class ChartDataCache
{
	/**
	 * Dirtying values alone redoes z and the caches but leaves x, y and the bounds untouched.
	 */
	final void markValuesDirty()
	{
		valuesDirty = true;
	}
	
	private final void markStructureDirty()
	{
		structureDirty = true;
	}

	/**
	 * The positive bounds take only values above zero; with none, they keep the initial extremes
	 * set at the start of the scan.
	 */
	private double minX, maxX, minY, maxY, minPositiveX, maxPositiveX, minPositiveY, maxPositiveY;

	private Series chart;

	/**
	 * The secondary cache exists only while the line set is stacked; otherwise refreshCaches sets
	 * it to null.
	 */
	private FitResult primaryCache;
	private FitResult secondaryCache;
	
	private boolean structureDirty;
	
	private boolean valuesDirty;

	final void invalidate()
	{
		markStructureDirty();
		markValuesDirty();
	}

	final FitResult getCache(boolean primary)
	{
		ensureUpdated();
		return primary ? primaryCache : secondaryCache;
	}

	ChartDataCache(Series chart)
	{
		this.chart = chart;
	}
	
	/**
	 * Values go first because refreshPercent reads totalValue and the y values written there.
	 */
	final void ensureUpdated(){
		refreshValues();
		refreshPercent();
	}

	private void refreshValues()
	{
		if (structureDirty)
		{

			ChartElement5 format = chart.getLineSet();
			// Each of the eight bounds is reset with CopyUtil.initialExtreme, passing true for
			// minima and false for maxima, before the points are scanned.
			if (chart.getChartModel().isDefaultType())
			{
				minX = CopyUtil.initialExtreme(true);
				maxX = CopyUtil.initialExtreme(false);
				minY = CopyUtil.initialExtreme(true);
				maxY = CopyUtil.initialExtreme(false);
				minPositiveX = CopyUtil.initialExtreme(true);
				maxPositiveX = CopyUtil.initialExtreme(false);
				minPositiveY = CopyUtil.initialExtreme(true);
				maxPositiveY = CopyUtil.initialExtreme(false);

				boolean stacked = format.isEmphasized();
				boolean percent = format.canDisplay();
				boolean showZeroes = format.isLinked();
				boolean excludeHidden = format.isHighlighted();
				boolean manualPercent = format.isFree();
				boolean useTrendFit = format.isPositioned();
				boolean percentageSource = format.isHidden();

				ObjectList previousPoints = stacked ? chart.getLineValues() : null;

				ChartSeries nextKnown = null, previousKnown = null, p;
				double trendFit, value, base;
				int count = chart.getPointCount();

				// nextKnown and previousKnown persist across iterations, so a run of empty points
				// reuses the same neighbour pair.
				for (int i = 0; i < count; i++)
				{

					p = chart.getPointAt(i);
					ValueTriple payload = p.getOrCreateValues();
					value = p.getMinValue();
					payload.setX(value);

					if (showZeroes)
					{
						if (p.isEmpty())
						{
							if (nextKnown == null || previousKnown == null)
							{

								// Scans forward for up to two non-empty points, the first landing
								// in nextKnown and the second in previousKnown.
								for (int j = i + 1; j < count; j++)
								{

									ChartSeries np = chart.getPointAt(j);
									if (np.isEmpty())
									{
										continue;
									}
									if (nextKnown == null)
									{
										nextKnown = np;
									}
									else
									{
										previousKnown = np;
										break;
									}

								}
								if (nextKnown == null && previousKnown == null)
								{
									nextKnown = previousKnown = p;
									//no known neighbours - use this point itself
								}
								// With only one point found ahead, searches backward from that
								// point's axis id for an earlier non-empty point; if none is
								// found, both names refer to the same point.
								if (previousKnown == null)
								{
									int cellIndex = nextKnown.getAxisId();

									for (int j = cellIndex; j > 0; j--)
									{

										ChartSeries np = chart.getPointAt(j - 1);
										if (np.isEmpty())
										{
											continue;
										}
										previousKnown = nextKnown;
										nextKnown = np;
										break;
									}
									if (previousKnown == null)
										previousKnown = nextKnown;
								}

							}
							// With a single known neighbour, its value is copied rather than
							// interpolated.
							if (nextKnown == previousKnown)
							{
								trendFit = nextKnown.getValueOrAbs(excludeHidden);
							}
							else
							{
								// linear interpolation between the two known neighbours
								double y1 = nextKnown.getValueOrAbs(excludeHidden);
								// Positions are the min value plus one. Example: neighbours at 1
								// (y 10) and 3 (y 30) give x1 = 2 and slope = 20 / 2 = 10, so
								// value 2 yields 10 * 3 + (10 - 20) = 20.
								double x1 = nextKnown.getMinValue() + 1.0;
								double slope = (previousKnown.getValueOrAbs(excludeHidden) - y1)
										/ (previousKnown.getMinValue() + 1.0 - x1);
								trendFit = slope * (value + 1.0) + (y1 - slope * x1);
								if (excludeHidden && trendFit < 0)
									trendFit = 0.0;
							}
						}
						else
						{
							// A non-empty point updates the pair, so the next empty run searches
							// again from here.
							trendFit = p.getValueOrAbs(excludeHidden);
							if (nextKnown == null)
							{
								nextKnown = p;
							}
							else
							{
								if (nextKnown != previousKnown)
								{
									nextKnown = p;
									if (previousKnown != null)
									{
										if (previousKnown.getAxisId() <= nextKnown.getAxisId())
										{
											//this is no longer the next trend point - drop it.
											previousKnown = null;
										}
									}
								}

							}

						}
					}
					else
					{
						trendFit = p.getValueOrAbs(excludeHidden);
					}

					if (stacked)
					{
						base = 0.0;
						int size = previousPoints.getSize();
						// Walks the earlier series from last to first and bases on the first one
						// that holds index i.
						for (int j = size; j-- > 0;)
						{
							Series sublist = (Series)previousPoints.get2(j);
							if (sublist.isValidIndex(i))
							{
								double below = sublist.getPointAt(i).getOrCreateValues().getY();
								// when splitting by sign, only stack on a value of the same sign
								if (manualPercent && (trendFit < 0.0 || below < 0.0)
										&& (trendFit >= 0.0 || below >= 0.0))
								{
									continue;
								}

								base = below;
								break;

							}
						}

						// Converts to a share of the category total; 25 out of 200 becomes 12.5,
						// and a zero total gives 0.
						if (percent)
						{
							double total = format.sumValues(i);
							if (total == 0.0)
								trendFit = 0.0;
							else
								trendFit = trendFit * 100.0 / total;

						}

						payload.setY(base + trendFit);

						if (useTrendFit)
						{
							payload.setZ(base);
						}

					}
					else
					{
						payload.setY(trendFit);
						if (percentageSource)
						{
							payload.setZ(p.getAbsTertiaryValue());
						}
					}

					double z = payload.getX();
					double v = payload.getY();

					// Bounds use the final x and y, so stacked values count including their base.
					if (z > 0)
					{
						minPositiveX = Math.min(minPositiveX, z);
						maxPositiveX = Math.max(maxPositiveX, z);
					}
					minX = Math.min(minX, z);
					maxX = Math.max(maxX, z);

					if (v > 0)
					{
						minPositiveY = Math.min(minPositiveY, v);
						maxPositiveY = Math.max(maxPositiveY, v);
					}
					minY = Math.min(minY, v);
					maxY = Math.max(maxY, v);
				}
			}
			else
			{

				// Outside the default type, y is the raw value; totalValue sums all points, and
				// positiveTotal sums forced points only when stacked.
				boolean stackedLine = format.isStacked();
				totalValue = 0;
				positiveTotal = 0;
				int length = chart.getDataCount();
				for (int i = 0; i < length; i++)
				{
					ChartSeries element = chart.getPointAt(i);

					ValueTriple payload = element.getOrCreateValues();

					double val = element.getRawValue();
					payload.setY(val);
					totalValue += val;
					if (stackedLine && element.isForced())
						positiveTotal += val;
				}
				// The last point then gets positiveTotal as y, and its first stage reads from a
				// CellContext that is reused across refreshes.
				if (stackedLine)
				{
					if (cellContext == null)
						cellContext = new CellContext();
					cellContext.setValue(positiveTotal);
					ChartSeries element = chart.getLastPoint();
					ChartValueHolder value = element.getStage(0);
					value.setSource(cellContext);
					ValueTriple payload = element.getOrCreateValues();
					payload.setY(positiveTotal);

				}
				else
				{
					cellContext = null;
				}
			}
			// The flag is cleared only after the whole pass has completed.
			structureDirty = false;
		}
	}

	/**
	 * Returns the x minimum, or the positive-only x minimum when the flag is set; the next three
	 * getters pair x max, y max and y min the same way.
	 */
	final double getMinValue(boolean isStacked)
	{
		refreshValues();
		return isStacked ? minPositiveX : minX;

	}

	final double getMaxPercent(boolean isStacked)
	{
		refreshValues();
		return isStacked ? maxPositiveY : maxY;

	}

	final double getMaxValue(boolean isStacked)
	{
		refreshValues();
		return isStacked ? maxPositiveX : maxX;

	}

	final double getMinPositiveShare(boolean isStacked)
	{
		refreshValues();
		return isStacked ? minPositiveY : minY;

	}

	/**
	 * Returns totalValue when the flag is set, else positiveTotal; only the non-default branch
	 * assigns either.
	 */
	final double getMaxPositiveShare(boolean isStacked)
	{
		refreshValues();
		return isStacked ? totalValue : positiveTotal;

	}

	private void refreshPercent()
	{

		if (valuesDirty)
		{
			ChartCore model = chart.getChartModel();
			ChartElement5 format = chart.getLineSet();
			// For the default type, z becomes the axis scale width when positioned, or each
			// point's absolute tertiary value divided by the line styles' computed size when
			// hidden.
			if (model.isDefaultType())
			{
				if (format.isPositioned())
				{
					if (!format.isEmphasized()
							|| format.isFree()
							&& chart.getVisibleCount() == 0)
					{
						double zero = chart.axisLayout().getScale().getWidth();
						int count = chart.getPointCount();
						for (int i = 0; i < count; i++)
						{
							ChartSeries p = chart.getPointAt(i);
							p.getOrCreateValues().setZ(zero);
						}
					}
				}
				else if (format.isHidden())
				{
					//normalize to requested value
					double partSize = chart.getLineStyles()
							.computeMinMax(false);
					int count = chart.getPointCount();
					for (int i = 0; i < count; i++)
					{
						ChartSeries p = chart.getPointAt(i);

						ValueTriple payload = p.getOrCreateValues();
						payload.setZ(p.getAbsTertiaryValue() / partSize);
					}

				}
			}
			else
			{

				boolean stackedLine = format.isStacked();
				int totalRun = 0;
				int secondaryRun = 0;
				int num = chart.getDataCount();
				ObjectList visibleList = model.getBackgroundColors();

				visibleList.resize(num, false);
				for (int i = 0; i < num; i++)
				{
					ChartSeries p = chart.getPointAt(i);
					ValueTriple payload = p.getOrCreateValues();
					double val = p.getRawValue();
					// A rounded percentage share; a value of 1 out of a total of 3 gives 33.33 +
					// 0.5, which truncates to 33.
					int intVal = (int)((val / totalValue * 100) + 0.5);
					payload.setZ(intVal);
					if (stackedLine && p.isForced())
						secondaryRun += intVal;
					visibleList.set(i, p);
					totalRun += intVal;
				}
				// rounded percentages must add up to 100
				if (totalRun != 0 && totalRun != 100)
				{

					ChartOptions options = model.getOptions();
					options.refresh();
					boolean increase = (totalRun < 100);
					int diff = Math.abs(totalRun - 100);
					for (int i = 0; i < diff; i++)
					{
						ChartSeries p = (ChartSeries)visibleList.get2(i);
						ValueTriple payload = p.getOrCreateValues();
						int value = (increase ? 1 : -1);
						payload.setZ(payload.getZ() + value);
						if (stackedLine && p.isForced())
							secondaryRun += value;
					}
				}
				if (stackedLine)
				{
					ChartSeries last = chart.getLastPoint();
					ValueTriple payload = last.getOrCreateValues();
					payload.setZ(secondaryRun);
				}
			}
			// The caches are rebuilt only after z is final, because they hold the points' value
			// triples.
			refreshCaches();
			valuesDirty = false;
		}
	}

	private void refreshCaches()
	{

		primaryCache = buildCache(primaryCache, true);

		if (chart.getLineSet().isStacked())
		{
			secondaryCache = buildCache(secondaryCache, false);
		}
		else
		{
			secondaryCache = null;
		}

	}

	private CellContext cellContext;
	private double totalValue;
	private double positiveTotal;

	/**
	 * Reuses the previous FitResult, resized to the filtered point count, with each slot set to
	 * the triple returned by the point.
	 */
	private FitResult buildCache(FitResult previous, boolean isPrimary)
	{
		if (previous == null)
		{
			previous = new FitResult(3);
		}
		ObjectList points = chart.getFilteredItems(isPrimary);
		int visibleLength = points.getSize();
		previous.resize(visibleLength, false, true);
		for (int i = 0; i < visibleLength; i++)
		{
			ChartSeries p = (ChartSeries)points.get2(i);
			previous.getPoints().set(i, p.getOrCreateValues());

		}
		return previous;
	}

}
