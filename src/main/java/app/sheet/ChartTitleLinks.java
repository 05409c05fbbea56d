package app.sheet;

/**
 * The cell links of a chart's titles: each title's text may come from a formula.
 */
public class ChartTitleLinks {

	public SeriesSlot chartTitle;
	public SeriesSlot categoryAxisTitle;
	public SeriesSlot seriesAxisTitle;
	public SeriesSlot defaultTitle;
	/**
	 * Starts true for every chart.
	 */
	public boolean defaultTitleAuto = true;
	private SeriesSlot[] valueAxisTitles;

	ChartTitleLinks(ArrayFormula data) {
		chartTitle = new SeriesSlot(data);
		categoryAxisTitle = new SeriesSlot(data);
		seriesAxisTitle = new SeriesSlot(data);
		defaultTitle = new SeriesSlot(data);
		// One value axis title for the primary and one for the secondary axis group.
		valueAxisTitles = new SeriesSlot[] { new SeriesSlot(data), new SeriesSlot(data) };
	}

	public final SeriesSlot valueAxisTitle(int group) {
		// group 0 is the primary axis group and 1 the secondary; any other value throws
		// ArrayIndexOutOfBoundsException.
		return valueAxisTitles[group];
	}
}
