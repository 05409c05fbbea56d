/*
 * Wraps a short type code as a ShortKey, adding no behaviour.
 */
package com.mirafen.chart;

import com.mirafen.util.ShortKey;

public final class TypedKey extends ShortKey {
    public TypedKey(short type) {
        super(type);
    }
}
