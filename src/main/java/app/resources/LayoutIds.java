/*
 * Supplies int constants in six ascending, non-overlapping runs, placed in this order: Lower
 * bases, plain bases, Lower Alt, plain Alt, Lower Ext, plain Ext, each run starting one above the
 * end of the previous run. Within a run, values rise with the letter but skip numbers in places,
 * so no fixed offset links a base to its Alt or Ext. Each variant has to be read from its own
 * field. As compile-time constants, the values are copied into every class that reads them and
 * change there only when that class is recompiled.
 */
package app.resources;

/**
 * Final with only static fields, so values are read without creating an instance.
 */
public final class LayoutIds {

    /**
     * The gap between a base and its Alt differs by letter: layoutAAlt is 2131296974, 70 above
     * layoutA, while layoutNAlt at 2131296990 is 73 above layoutN at 2131296917. Adding a fixed
     * offset to a base therefore does not give its Alt.
     */
    static public final int layoutA = 2131296904;
    static public final int layoutAAlt = 2131296974;
    static public final int layoutAExt = 2131297049;
    static public final int layoutB = 2131296905;
    static public final int layoutBAlt = 2131296975;
    static public final int layoutBExt = 2131297050;
    static public final int layoutC = 2131296906;
    static public final int layoutCAlt = 2131296976;
    static public final int layoutCExt = 2131297051;
    static public final int layoutD = 2131296907;
    static public final int layoutDAlt = 2131296977;
    static public final int layoutDExt = 2131297052;
    static public final int layoutE = 2131296908;
    static public final int layoutEAlt = 2131296978;
    static public final int layoutEExt = 2131297053;
    static public final int layoutF = 2131296909;
    static public final int layoutFAlt = 2131296979;
    static public final int layoutFExt = 2131297054;
    static public final int layoutG = 2131296910;
    static public final int layoutGAlt = 2131296980;
    static public final int layoutGExt = 2131297055;
    static public final int layoutH = 2131296911;
    static public final int layoutHAlt = 2131296981;
    /**
     * The plain Ext run jumps by three here, from layoutGExt 2131297055 to layoutHExt 2131297058,
     * so consecutive letters are not always consecutive numbers.
     */
    static public final int layoutHExt = 2131297058;
    static public final int layoutI = 2131296912;
    static public final int layoutIAlt = 2131296982;
    static public final int layoutIExt = 2131297059;
    static public final int layoutJ = 2131296913;
    static public final int layoutJAlt = 2131296983;
    static public final int layoutJExt = 2131297060;
    static public final int layoutK = 2131296914;
    static public final int layoutKAlt = 2131296984;
    static public final int layoutKExt = 2131297061;
    static public final int layoutL = 2131296915;
    static public final int layoutLAlt = 2131296985;
    static public final int layoutLExt = 2131297062;
    static public final int layoutM = 2131296916;
    static public final int layoutMAlt = 2131296986;
    static public final int layoutMExt = 2131297063;
    static public final int layoutN = 2131296917;
    /**
     * layoutNAlt at 2131296990 is four past layoutMAlt at 2131296986, while layoutAAlt through
     * layoutMAlt rise by exactly one each.
     */
    static public final int layoutNAlt = 2131296990;
    static public final int layoutNExt = 2131297064;
    /**
     * The plain base run skips twice in a row here: layoutN 2131296917, layoutO 2131296920,
     * layoutP 2131296923, each three apart.
     */
    static public final int layoutO = 2131296920;
    static public final int layoutOAlt = 2131296991;
    static public final int layoutOExt = 2131297065;
    static public final int layoutP = 2131296923;
    static public final int layoutPAlt = 2131296992;
    static public final int layoutPExt = 2131297066;
    static public final int layoutQ = 2131296924;
    static public final int layoutQAlt = 2131296993;
    static public final int layoutQExt = 2131297067;
    static public final int layoutR = 2131296925;
    static public final int layoutRAlt = 2131296994;
    static public final int layoutRExt = 2131297068;
    /**
     * Ext fields for the plain letters end at layoutRExt, 2131297068, the largest value in the
     * class; layoutS through layoutZ have only a base and an Alt.
     */
    static public final int layoutS = 2131296926;
    static public final int layoutSAlt = 2131296995;
    static public final int layoutT = 2131296927;
    static public final int layoutTAlt = 2131296996;
    static public final int layoutU = 2131296928;
    /**
     * layoutUAlt at 2131297011 is 15 above layoutTAlt at 2131296996, the largest step between
     * neighbouring Alt fields.
     */
    static public final int layoutUAlt = 2131297011;
    /**
     * layoutV likewise steps 14 up from layoutU, from 2131296928 to 2131296942.
     */
    static public final int layoutV = 2131296942;
    static public final int layoutVAlt = 2131297012;
    static public final int layoutW = 2131296943;
    static public final int layoutWAlt = 2131297013;
    static public final int layoutX = 2131296944;
    static public final int layoutXAlt = 2131297014;
    static public final int layoutY = 2131296945;
    static public final int layoutYAlt = 2131297015;
    /**
     * layoutZ at 2131296947 ends the plain base run one below layoutLowerAAlt at 2131296948, and
     * layoutZAlt at 2131297016 sits one below layoutLowerAExt at 2131297017.
     */
    static public final int layoutZ = 2131296947;
    static public final int layoutZAlt = 2131297016;
    /**
     * Lower bases open the class's range at 2131296698. layoutLowerB follows 31 later and
     * layoutLowerD 150 after layoutLowerC. From layoutLowerE the values count up by one to
     * 2131296903, one below layoutA.
     */
    static public final int layoutLowerA = 2131296698;
    /**
     * The Lower Alt run has no skips, from 2131296948 for a to 2131296973 for z. It is the only
     * run here where a field equals the run's first value plus the letter's position, e.g.
     * layoutLowerZAlt = 2131296948 + 25.
     */
    static public final int layoutLowerAAlt = 2131296948;
    static public final int layoutLowerAExt = 2131297017;
    static public final int layoutLowerB = 2131296729;
    static public final int layoutLowerBAlt = 2131296949;
    static public final int layoutLowerBExt = 2131297018;
    static public final int layoutLowerC = 2131296730;
    static public final int layoutLowerCAlt = 2131296950;
    static public final int layoutLowerCExt = 2131297019;
    static public final int layoutLowerD = 2131296880;
    static public final int layoutLowerDAlt = 2131296951;
    static public final int layoutLowerDExt = 2131297020;
    static public final int layoutLowerE = 2131296882;
    static public final int layoutLowerEAlt = 2131296952;
    static public final int layoutLowerEExt = 2131297021;
    static public final int layoutLowerF = 2131296883;
    static public final int layoutLowerFAlt = 2131296953;
    static public final int layoutLowerFExt = 2131297022;
    static public final int layoutLowerG = 2131296884;
    static public final int layoutLowerGAlt = 2131296954;
    /**
     * The Lower Ext run jumps from layoutLowerFExt 2131297022 to layoutLowerGExt 2131297028, and
     * skips one more value before layoutLowerKExt at 2131297033.
     */
    static public final int layoutLowerGExt = 2131297028;
    static public final int layoutLowerH = 2131296885;
    static public final int layoutLowerHAlt = 2131296955;
    static public final int layoutLowerHExt = 2131297029;
    static public final int layoutLowerI = 2131296886;
    static public final int layoutLowerIAlt = 2131296956;
    static public final int layoutLowerIExt = 2131297030;
    static public final int layoutLowerJ = 2131296887;
    static public final int layoutLowerJAlt = 2131296957;
    static public final int layoutLowerJExt = 2131297031;
    static public final int layoutLowerK = 2131296888;
    static public final int layoutLowerKAlt = 2131296958;
    static public final int layoutLowerKExt = 2131297033;
    static public final int layoutLowerL = 2131296889;
    static public final int layoutLowerLAlt = 2131296959;
    static public final int layoutLowerLExt = 2131297034;
    static public final int layoutLowerM = 2131296890;
    static public final int layoutLowerMAlt = 2131296960;
    static public final int layoutLowerMExt = 2131297035;
    static public final int layoutLowerN = 2131296891;
    static public final int layoutLowerNAlt = 2131296961;
    static public final int layoutLowerNExt = 2131297036;
    static public final int layoutLowerO = 2131296892;
    static public final int layoutLowerOAlt = 2131296962;
    static public final int layoutLowerOExt = 2131297037;
    static public final int layoutLowerP = 2131296893;
    static public final int layoutLowerPAlt = 2131296963;
    static public final int layoutLowerPExt = 2131297038;
    static public final int layoutLowerQ = 2131296894;
    static public final int layoutLowerQAlt = 2131296964;
    static public final int layoutLowerQExt = 2131297039;
    static public final int layoutLowerR = 2131296895;
    static public final int layoutLowerRAlt = 2131296965;
    static public final int layoutLowerRExt = 2131297040;
    static public final int layoutLowerS = 2131296896;
    static public final int layoutLowerSAlt = 2131296966;
    static public final int layoutLowerSExt = 2131297041;
    static public final int layoutLowerT = 2131296897;
    static public final int layoutLowerTAlt = 2131296967;
    static public final int layoutLowerTExt = 2131297042;
    static public final int layoutLowerU = 2131296898;
    static public final int layoutLowerUAlt = 2131296968;
    static public final int layoutLowerUExt = 2131297043;
    static public final int layoutLowerV = 2131296899;
    static public final int layoutLowerVAlt = 2131296969;
    static public final int layoutLowerVExt = 2131297044;
    static public final int layoutLowerW = 2131296900;
    static public final int layoutLowerWAlt = 2131296970;
    static public final int layoutLowerWExt = 2131297045;
    static public final int layoutLowerX = 2131296901;
    static public final int layoutLowerXAlt = 2131296971;
    static public final int layoutLowerXExt = 2131297046;
    static public final int layoutLowerY = 2131296902;
    static public final int layoutLowerYAlt = 2131296972;
    static public final int layoutLowerYExt = 2131297047;
    static public final int layoutLowerZ = 2131296903;
    static public final int layoutLowerZAlt = 2131296973;
    /**
     * layoutLowerZExt, 2131297048, is one below layoutAExt, so the Lower and plain Ext runs meet
     * without overlap. Because all six runs are disjoint and each strictly rises, no two fields
     * share a value.
     */
    static public final int layoutLowerZExt = 2131297048;

}
