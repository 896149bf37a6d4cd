/*
 * Holds one int constant, miscA, which Java inlines into each reading class.
 */
package app.resources;

public final class MiscIds {

    static public final int miscA = 2131361821;

}
