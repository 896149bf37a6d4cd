/*
 * Supplies int constants in five ascending, non-overlapping runs, placed in this order: Lower
 * bases, plain bases, Lower Alt, plain Alt, Lower Ext, each run starting one above the end of the
 * previous run. Plain letters have a base and an Alt. Lower letters have a base, an Alt and, for a
 * through t, an Ext. As static final ints set from literals, the fields are compile-time constants
 * copied into the classes that read them, so a changed value reaches those classes only when they
 * are recompiled.
 */
package app.resources;

/**
 * Final with only static fields, so values are read without creating an instance.
 */
public final class StringIds {

    /**
     * stringA through stringZ count up by one from 2131755342 to 2131755367. For stringA through
     * stringK the Alt is 52 higher, e.g. 2131755342 + 52 = 2131755394.
     */
    static public final int stringA = 2131755342;
    static public final int stringAAlt = 2131755394;
    static public final int stringB = 2131755343;
    static public final int stringBAlt = 2131755395;
    static public final int stringC = 2131755344;
    static public final int stringCAlt = 2131755396;
    static public final int stringD = 2131755345;
    static public final int stringDAlt = 2131755397;
    static public final int stringE = 2131755346;
    static public final int stringEAlt = 2131755398;
    static public final int stringF = 2131755347;
    static public final int stringFAlt = 2131755399;
    static public final int stringG = 2131755348;
    static public final int stringGAlt = 2131755400;
    static public final int stringH = 2131755349;
    static public final int stringHAlt = 2131755401;
    static public final int stringI = 2131755350;
    static public final int stringIAlt = 2131755402;
    static public final int stringJ = 2131755351;
    static public final int stringJAlt = 2131755403;
    static public final int stringK = 2131755352;
    static public final int stringKAlt = 2131755404;
    /**
     * From stringLAlt on, the Alt run skips three values, so the offset becomes 55: stringL
     * 2131755353 + 55 = 2131755408, and stringZ 2131755367 + 55 = 2131755422.
     */
    static public final int stringL = 2131755353;
    static public final int stringLAlt = 2131755408;
    static public final int stringM = 2131755354;
    static public final int stringMAlt = 2131755409;
    static public final int stringN = 2131755355;
    static public final int stringNAlt = 2131755410;
    static public final int stringO = 2131755356;
    static public final int stringOAlt = 2131755411;
    static public final int stringP = 2131755357;
    static public final int stringPAlt = 2131755412;
    static public final int stringQ = 2131755358;
    static public final int stringQAlt = 2131755413;
    static public final int stringR = 2131755359;
    static public final int stringRAlt = 2131755414;
    static public final int stringS = 2131755360;
    static public final int stringSAlt = 2131755415;
    static public final int stringT = 2131755361;
    static public final int stringTAlt = 2131755416;
    static public final int stringU = 2131755362;
    static public final int stringUAlt = 2131755417;
    static public final int stringV = 2131755363;
    static public final int stringVAlt = 2131755418;
    static public final int stringW = 2131755364;
    static public final int stringWAlt = 2131755419;
    static public final int stringX = 2131755365;
    static public final int stringXAlt = 2131755420;
    static public final int stringY = 2131755366;
    static public final int stringYAlt = 2131755421;
    static public final int stringZ = 2131755367;
    static public final int stringZAlt = 2131755422;
    /**
     * Lower bases start unevenly at 2131755038, then 2131755231 and 2131755304 for b and c. From
     * stringLowerD at 2131755319 through stringLowerZ at 2131755341 they rise by one, ending one
     * below stringA.
     */
    static public final int stringLowerA = 2131755038;
    /**
     * Lower Alt values run unbroken from 2131755368 to 2131755393. From d onward each is its base
     * plus 52 (stringLowerD 2131755319 + 52 = 2131755371), while a, b and c do not follow that
     * offset.
     */
    static public final int stringLowerAAlt = 2131755368;
    /**
     * Lower Ext values run one per letter from 2131755423 for a through 2131755441 for s, starting
     * one above stringZAlt.
     */
    static public final int stringLowerAExt = 2131755423;
    static public final int stringLowerB = 2131755231;
    static public final int stringLowerBAlt = 2131755369;
    static public final int stringLowerBExt = 2131755424;
    static public final int stringLowerC = 2131755304;
    static public final int stringLowerCAlt = 2131755370;
    static public final int stringLowerCExt = 2131755425;
    static public final int stringLowerD = 2131755319;
    static public final int stringLowerDAlt = 2131755371;
    static public final int stringLowerDExt = 2131755426;
    static public final int stringLowerE = 2131755320;
    static public final int stringLowerEAlt = 2131755372;
    static public final int stringLowerEExt = 2131755427;
    static public final int stringLowerF = 2131755321;
    static public final int stringLowerFAlt = 2131755373;
    static public final int stringLowerFExt = 2131755428;
    static public final int stringLowerG = 2131755322;
    static public final int stringLowerGAlt = 2131755374;
    static public final int stringLowerGExt = 2131755429;
    static public final int stringLowerH = 2131755323;
    static public final int stringLowerHAlt = 2131755375;
    static public final int stringLowerHExt = 2131755430;
    static public final int stringLowerI = 2131755324;
    static public final int stringLowerIAlt = 2131755376;
    static public final int stringLowerIExt = 2131755431;
    static public final int stringLowerJ = 2131755325;
    static public final int stringLowerJAlt = 2131755377;
    static public final int stringLowerJExt = 2131755432;
    static public final int stringLowerK = 2131755326;
    static public final int stringLowerKAlt = 2131755378;
    static public final int stringLowerKExt = 2131755433;
    static public final int stringLowerL = 2131755327;
    static public final int stringLowerLAlt = 2131755379;
    static public final int stringLowerLExt = 2131755434;
    static public final int stringLowerM = 2131755328;
    static public final int stringLowerMAlt = 2131755380;
    static public final int stringLowerMExt = 2131755435;
    static public final int stringLowerN = 2131755329;
    static public final int stringLowerNAlt = 2131755381;
    static public final int stringLowerNExt = 2131755436;
    static public final int stringLowerO = 2131755330;
    static public final int stringLowerOAlt = 2131755382;
    static public final int stringLowerOExt = 2131755437;
    static public final int stringLowerP = 2131755331;
    static public final int stringLowerPAlt = 2131755383;
    static public final int stringLowerPExt = 2131755438;
    static public final int stringLowerQ = 2131755332;
    static public final int stringLowerQAlt = 2131755384;
    static public final int stringLowerQExt = 2131755439;
    static public final int stringLowerR = 2131755333;
    static public final int stringLowerRAlt = 2131755385;
    static public final int stringLowerRExt = 2131755440;
    static public final int stringLowerS = 2131755334;
    static public final int stringLowerSAlt = 2131755386;
    static public final int stringLowerSExt = 2131755441;
    static public final int stringLowerT = 2131755335;
    static public final int stringLowerTAlt = 2131755387;
    /**
     * stringLowerTExt breaks the Ext run at 2131755466, 25 past stringLowerSExt, and is the
     * largest value in the class; stringLowerU through stringLowerZ have no Ext.
     */
    static public final int stringLowerTExt = 2131755466;
    static public final int stringLowerU = 2131755336;
    static public final int stringLowerUAlt = 2131755388;
    static public final int stringLowerV = 2131755337;
    static public final int stringLowerVAlt = 2131755389;
    static public final int stringLowerW = 2131755338;
    static public final int stringLowerWAlt = 2131755390;
    static public final int stringLowerX = 2131755339;
    static public final int stringLowerXAlt = 2131755391;
    static public final int stringLowerY = 2131755340;
    static public final int stringLowerYAlt = 2131755392;
    static public final int stringLowerZ = 2131755341;
    /**
     * stringLowerZAlt, 2131755393, lies one below stringAAlt. Because the runs are disjoint and
     * each strictly rises, no two fields hold the same value.
     */
    static public final int stringLowerZAlt = 2131755393;

}
