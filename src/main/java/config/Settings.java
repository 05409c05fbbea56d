package config;

/**
 * The calculation settings shared by every evaluator.
 */
public class Settings {
    /**
     * One instance for the whole program, so a change to its fields reaches every evaluator.
     */
    private static final Settings instance = new Settings();

    /**
     * Compatible mode: MOD keeps the dividend's sign, VALUE takes text only when all of it is a number,
     * DATEVALUE and TIMEVALUE pass numbers through.
     */
    public boolean compatible;

    public static Settings getInstance() {
        return instance;
    }

    /**
     * The units the measurement dialogs start in: centimetres when set, else inches.
     */
    public boolean metricUnits;
}
