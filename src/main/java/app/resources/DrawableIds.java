/*
 * Supplies 117 int constants forming one unbroken run from 2131230968 to 2131231084, grouped by
 * name suffix. Each group counts up by one per letter, and the groups sit end to end in this
 * order: Lower bases, plain bases, Lower Alt, plain Alt, Lower Ext. Every field is a static final
 * int set from a literal, so Java copies the number into each class that reads it. A changed value
 * here takes effect in those classes only after they are recompiled.
 */
package app.resources;

/**
 * Final, so it cannot be subclassed; it holds only static fields, so reading a value never needs
 * an instance.
 */
public final class DrawableIds {

    /**
     * Plain entries pair a base with an Alt exactly 52 higher, because the 26 Lower Alt values sit
     * between the end of the plain bases and the start of the plain Alt run; for example drawableA
     * 2131230994 plus 52 gives drawableAAlt 2131231046.
     */
    static public final int drawableA = 2131230994;
    static public final int drawableAAlt = 2131231046;
    static public final int drawableB = 2131230995;
    static public final int drawableBAlt = 2131231047;
    static public final int drawableC = 2131230996;
    static public final int drawableCAlt = 2131231048;
    static public final int drawableD = 2131230997;
    static public final int drawableDAlt = 2131231049;
    static public final int drawableE = 2131230998;
    static public final int drawableEAlt = 2131231050;
    static public final int drawableF = 2131230999;
    static public final int drawableFAlt = 2131231051;
    static public final int drawableG = 2131231000;
    static public final int drawableGAlt = 2131231052;
    static public final int drawableH = 2131231001;
    static public final int drawableHAlt = 2131231053;
    static public final int drawableI = 2131231002;
    static public final int drawableIAlt = 2131231054;
    static public final int drawableJ = 2131231003;
    static public final int drawableJAlt = 2131231055;
    static public final int drawableK = 2131231004;
    static public final int drawableKAlt = 2131231056;
    static public final int drawableL = 2131231005;
    static public final int drawableLAlt = 2131231057;
    /**
     * From drawableA to drawableZ the base values rise by exactly one per letter. drawableM,
     * twelve letters after A, is 2131230994 + 12 = 2131231006, and its Alt follows the same +52
     * rule at 2131231058.
     */
    static public final int drawableM = 2131231006;
    static public final int drawableMAlt = 2131231058;
    static public final int drawableN = 2131231007;
    static public final int drawableNAlt = 2131231059;
    static public final int drawableO = 2131231008;
    static public final int drawableOAlt = 2131231060;
    static public final int drawableP = 2131231009;
    static public final int drawablePAlt = 2131231061;
    static public final int drawableQ = 2131231010;
    static public final int drawableQAlt = 2131231062;
    static public final int drawableR = 2131231011;
    static public final int drawableRAlt = 2131231063;
    static public final int drawableS = 2131231012;
    static public final int drawableSAlt = 2131231064;
    static public final int drawableT = 2131231013;
    static public final int drawableTAlt = 2131231065;
    static public final int drawableU = 2131231014;
    static public final int drawableUAlt = 2131231066;
    static public final int drawableV = 2131231015;
    static public final int drawableVAlt = 2131231067;
    static public final int drawableW = 2131231016;
    static public final int drawableWAlt = 2131231068;
    static public final int drawableX = 2131231017;
    static public final int drawableXAlt = 2131231069;
    static public final int drawableY = 2131231018;
    static public final int drawableYAlt = 2131231070;
    /**
     * drawableZ at 2131231019 is the top of the plain base run; the next value, 2131231020, is
     * drawableLowerAAlt, so the Lower Alt run starts right where the plain bases end.
     */
    static public final int drawableZ = 2131231019;
    static public final int drawableZAlt = 2131231071;
    /**
     * Lower bases open the whole run: drawableLowerA 2131230968 is 26 below drawableA. Each Lower
     * letter keeps its base, Alt and, for a through m, Ext spaced 52 apart, so drawableLowerA,
     * drawableLowerAAlt and drawableLowerAExt are 2131230968, 2131231020 and 2131231072.
     */
    static public final int drawableLowerA = 2131230968;
    static public final int drawableLowerAAlt = 2131231020;
    static public final int drawableLowerAExt = 2131231072;
    static public final int drawableLowerB = 2131230969;
    static public final int drawableLowerBAlt = 2131231021;
    static public final int drawableLowerBExt = 2131231073;
    static public final int drawableLowerC = 2131230970;
    static public final int drawableLowerCAlt = 2131231022;
    static public final int drawableLowerCExt = 2131231074;
    static public final int drawableLowerD = 2131230971;
    static public final int drawableLowerDAlt = 2131231023;
    static public final int drawableLowerDExt = 2131231075;
    static public final int drawableLowerE = 2131230972;
    static public final int drawableLowerEAlt = 2131231024;
    static public final int drawableLowerEExt = 2131231076;
    static public final int drawableLowerF = 2131230973;
    static public final int drawableLowerFAlt = 2131231025;
    static public final int drawableLowerFExt = 2131231077;
    static public final int drawableLowerG = 2131230974;
    static public final int drawableLowerGAlt = 2131231026;
    static public final int drawableLowerGExt = 2131231078;
    static public final int drawableLowerH = 2131230975;
    static public final int drawableLowerHAlt = 2131231027;
    static public final int drawableLowerHExt = 2131231079;
    static public final int drawableLowerI = 2131230976;
    static public final int drawableLowerIAlt = 2131231028;
    static public final int drawableLowerIExt = 2131231080;
    static public final int drawableLowerJ = 2131230977;
    static public final int drawableLowerJAlt = 2131231029;
    static public final int drawableLowerJExt = 2131231081;
    static public final int drawableLowerK = 2131230978;
    static public final int drawableLowerKAlt = 2131231030;
    static public final int drawableLowerKExt = 2131231082;
    static public final int drawableLowerL = 2131230979;
    static public final int drawableLowerLAlt = 2131231031;
    static public final int drawableLowerLExt = 2131231083;
    static public final int drawableLowerM = 2131230980;
    static public final int drawableLowerMAlt = 2131231032;
    static public final int drawableLowerMExt = 2131231084;
    /**
     * From drawableLowerN onward no Ext field exists, so the Ext group covers only the 13 letters
     * a through m and ends at drawableLowerMExt, 2131231084, the largest value in the class.
     */
    static public final int drawableLowerN = 2131230981;
    static public final int drawableLowerNAlt = 2131231033;
    static public final int drawableLowerO = 2131230982;
    static public final int drawableLowerOAlt = 2131231034;
    static public final int drawableLowerP = 2131230983;
    static public final int drawableLowerPAlt = 2131231035;
    static public final int drawableLowerQ = 2131230984;
    static public final int drawableLowerQAlt = 2131231036;
    static public final int drawableLowerR = 2131230985;
    static public final int drawableLowerRAlt = 2131231037;
    static public final int drawableLowerS = 2131230986;
    static public final int drawableLowerSAlt = 2131231038;
    static public final int drawableLowerT = 2131230987;
    static public final int drawableLowerTAlt = 2131231039;
    static public final int drawableLowerU = 2131230988;
    static public final int drawableLowerUAlt = 2131231040;
    static public final int drawableLowerV = 2131230989;
    static public final int drawableLowerVAlt = 2131231041;
    static public final int drawableLowerW = 2131230990;
    static public final int drawableLowerWAlt = 2131231042;
    static public final int drawableLowerX = 2131230991;
    static public final int drawableLowerXAlt = 2131231043;
    static public final int drawableLowerY = 2131230992;
    static public final int drawableLowerYAlt = 2131231044;
    /**
     * drawableLowerZ, 2131230993, sits one below drawableA, closing the space between the Lower
     * and plain base runs; since the five runs do not overlap, no two fields share a value.
     */
    static public final int drawableLowerZ = 2131230993;
    static public final int drawableLowerZAlt = 2131231045;

}
