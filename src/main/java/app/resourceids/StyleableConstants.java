/*
 * Groups integer constants: two small enumerations (a mode of 0, 1 or 2 and an alignment of 0 or
 * 1) and several fixed int arrays of attribute ids for styled views.
 */
package app.resourceids;

public final class StyleableConstants {
    public static final int modeNone = 0;
    public static final int modeSingle = 1;
    public static final int modeMulti = 2;

    public static final int alignStart = 0;
    public static final int alignEnd = 1;

    /**
     * Each array is positional, so code that reads an attribute by index depends on this order;
     * inserting or reordering entries shifts every later index.
     */
    public static final int[] toolbarAttrs = new int[]{
            16843173, 16843551, 16844359, 2130968642, 2130969394
    };

    public static final int[] switchAttrs = new int[]{
            2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969139
    };

    public static final int[] themeAttrs = new int[]{
            16844082, 16844083, 16844095, 16844143, 16844144, 2130969131, 2130969140, 2130969141, 2130969142, 2130970000
    };

    public static final int[] dialogAttrs = new int[]{
            16842755, 16842960, 16842961
    };

    /**
     * Holds the same two values as the first and third entries of dialogAttrs, in the same order.
     */
    public static final int[] gridAttrs = new int[]{
            16842755,
            16842961
    };

    public static final int[] pageAttrs = new int[]{
            16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051
    };

    public static final int[] panelAttrs = new int[]{
            16843173, 16844052
    };
}
