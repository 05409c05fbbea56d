package config;

/**
 * The calculation settings shared by every evaluator.
 */
public class Settings {
    private static final Settings instance = new Settings();

    public static Settings getInstance() {
        return instance;
    }
}
