/*
 * Holds a type and style pair for an owning SheetModel, with scoped copying and defaults. Style is
 * reported as the minimum value and type as the maximum. The default type, and part of the isAuto
 * test, depend on whether this object is the owner's majorTick.
 */
package com.mirafen.chart;

import com.mirafen.util.BaseValue;
import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

public class PatternFormat2 extends BaseValue implements MarkerSource {

    public short type;

    public short style;

    private SheetModel owner;

    PatternFormat2(SheetModel owner) {
        this.owner = owner;
    }

    protected PatternFormat2(PatternFormat2 master, Scope scope) {
    }

    public final TransientNode copyWith(Scope scope) {
        return new PatternFormat2(this, scope);
    }

    public final void copy(Copyable master, Scope scope) {
        // Copies both shorts and the base value, then maps the owner handle through the scope.
        PatternFormat2 source = (PatternFormat2) master;
        type = source.type;
        style = source.style;
        super.copy(master, scope);
        owner = (SheetModel) CopyUtil.copyHandle(source.owner, scope);
    }

    public final short getMinValue() {
        return style;
    }

    public final short getMaxValue() {
        return type;
    }

    public final boolean isSharedDefault() {
        // Identity check against the owner's majorTick, not an equality check.
        return (this == owner.majorTick);
    }

    /**
     * Auto requires a nonzero type, plus either being the owner's shared default (the axis' major
     * tick) or the owner's chart being linked.
     */
    public final boolean isAuto() {

        return (type != 0) && (isSharedDefault() || owner.getChartCore().isLinked());

    }

    final short defaultStyle() {
        return 3;
    }

    final void resetToDefault() {
        // Needs the owner set. The type becomes 3 for the shared default and 0 otherwise, and the
        // style becomes 3.
        setTypeDefault();
        setStyleDefault();
    }

    final void assignFrom(PatternFormat2 source) {
        type = source.type;
        style = source.style;
    }

    final boolean isStyleTwo() {
        return (style == 2);
    }

    final boolean isStyleOne() {
        return (style == 1);
    }

    final boolean isAnyStyle() {
        return ((isStyleOne()) || (isStyleTwo()));
    }

    final boolean isTypeSet() {

       // True only for types 1 and 2.
       return ((type == 1) || (type == 2));

    }

    final void setStyleDefault() {
        style = (short) defaultStyle();
    }

    final void setTypeDefault() {
        type = (short) (isSharedDefault() ? 3 : 0);
    }

}
