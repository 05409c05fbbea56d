package app.sheet;

/**
 * Data series that answers its index queries through a SharedValue
 * engine and keeps precision, iteration, mode and enabled settings.
 */
public class SharedData extends DataSeries {

	/**
	 * The host container for this item.
	 */
	private final ChartDrawing host;

	/**
	 * The precision setting (8 by default).
	 */
	int precision;

	/**
	 * The iteration count.
	 */
	int iterations;

	/**
	 * The processing mode (0 to 3).
	 */
	int mode;

	/**
	 * Flag to indicate of engine is activated.
	 */
	boolean enabled;

	/**
	 * The engine that answers the index queries.
	 */
	SharedValue engine;

	// ============================================================= //
	//                       Member Functions                        //
	// ============================================================= //

	/**
	 * Returns the engine.
	 */
	public final SharedValue getEngine() {
		return engine;
	}

	/**
	 * Returns the engine's first index.
	 */
	public final int getEngineLimit() {
		// These accessors need a non-null engine; the constructor installs one.
		return getEngine().getFirstIndex();
	}

	/**
	 * Returns the engine's last index.
	 */
	public final int getEngineMode() {
		return getEngine().getLastIndex();
	}

	/**
	 * Returns the engine's start.
	 */
	public final int getCount() {
		// This overrides the DataSeries count with the engine start; getBaseCount() still returns
		// the base value.
		return getEngine().getStart();
	}

	/**
	 * Returns the engine's end.
	 */
	public final int getClampedValue() {
		// This overrides the DataSeries clamped value with the engine end; getBaseClampedValue()
		// returns the base value.
		return getEngine().getEnd();
	}

	/**
	 * Get the mode.
	 */
	public final int getMode() {
		return mode;
	}

	/**
	 * Get boolean enabled
	 */
	public final boolean isEnabled() {
		return enabled;
	}

	// ============================================================= //
	//                        AbstractData API                       //
	// ============================================================= //

	/**
	 * Recalculate this engine.
	 */
	public final void recalc() {

		// Call the recalc method for the engine.
		getEngine().recalc();
	}

	// ============================================================= //
	//                         Helper Methods                        //
	// ============================================================= //

	// -------------------------------------- //
	//                Engine Type             //
	// -------------------------------------- //

	/**
	 * Sets the engine for this DataSeries.
	 *
	 * @param value the engine object.
	 */
	public final void setEngine(SharedValue value) {
		// The new engine replaces the old one without any check, and every accessor uses it from
		// the next call on.
		this.engine = value;
	}

	// -------------------------------------- //
	//                  Format                //
	// -------------------------------------- //

	/**
	 * Sets the precision.
	 *
	 * @param precision the precision value to use.
	 */
	public final void setPrecision(int precision) {
		// The precision is stored without a range check.
		this.precision = precision;
	}

	/**
	 * Sets the number of iterations to use.
	 * @param iterations the number of iterations to use.
	 */
	public final void setIterations(int iterations) {
		this.iterations = iterations;
	}

	// -------------------------------------- //
	//                  Value                 //
	// -------------------------------------- //

	/**
	 * Passes the value on to the engine.
	 *
	 * @param raw the raw value.
	 */
	public final void setRawValue(int raw, boolean isMirror) {
		// The value goes to the engine only; applyOffset() passes it to the base DataSeries
		// instead.
		getEngine().setRawValue(raw, isMirror);
	}

	/**
	 * Sets the mode.
	 *
	 * @param mode the mode value to use.
	 */
	public final void setMode(int mode) {

		// Values outside 0..3 fall back to 0.
		if (mode < 0 || mode > 3)
			mode = 0;

		// Save the mode in this object.
		this.mode = mode;
	}

	/**
	 * Sets the boolean enabled
	 *
	 * @param enabled the boolean enabled value to use.
	 */
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	// ============================================================= //
	//                  Access to base data                          //
	// ============================================================= //

	/**
	 * Gets the precision.
	 */
	public final int getPrecision() {
		return precision;
	}

	/**
	 * Gets the number of iterations.
	 */
	public final int getIterations() {
		return iterations;
	}

	/**
	 * Returns the count of the base DataSeries.
	 */
	public final int getBaseCount() {
		return super.getCount();
	}

	/**
	 * Returns the clamped value of the base DataSeries.
	 */
	public final int getBaseClampedValue() {
		return super.getClampedValue();
	}

	/**
	 * Recalculates the base DataSeries.
	 */
	public final void recalcBase() {
		// This reaches the base recalc(), which the engine-based recalc() above replaces.
		super.recalc();
	}

	/**
	 * Calls the base DataSeries' setRawValue().
	 */
	public final void applyOffset(int offset, boolean deep) {
		super.setRawValue(offset, deep);
	}

	/**
	 * Constructor
	 */
	public SharedData(ChartDrawing h, ChartBase model) {

		// Call the super class.
		super (model);

		// Save the reference to the parent object.
		this.host = h;

		// Initialize fields to the defaults.
		precision = 8;
		iterations = 0;
		mode = 0;
		enabled = false;
		// The engine is created last, once the defaults are in place, and it receives this series.
		setEngine(new SharedValue(this));
	}
}
