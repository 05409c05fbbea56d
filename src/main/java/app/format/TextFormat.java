package app.format;

import com.mirafen.chart.FlagKey;
import com.mirafen.util.Matcher2;

/**
 * Font format: shared keys of its properties, numbered as the attribute identifiers (0 name,
 * 1 size, 2 bold, 3 italic, 4 underline, 5 strikeout, 6 color, 7 outline, 8 shadow, 19 character
 * set), and the underline kinds.
 */
public interface TextFormat extends Matcher2
{
   /**
    * Each key is its own object; the number in the name is the attribute identifier.
    */
   FlagKey PROPERTY_0 = new FlagKey();
   FlagKey PROPERTY_1 = new FlagKey();
   FlagKey PROPERTY_2 = new FlagKey();
   FlagKey PROPERTY_3 = new FlagKey();
   FlagKey PROPERTY_4 = new FlagKey();
   FlagKey PROPERTY_5 = new FlagKey();
   FlagKey PROPERTY_6 = new FlagKey();
   FlagKey PROPERTY_7 = new FlagKey();
   FlagKey PROPERTY_8 = new FlagKey();
   FlagKey PROPERTY_19 = new FlagKey();
   /**
    * Set when a style that holds a font handle is to refresh it after the values are applied.
    */
   FlagKey REFRESH_FLAG = new FlagKey();
   /**
    * Underline kinds as values: 0 none, 1 single.
    */
   byte NO_UNDERLINE = 0;
   byte SINGLE_UNDERLINE = 1;
}
