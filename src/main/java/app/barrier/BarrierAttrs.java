/*
 * Holds integer attribute identifiers in arrays meant for obtainStyledAttributes, plus int
 * constants that give positions inside those arrays. BarrierView passes barrierAttrIds to
 * obtainStyledAttributes. It compares each TypedArray.getIndex result against barrierType and
 * barrierAllowsGoneWidgets, so those two constants must equal the positions of the matching
 * identifiers. Each array is in ascending numeric order. Adding or removing an entry shifts every
 * later position, so every position constant after it has to change with it.
 */
package app.barrier;

// Attribute arrays for obtainStyledAttributes and the positions of attributes within them.
public final class BarrierAttrs {
    // Positions within barrierAttrIds.
    public static final int barrierAttrIndex0 = 0;
    /**
     * The constants run up to 59, the last position of barrierAttrIds, which has 60 entries.
     * Positions 5 and 6 are named barrierAllowsGoneWidgets and barrierType further down instead of
     * carrying an index name, and position 7 has no constant.
     */
    public static final int barrierAttrIndex1 = 1;
    public static final int barrierAttrIndex2 = 2;
    public static final int barrierAttrIndex3 = 3;
    public static final int barrierAttrIndex4 = 4;
    public static final int barrierAttrIndex8 = 8;
    public static final int barrierAttrIndex9 = 9;
    public static final int barrierAttrIndex10 = 10;
    public static final int barrierAttrIndex11 = 11;
    public static final int barrierAttrIndex12 = 12;
    public static final int barrierAttrIndex13 = 13;
    public static final int barrierAttrIndex14 = 14;
    public static final int barrierAttrIndex15 = 15;
    public static final int barrierAttrIndex16 = 16;
    public static final int barrierAttrIndex17 = 17;
    public static final int barrierAttrIndex18 = 18;
    public static final int barrierAttrIndex19 = 19;
    public static final int barrierAttrIndex20 = 20;
    public static final int barrierAttrIndex21 = 21;
    public static final int barrierAttrIndex22 = 22;
    public static final int barrierAttrIndex23 = 23;
    public static final int barrierAttrIndex24 = 24;
    public static final int barrierAttrIndex25 = 25;
    public static final int barrierAttrIndex26 = 26;
    public static final int barrierAttrIndex27 = 27;
    public static final int barrierAttrIndex28 = 28;
    public static final int barrierAttrIndex29 = 29;
    public static final int barrierAttrIndex30 = 30;
    public static final int barrierAttrIndex31 = 31;
    public static final int barrierAttrIndex32 = 32;
    public static final int barrierAttrIndex33 = 33;
    public static final int barrierAttrIndex34 = 34;
    public static final int barrierAttrIndex35 = 35;
    public static final int barrierAttrIndex36 = 36;
    public static final int barrierAttrIndex37 = 37;
    public static final int barrierAttrIndex38 = 38;
    public static final int barrierAttrIndex39 = 39;
    public static final int barrierAttrIndex40 = 40;
    public static final int barrierAttrIndex41 = 41;
    public static final int barrierAttrIndex42 = 42;
    public static final int barrierAttrIndex43 = 43;
    public static final int barrierAttrIndex44 = 44;
    public static final int barrierAttrIndex45 = 45;
    public static final int barrierAttrIndex46 = 46;
    public static final int barrierAttrIndex47 = 47;
    public static final int barrierAttrIndex48 = 48;
    public static final int barrierAttrIndex49 = 49;
    public static final int barrierAttrIndex50 = 50;
    public static final int barrierAttrIndex51 = 51;
    public static final int barrierAttrIndex52 = 52;
    public static final int barrierAttrIndex53 = 53;
    public static final int barrierAttrIndex54 = 54;
    public static final int barrierAttrIndex55 = 55;
    public static final int barrierAttrIndex56 = 56;
    public static final int barrierAttrIndex57 = 57;
    public static final int barrierAttrIndex58 = 58;
    public static final int barrierAttrIndex59 = 59;
    /**
     * Position 5 in barrierAttrIds. When BarrierView meets it, it reads a boolean with getBoolean,
     * passing true as the default.
     */
    public static final int barrierAllowsGoneWidgets = 5;
    /**
     * Position 6 in barrierAttrIds. The int read at this position goes to BarrierView.setType,
     * which maps the type values 5 and 6 by layout direction.
     */
    public static final int barrierType = 6;
    /**
     * A TypedArray built from this array is indexed by position, not by identifier, which is why
     * BarrierView compares against the small constants above rather than these values. The
     * platform's obtainStyledAttributes expects the identifiers sorted ascending, so new entries
     * must be inserted in order and the position constants after them renumbered.
     */
    public static final int[] barrierAttrIds = new int[]{16842948, 16843039, 16843040, 16843071, 16843072,
            2130968638, 2130968639, 2130968689, 2130968742, 2130968743, 2130968896, 2130968897, 2130968898,
            2130968899, 2130968900, 2130968901, 2130968902, 2130968903, 2130968904, 2130968905, 2130968906,
            2130968907, 2130968908, 2130968909, 2130968910, 2130968911, 2130968912, 2130968913, 2130968914,
            2130968915, 2130968916, 2130968917, 2130968918, 2130968919, 2130968920, 2130968921, 2130968922,
            2130968923, 2130968924, 2130968925, 2130968926, 2130968927, 2130968928, 2130968929, 2130968930,
            2130968931, 2130968932, 2130968933, 2130968934, 2130968935, 2130968936, 2130968938, 2130968939,
            2130968940, 2130968941, 2130968942, 2130968943, 2130968944, 2130968945, 2130968948};
    /**
     * Single-entry array. Its one identifier is also the first entry of barrierAttrIds and
     * barrierStyleIds, and a TypedArray built from it holds that value at position 0.
     */
    public static final int[] barrierDefaultIds = new int[]{16842948};
    /**
     * Two identifiers, at positions 0 and 1 of any TypedArray obtained with this array. Neither
     * one appears in barrierAttrIds or barrierStyleIds.
     */
    public static final int[] barrierFlagIds = new int[]{2130968744, 2130968796};
    /**
     * Shares many identifiers with barrierAttrIds, but at different positions. For example,
     * 2130968638 is position 5 in barrierAttrIds and position 27 here, so a position constant for
     * one array cannot be used on the other.
     */
    public static final int[] barrierStyleIds = new int[]{16842948, 16842960, 16842972, 16842996, 16842997,
            16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552,
            16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702,
            16843770, 16843840, 2130968638, 2130968639, 2130968689, 2130968743, 2130968896, 2130968897,
            2130968898, 2130968899, 2130968900, 2130968901, 2130968902, 2130968903, 2130968904, 2130968905,
            2130968906, 2130968907, 2130968908, 2130968909, 2130968910, 2130968911, 2130968912, 2130968913,
            2130968914, 2130968915, 2130968916, 2130968917, 2130968918, 2130968919, 2130968920, 2130968921,
            2130968922, 2130968923, 2130968924, 2130968925, 2130968926, 2130968927, 2130968928, 2130968929,
            2130968930, 2130968931, 2130968932, 2130968933, 2130968934, 2130968935, 2130968936, 2130968938,
            2130968939, 2130968940, 2130968941, 2130968942, 2130968943, 2130968944, 2130968945};
    // Positions within barrierStyleIds.
    public static final int barrierStyleIndex0 = 0;
    /**
     * These constants cover positions up to 79, the last of the 80 entries in barrierStyleIds.
     * They are declared out of numeric order, which does not matter because each is used by value.
     * Positions 9 to 12, 31 and 32 have no constant.
     */
    public static final int barrierStyleIndex1 = 1;
    public static final int barrierStyleIndex2 = 2;
    public static final int barrierStyleIndex3 = 3;
    public static final int barrierStyleIndex4 = 4;
    public static final int barrierStyleIndex5 = 5;
    public static final int barrierStyleIndex6 = 6;
    public static final int barrierStyleIndex7 = 7;
    public static final int barrierStyleIndex8 = 8;
    public static final int barrierStyleIndex13 = 13;
    public static final int barrierStyleIndex14 = 14;
    public static final int barrierStyleIndex15 = 15;
    public static final int barrierStyleIndex16 = 16;
    public static final int barrierStyleIndex17 = 17;
    public static final int barrierStyleIndex18 = 18;
    public static final int barrierStyleIndex19 = 19;
    public static final int barrierStyleIndex20 = 20;
    public static final int barrierStyleIndex48 = 48;
    public static final int barrierStyleIndex21 = 21;
    public static final int barrierStyleIndex49 = 49;
    public static final int barrierStyleIndex22 = 22;
    public static final int barrierStyleIndex50 = 50;
    public static final int barrierStyleIndex23 = 23;
    public static final int barrierStyleIndex51 = 51;
    public static final int barrierStyleIndex24 = 24;
    public static final int barrierStyleIndex52 = 52;
    public static final int barrierStyleIndex25 = 25;
    public static final int barrierStyleIndex53 = 53;
    public static final int barrierStyleIndex26 = 26;
    public static final int barrierStyleIndex54 = 54;
    public static final int barrierStyleIndex27 = 27;
    public static final int barrierStyleIndex55 = 55;
    public static final int barrierStyleIndex28 = 28;
    public static final int barrierStyleIndex56 = 56;
    public static final int barrierStyleIndex29 = 29;
    public static final int barrierStyleIndex57 = 57;
    public static final int barrierStyleIndex30 = 30;
    public static final int barrierStyleIndex58 = 58;
    public static final int barrierStyleIndex33 = 33;
    public static final int barrierStyleIndex59 = 59;
    public static final int barrierStyleIndex34 = 34;
    public static final int barrierStyleIndex60 = 60;
    public static final int barrierStyleIndex35 = 35;
    public static final int barrierStyleIndex61 = 61;
    public static final int barrierStyleIndex36 = 36;
    public static final int barrierStyleIndex62 = 62;
    public static final int barrierStyleIndex37 = 37;
    public static final int barrierStyleIndex63 = 63;
    public static final int barrierStyleIndex38 = 38;
    public static final int barrierStyleIndex64 = 64;
    public static final int barrierStyleIndex39 = 39;
    public static final int barrierStyleIndex65 = 65;
    public static final int barrierStyleIndex40 = 40;
    public static final int barrierStyleIndex66 = 66;
    public static final int barrierStyleIndex41 = 41;
    public static final int barrierStyleIndex67 = 67;
    public static final int barrierStyleIndex42 = 42;
    public static final int barrierStyleIndex68 = 68;
    public static final int barrierStyleIndex43 = 43;
    public static final int barrierStyleIndex69 = 69;
    public static final int barrierStyleIndex44 = 44;
    public static final int barrierStyleIndex70 = 70;
    public static final int barrierStyleIndex45 = 45;
    public static final int barrierStyleIndex71 = 71;
    public static final int barrierStyleIndex46 = 46;
    public static final int barrierStyleIndex72 = 72;
    public static final int barrierStyleIndex47 = 47;
    public static final int barrierStyleIndex73 = 73;
    public static final int barrierStyleIndex74 = 74;
    public static final int barrierStyleIndex75 = 75;
    public static final int barrierStyleIndex76 = 76;
    public static final int barrierStyleIndex77 = 77;
    public static final int barrierStyleIndex78 = 78;
    public static final int barrierStyleIndex79 = 79;
}
