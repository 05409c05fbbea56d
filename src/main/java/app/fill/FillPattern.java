/*
 * Supplies a per-locale message bundle whose resource keys name fill patterns, shape kinds and
 * textures, and caches one instance per locale. obtain first checks the caller's thread context,
 * then the shared pool under its lock, and only then creates an instance. resolve wraps obtain in
 * the context's lock, using the context's code page. lookup turns an id into a label through the
 * inherited findIndex.
 */
package app.fill;

public class FillPattern extends com.mirafen.util.MessageBundle implements com.mirafen.util.MessageSource {
    /**
     * Grouped as 48 pattern keys, 7 shape-name keys and 24 texture keys, 79 in all; empty strings
     * fill slots that have no key.
     */
    protected static final String[] resourceKeys = {
            "rsc5Percent",
            "rsc10Percent",
            "rsc20Percent",
            "rsc25Percent",
            "rsc30Percent",
            "rsc40Percent",
            "rsc50Percent",
            "rsc60Percent",
            "rsc70Percent",
            "rsc75Percent",
            "rsc80Percent",
            "rsc90Percent",
            "rscLightDownwardDiagonal",
            "rscLightUpwardDiagonal",
            "rscDarkDownwardDiagonal",
            "rscDarkUpwardDiagonal",
            "rscWideDownwardDiagonal",
            "rscWideUpwardDiagonal",
            "rscLightVertical",
            "rscLightHorizontal",
            "rscNarrowVertical",
            "rscNarrowHorizontal",
            "rscDarkVertical",
            "rscDarkHorizontal",
            "rscDashedDownwardDiagonal",
            "rscDashedUpwardDiagonal",
            "rscDashedHorizontal",
            "rscDashedVertical",
            "rscSmallConfetti",
            "rscLargeConfetti",
            "",
            "",
            "rscDiagonalBrick",
            "rscHorizontalBrick",
            "rscWeave",
            "rscPlaid",
            "rscDivot",
            "rscDottedGrid",
            "rscDottedDiamond",
            "rscShingle",
            "rscTrellis",
            "rscSphere",
            "rscSmallGrid",
            "rscLargeGrid",
            "rscSmallCheckerBoard",
            "rscLargeCheckerBoard",
            "rscOutlinedDiamond",
            "rscSolidDiamond",

            "rscAutoShapeName",
            "rscRectangleName",
            "rscOvalName",
            "rscLineName",
            "rscTextBoxName",
            "rscGroupName",
            "rscPictureName",

            "rscNewsprint",
            "rscRecycledPaper",
            "rscParchment",
            "rscStationery",
            "rscGreenMarble",
            "rscWhiteMarble",
            "rscBrownMarble",
            "rscGranite",
            "rscBlueTissuePaper",
            "rscPinkTissuePaper",
            "rscPurpleMesh",
            "rscBouquet",
            "rscPapyrus",
            "rscCanvas",
            "rscDenim",
            "",
            "rscWaterDroplets",
            "",
            "rscFishFossil",
            "",
            "",
            "rscWalnut",
            "",
            "rscMediumWood"};
    protected static final String[] emptyNames = new String[0];
    /**
     * Has the same 79-slot grouping as resourceKeys; lookup reads it at whatever index findIndex
     * returns.
     */
    private static final String[] labels = {
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",

            "",
            "",
            "",
            "",
            "",
            "",
            "",

            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
    };

    /**
     * Allocated once when the class loads, then passed to the superclass constructor and used as
     * the type key for findExact, so every instance shares it.
     */
    private static int typeIndex = com.mirafen.util.MessageBundle.allocateId();
    /**
     * Shared by all threads and touched in obtain only inside synchronized (pool); it ends up
     * holding one instance per locale.
     */
    private static com.mirafen.util.KeyedEntryList pool = new com.mirafen.util.KeyedEntryList(4);
    static Class selfClass;

    /**
     * Returns the label mapped to the given resource id, or null if there is none.
     */
    public final String lookup(int i) {
        // findIndex gets the id plus a fixed constant; a negative result means no mapping, so
        // lookup yields null instead of indexing the array.
        int idx = findIndex(i, 1073741824);
        return (idx >= 0) ? labels[idx] : null;
    }


    public FillPattern() {
        // Registers the class-wide typeIndex; obtain also calls this constructor directly as a
        // fallback.
        super(typeIndex);
    }


    /**
     * Returns the shared instance for the given code, creating and caching it when absent.
     */
    public final static FillPattern obtain(com.mirafen.util.ThreadContext bu, int locale) {
        // A zero locale becomes the default code page, so obtain(ctx, 0) and obtain(ctx, default
        // code) return the same cached instance.
        if (locale == 0) {
            locale = com.mirafen.util.CodePageUtil.getDefaultCode();
        }
        FillPattern instance = null;
        if (bu != null) {
            // Checking the context first skips the pool lock entirely on a hit.
            instance = (FillPattern) bu.findExact(typeIndex, 0, locale);
        }
        if (instance == null) {
            // The lookup, creation and add happen under one lock, so two threads asking for the
            // same new locale cannot both create and pool an instance.
            synchronized (pool) {
                instance = (FillPattern) pool.findByPair(0, locale);
                if (instance == null) {
                    try {
                        instance = (FillPattern) secondaryBundle.instantiate(
                                (selfClass == null) ?
                                        (selfClass = FillPattern.class) :
                                        selfClass,
                                locale);
                    } catch (Throwable e) {
                        // Any Throwable, Errors included, falls back to a plain instance, which is
                        // still pooled, so later calls reuse it rather than retry instantiate.
                        instance = new FillPattern();
                    }
                    // Stamps the resolved locale on the instance before it becomes visible to
                    // other threads through the pool.
                    instance.type = locale;
                    pool.add(instance);
                }
            }
            // Runs outside the pool lock, both when the pool already had the instance and when one
            // was just created, so the context's next call hits the fast path.
            if (bu != null) {
                bu.add(instance);
            }
        }

        return instance;
    }


    public final static FillPattern resolve(com.mirafen.util.ThreadContext bu) {
        // Holds the context lock while reading its code page and obtaining the instance.
        bu.lock();
        FillPattern instance = obtain(bu, bu.getCodePage());
        bu.unlock();
        return instance;
    }

    static final Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // The checked ClassNotFoundException is rethrown as an unchecked error carrying only
            // its message.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
