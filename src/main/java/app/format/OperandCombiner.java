package app.format;

import com.mirafen.util.FormatSetter;

/**
 * Key of a fill property (PatternProperties): the part of the fill that changed.
 */
public final class OperandCombiner extends FormatSetter {
}
