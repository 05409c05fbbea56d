package app.format;

import com.mirafen.util.FormatSetter;
import com.mirafen.util.Matcher2;

/**
 * Alignment format: shared keys of its properties, numbered as the attribute identifiers (9
 * horizontal alignment, 10 vertical alignment, 11 word wrap, 12 orientation, 39 reading order),
 * and the orientation values; CUSTOM_ORIENTATION stands for a rotation angle.
 */
public interface ChartAxis extends Matcher2
{
   /**
    * Each key is its own anonymous object, so keys match only by identity.
    */
   FormatSetter PROPERTY_9 = new FormatSetter() {};
   FormatSetter PROPERTY_10 = new FormatSetter() {};
   FormatSetter PROPERTY_11 = new FormatSetter() {};
   FormatSetter PROPERTY_12 = new FormatSetter() {};
   FormatSetter PROPERTY_39 = new FormatSetter() {};
   BaseSlider NO_ORIENTATION = new BaseSlider((short)0);
   BaseSlider COUNTER_CLOCKWISE = new BaseSlider((short)90);
   BaseSlider CLOCKWISE = new BaseSlider((short)-90);
   BaseSlider TOP_TO_BOTTOM = new BaseSlider((short)91);
   /**
    * Code 93 marks a custom rotation angle rather than a fixed orientation.
    */
   BaseSlider CUSTOM_ORIENTATION = new BaseSlider((short)93);
}
