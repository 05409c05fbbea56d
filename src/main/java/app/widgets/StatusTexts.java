package app.widgets;

/**
 * The status-bar texts, by number. Their texts are hidden in this program, so each one is blank.
 */
final class StatusTexts {

    /**
     * No instances: only the static lookup is used.
     */
    private StatusTexts() {
    }

    /**
     * Gives "" for every code, never null.
     */
    static String getText(int code) {
        return "";
    }
}
