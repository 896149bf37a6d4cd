/*
 * Layout resource identifiers that the info banner and navigation buttons inflate.
 */
package app.resources;

public final class ResourceIds {
    public static final int infoLayout = 2131492929;
    public static final int navButtonsLayout = 2131492932;
}
