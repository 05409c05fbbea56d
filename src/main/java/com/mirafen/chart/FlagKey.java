package com.mirafen.chart;

import com.mirafen.util.FormatSetter;

/**
 * Key that marks one property of a font format as set; the font formats accept only these.
 */
public final class FlagKey extends FormatSetter
{

    /**
     * Carries no state of its own; checkSpec tests only for this type.
     */
    public FlagKey()
    {
    }
}
