/*
 * Shared constant tables for shape properties, plus the accessors an implementer provides for a
 * name, text, an enabled state and a FillFormat2 reference. The constants include PatternDef and
 * FillFormat2 instances built from short codes. Argument-free PatternValue, FillKind, PointList
 * and ChartObjectKind instances are also declared here. propertyOrder lists the property
 * definitions together with inherited pattern constants in one fixed sequence, which callers can
 * index.
 */
package app.render;

import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import app.format.FillKind;
import app.format.PatternValue;
import app.format.PatternDef;
import app.format.PatternProperties;
import app.format.PointList;

public interface ShapeProperties extends PatternProperties {
    /**
     * As an interface field it is implicitly public, static and final, so one instance is shared
     * by every implementer.
     */
    public static final PatternValue propertyTable = new PatternValue();
    /**
     * The 31 PatternDef constants declared here use each code from 19 to 49 exactly once, though
     * not in declaration order.
     */
    public static final PatternDef borderStyleProp = new PatternDef((short)20);
    public static final PatternDef borderWidthProp = new PatternDef((short)19);
    public static final PatternDef borderColorProp = new PatternDef((short)21);
    public static final PatternDef fontSizeProp = new PatternDef((short)22);
    public static final PatternDef fontBoldProp = new PatternDef((short)23);
    public static final PatternDef fontItalicProp = new PatternDef((short)24);
    /**
     * Fields written without public, such as this one, are still public, because interface fields
     * always are.
     */
    static final PatternDef shadowProp = new PatternDef((short)36);
    public static final PatternDef flipProp = new PatternDef((short)33);
    public static final PatternDef rotationProp = new PatternDef((short)37);
    public static final PatternDef lineWidthProp = new PatternDef((short)32);
    public static final PatternDef hiddenProp = new PatternDef((short)29);
    public static final PatternDef lockedProp = new PatternDef((short)44);
    public static final PatternDef alignProp = new PatternDef((short)40);
    public static final PatternDef anchorProp = new PatternDef((short)27);
    public static final PatternDef zOrderProp = new PatternDef((short)28);
    public static final PatternDef textProp = new PatternDef((short)25);
    public static final PatternDef linkProp = new PatternDef((short)41);
    public static final PatternDef fillProp = new PatternDef((short)26);
    public static final PatternDef visibleProp = new PatternDef((short)31);
    public static final PatternDef widthProp = new PatternDef((short)30);
    public static final PatternDef heightProp = new PatternDef((short)39);
    public static final PatternDef offsetXProp = new PatternDef((short)48);
    public static final PatternDef offsetYProp = new PatternDef((short)46);
    public static final PatternDef opacityProp = new PatternDef((short)42);
    public static final PatternDef gradientProp = new PatternDef((short)38);
    public static final PatternDef textureProp = new PatternDef((short)49);
    public static final PatternDef arrowProp = new PatternDef((short)45);
    public static final PatternDef dashProp = new PatternDef((short)47);
    public static final PatternDef leftProp = new PatternDef((short)34);
    public static final PatternDef topProp = new PatternDef((short)35);
    public static final PatternDef colorProp = new PatternDef((short)43);
    /**
     * The three FillKind tables come from identical no-argument calls, so their declarations alone
     * do not tell them apart.
     */
    public static final FillKind fontTable = new FillKind();
    public static final FillKind colorTable = new FillKind();
    public static final FillKind formatTable = new FillKind();
    /**
     * Likewise built by identical no-argument constructor calls.
     */
    public static final PointList pointListA = new PointList();
    public static final PointList pointListB = new PointList();
    /**
     * Seven ChartObjectKind constants, variantA to variantG, created with identical no-argument
     * calls; setProperty takes a value of this type as its first argument.
     */
    public static final ChartObjectKind variantA = new ChartObjectKind();
    public static final ChartObjectKind variantB = new ChartObjectKind();
    public static final ChartObjectKind variantC = new ChartObjectKind();
    static final ChartObjectKind variantD = new ChartObjectKind();
    public static final ChartObjectKind variantE = new ChartObjectKind();
    public static final ChartObjectKind variantF = new ChartObjectKind();
    public static final ChartObjectKind variantG = new ChartObjectKind();
    /**
     * The 24 FillFormat2 constants use each code from 65 to 88 exactly once; getFillRef and
     * setFillRef exchange values of this type.
     */
    static final FillFormat2 contentRef = new FillFormat2((short)76);
    static final FillFormat2 labelRef = new FillFormat2((short)78);
    static final FillFormat2 captionRef = new FillFormat2((short)79);
    static final FillFormat2 sizeRef = new FillFormat2((short)72);
    static final FillFormat2 sourceRef = new FillFormat2((short)88);
    static final FillFormat2 targetRef = new FillFormat2((short)87);
    static final FillFormat2 rangeRef = new FillFormat2((short)77);
    static final FillFormat2 valueRef = new FillFormat2((short)74);
    static final FillFormat2 dataRef = new FillFormat2((short)66);
    static final FillFormat2 formulaRef = new FillFormat2((short)68);
    static final FillFormat2 pictureRef = new FillFormat2((short)81);
    static final FillFormat2 chartRef = new FillFormat2((short)80);
    static final FillFormat2 commentRef = new FillFormat2((short)73);
    static final FillFormat2 hyperlinkRef = new FillFormat2((short)71);
    static final FillFormat2 tooltipRef = new FillFormat2((short)85);
    static final FillFormat2 macroRef = new FillFormat2((short)83);
    static final FillFormat2 scriptRef = new FillFormat2((short)69);
    static final FillFormat2 idRef = new FillFormat2((short)65);
    static final FillFormat2 indexRef = new FillFormat2((short)82);
    static final FillFormat2 styleRef = new FillFormat2((short)67);
    static final FillFormat2 groupRef = new FillFormat2((short)75);
    static final FillFormat2 panelRef = new FillFormat2((short)84);
    static final FillFormat2 frameRef = new FillFormat2((short)86);
    static final FillFormat2 ownerRef = new FillFormat2((short)70);
    /**
     * 48 entries: each of the 31 PatternDef constants declared above appears once, interleaved
     * with 17 pattern constants from PatternProperties. The sequence follows neither declaration
     * order nor code order, so inserting or moving an entry shifts the index of every entry after
     * that spot.
     */
    static final PatternDef[] propertyOrder = {
        borderWidthProp, PatternProperties.patternSolid, PatternProperties.patternCrossDiagonal,
        PatternProperties.patternGrid, shadowProp, colorProp, lockedProp, PatternProperties.patternThinHorizontal,
        PatternProperties.patternThinDiagonalUp, borderColorProp, PatternProperties.patternThickDiagonal,
        PatternProperties.patternDiagonalUp, rotationProp, arrowProp, anchorProp, fillProp,
        PatternProperties.patternThinDiagonalDown, PatternProperties.patternGray75, PatternProperties.patternGray0625,
        widthProp, flipProp, hiddenProp, alignProp, PatternProperties.patternVertical, PatternProperties.patternGray50,
        fontSizeProp, PatternProperties.patternHorizontal, visibleProp, lineWidthProp, zOrderProp, offsetYProp,
        textProp, PatternProperties.patternThinVertical, fontBoldProp, leftProp, PatternProperties.patternGray125,
        opacityProp, dashProp, PatternProperties.patternDiagonalDown, heightProp, borderStyleProp, fontItalicProp,
        topProp, PatternProperties.patternGray25, linkProp, offsetXProp, textureProp, gradientProp
    };

    String getName();
    FillFormat2 getFillRef();
    String getText();
    boolean isEnabled();
    void setFillRef(FillFormat2 p0);
    /**
     * Takes one of the ChartObjectKind constants, such as variantA, together with a short property
     * code.
     */
    void setProperty(ChartObjectKind kind, short prop);
    void setText(String text);
    void copy(Copyable p0, Scope p1);
}
