package app.render;

import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import app.format.PatternProperties;

/**
 * Constants shared by every implementation. The tables and lists are single static instances, so
 * any change to them is seen everywhere.
 */
public interface ShapeProperties extends PatternProperties {
    public static final model.PropertyTable propertyTable = new model.PropertyTable();
    public static final model.PropertyKey borderStyleProp = new model.PropertyKey((short)20);
    public static final model.PropertyKey borderWidthProp = new model.PropertyKey((short)19);
    public static final model.PropertyKey borderColorProp = new model.PropertyKey((short)21);
    public static final model.PropertyKey fontSizeProp = new model.PropertyKey((short)22);
    public static final model.PropertyKey fontBoldProp = new model.PropertyKey((short)23);
    public static final model.PropertyKey fontItalicProp = new model.PropertyKey((short)24);
    /**
     * In an interface every field is public, static and final, so the fields written without
     * public are still public.
     */
    static final model.PropertyKey shadowProp = new model.PropertyKey((short)36);
    /**
     * The 31 PropertyKey ids in this interface cover 19 to 49, with each id used exactly once.
     */
    public static final model.PropertyKey flipProp = new model.PropertyKey((short)33);
    public static final model.PropertyKey rotationProp = new model.PropertyKey((short)37);
    public static final model.PropertyKey lineWidthProp = new model.PropertyKey((short)32);
    public static final model.PropertyKey hiddenProp = new model.PropertyKey((short)29);
    public static final model.PropertyKey lockedProp = new model.PropertyKey((short)44);
    public static final model.PropertyKey alignProp = new model.PropertyKey((short)40);
    public static final model.PropertyKey anchorProp = new model.PropertyKey((short)27);
    public static final model.PropertyKey zOrderProp = new model.PropertyKey((short)28);
    public static final model.PropertyKey textProp = new model.PropertyKey((short)25);
    public static final model.PropertyKey linkProp = new model.PropertyKey((short)41);
    public static final model.PropertyKey fillProp = new model.PropertyKey((short)26);
    public static final model.PropertyKey visibleProp = new model.PropertyKey((short)31);
    public static final model.PropertyKey widthProp = new model.PropertyKey((short)30);
    public static final model.PropertyKey heightProp = new model.PropertyKey((short)39);
    public static final model.PropertyKey offsetXProp = new model.PropertyKey((short)48);
    public static final model.PropertyKey offsetYProp = new model.PropertyKey((short)46);
    public static final model.PropertyKey opacityProp = new model.PropertyKey((short)42);
    public static final model.PropertyKey gradientProp = new model.PropertyKey((short)38);
    public static final model.PropertyKey textureProp = new model.PropertyKey((short)49);
    public static final model.PropertyKey arrowProp = new model.PropertyKey((short)45);
    public static final model.PropertyKey dashProp = new model.PropertyKey((short)47);
    public static final model.PropertyKey leftProp = new model.PropertyKey((short)34);
    public static final model.PropertyKey topProp = new model.PropertyKey((short)35);
    public static final model.PropertyKey colorProp = new model.PropertyKey((short)43);
    public static final model.ValueTable fontTable = new model.ValueTable();
    public static final model.ValueTable colorTable = new model.ValueTable();
    public static final model.ValueTable formatTable = new model.ValueTable();
    public static final PointList pointListA = new PointList();
    public static final PointList pointListB = new PointList();
    /**
     * Seven separate instances built without arguments. Only their identity tells them apart here.
     */
    public static final ChartObjectKind variantA = new ChartObjectKind();
    public static final ChartObjectKind variantB = new ChartObjectKind();
    public static final ChartObjectKind variantC = new ChartObjectKind();
    static final ChartObjectKind variantD = new ChartObjectKind();
    public static final ChartObjectKind variantE = new ChartObjectKind();
    public static final ChartObjectKind variantF = new ChartObjectKind();
    public static final ChartObjectKind variantG = new ChartObjectKind();
    /**
     * The FillFormat2 ids cover 65 to 88, with each id used exactly once.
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
     * Holds all 31 keys above plus 17 pattern keys, 48 entries in all. The order follows neither
     * id nor declaration order, so positions must be kept as they are.
     */
    static final model.PropertyKey[] propertyOrder = {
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
    void setProperty(ChartObjectKind kind, short prop);
    void setText(String text);
    void copyFrom(Copyable p0, Scope p1);
}
