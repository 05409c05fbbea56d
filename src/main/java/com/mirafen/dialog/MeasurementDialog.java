/*
 * Stores one length value with its unit code and converts it between character-width units,
 * centimeters and inches for subclasses to show and apply. setValue or parseValue record a value
 * and its unit. convertTo converts between them through twips, at 1440 per inch and 2.54 cm per
 * inch, and through the sheet's twips and character-width methods, whose results are scaled by
 * 256. The formatting and fixed-point methods all start from convertTo.
 */
package com.mirafen.dialog;

import com.mirafen.View;

import java.text.NumberFormat;

abstract class MeasurementDialog
    extends com.mirafen.ComponentOwner {

   
    private double doubleValue;

    // 0 = character width units, 1 = centimeters, 2 = inches
    private int format;

    /**
     * Static and shared by every instance; it starts from the settings and getTwipValue overwrites
     * it.
     */
    static boolean metric = config.Settings.getInstance().metricUnits;

    MeasurementDialog(View sheet, String title, boolean modal) {
        super(sheet, title, modal);
    }

    final String formatValue() {
        double convertedValue = convertTo(format);

        return NumberFormat.getInstance().format(convertedValue);
    }

    final int getFormat() {
        return format;
    }

    private double convertTo(int units) {

        acquireLock();
        try {

            // Same units return the stored value without touching the sheet.
            if (units == format) {
                return doubleValue;
            }

            if ((units == 0) &&
                (format == 1)) {

                // Centimeters to twips, with the +.5 rounding to the nearest whole twip before
                // truncation: 2.54 cm gives 1440.5, which truncates to 1440.
                int convertedTwips = (int) ((doubleValue / 2.54 * 1440) + .5);

                return ((double) getSheetView().getSheet().twipsToCharWidth(convertedTwips)) / 256;
            }

            if ((units == 0) &&
                (format == 2)) {

                int convertedTwips = (int) ((doubleValue * 1440) + .5);

                return ((double) getSheetView().getSheet().twipsToCharWidth(convertedTwips)) / 256;
            }

            if ((units == 1) &&
                (format == 0)) {

                // Scales character units by 256 and rounds before asking the sheet for twips; 2.0
                // gives 512.
                int convertedTwips = getSheetView().getSheet().charWidthToTwips((int) ((doubleValue * 256) +.5));

                return (double) convertedTwips / 1440 * 2.54;
            }

            if ((units == 2) &&
                (format == 0)) {
                int convertedTwips = getSheetView().getSheet().charWidthToTwips((int) ((doubleValue * 256) +.5));

                return (double) convertedTwips / 1440;
            }

            if ((units == 1) &&
                (format == 2)) {
                return ((double) doubleValue) * 2.54;
            }

            if ((units == 2) &&
                (format == 1)) {
                return doubleValue / 2.54;
            }

            // Any pair of codes not handled above returns the value unchanged.
            return doubleValue;

        } finally {
            releaseLock();
        }
    }

    final void setValue(double value, int cached) {
        this.doubleValue = value;
        this.format = cached;
    }

    final void parseValue(String stringValue, int cached) {

        try {
            // Any parse failure, null input included, is caught below.
            double doubleValue = new Double(stringValue).doubleValue();

            setValue(doubleValue, cached);

        } catch (Throwable e) {
            // A CellException, which ComponentOwner.applyAndClose shows and keeps the dialog open on.
            throw sneakyThrow(new com.mirafen.CellException((short) 2, "You have entered an invalid value."));
        }
    }

    final double getFixedPointValue(int units) {
        double convertedValue = convertTo(units);

        if (units == 0) {
            // The +.5 is left for the caller to truncate: 2.0 character units give 512.5.
            return (convertedValue * 256) + .5;
        } else {
            return getTwipValue(units);
        }
    }

    final double getTwipValue(int units) {

        double convertedValue = convertTo(units);

        // Each unit branch records its choice in the shared metric flag; code 0 returns 0 and
        // leaves the flag alone.
        if (units == 1) {
            metric = true;

            return (convertedValue / 2.54 * 1440) + .5;
        } else if (units == 2) {
            metric = false;

            return (convertedValue * 1440) + .5;
        } else {
            return 0;
        }
    }

    /**
     * Format the stored value       
     *
     * @param units       0 (character width units), 1 (centimeters) or 2 (inches)
     * @return the formated value
     */
    final String formatConverted(int units) {

        double convertedValue = convertTo(units);

        return NumberFormat.getInstance().format(convertedValue);
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure lets the checked exception pass unchecked, and the RuntimeException
        // return type lets callers write throw so the compiler sees a terminating statement.
        throw (T) thrown;
    }
  
}
