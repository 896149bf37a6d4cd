/*
 * Declares four consecutive int constants, 2131165609 through 2131165612, that callers compile in.
 */
package app.resources;

public final class DimenIds {

    static public final int dimenA = 2131165609;
    static public final int dimenB = 2131165610;
    static public final int dimenC = 2131165611;
    static public final int dimenD = 2131165612;

}
