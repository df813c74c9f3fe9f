/*
 * Groups public static constants: small int values for positions, on/off states and modes, and int
 * arrays of attribute ids.
 */
package styleids;

/**
 * Index constants and attribute id arrays for styled attributes.
 */
public final class StyleIds
{
    /**
     * The six position constants take the consecutive values 0 through 5.
     */
    public static final int attrStart = 0;
    public static final int attrEnd = 1;
    public static final int attrTop = 2;
    public static final int attrBottom = 3;
    public static final int attrLeft = 4;
    public static final int attrRight = 5;

    public static final int stateOn = 0;
    public static final int stateOff = 1;

    /**
     * Mode values run 0 through 3, from none to all.
     */
    public static final int modeNone = 0;
    public static final int modeSingle = 1;
    public static final int modeMulti = 2;
    public static final int modeAll = 3;

    /**
     * commonAttrs and colorAttrs list the same six ids in the same order.
     */
    public static final int[] commonAttrs = {16843036, 16843156,
            16843157, 16843158, 16843532,
            16843533};

    /**
     * Its second id is also the first of inputAttrs and the only one in enabledAttrs.
     */
    public static final int[] attrEnabled = {16842960, 16843161};

    public static final int[] inputAttrs = {16843161, 16843849,
            16843850,16843851};

    /**
     * Its first id is also the first of paddingAttrs.
     */
    public static final int[] iconAttrs = {16843173,16843551, 2130837543};

    public static final int[] textAttrs = {2130837629, 2130837630, 2130837631,
            2130837632, 2130837633, 2130837634,
            2130837635};

    public static final int[] buttonAttrs = {16844082, 16844083,
            16844095,16844143, 16844144,
            2130837627, 2130837636, 2130837637,
            2130837638, 2130837773};

    public static final int[] layoutAttrs = {16843165, 16843166,
            16843169, 16843170, 16843171,
            16843172, 16843265,
            16843275, 16844048, 16844049,
            16844050, 16844051};

    public static final int[] paddingAttrs = {16843173, 16844052};

    public static final int[] colorAttrs = {16843036, 16843156,
            16843157, 16843158, 16843532,
            16843533};

    public static final int[] enabledAttrs = {16843161};
}
