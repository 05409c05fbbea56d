/*
 * An ObjectKind whose constructor passes null to its superclass constructor.
 */
package com.mirafen;

class NullPolicy extends ObjectKind {
    NullPolicy() {
        super(null);
    }
}
