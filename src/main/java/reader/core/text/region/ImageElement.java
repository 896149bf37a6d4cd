/*
 * Layout reads the bitmap's width for the element's width and its height for the line's ascent.
 */
package reader.core.text.region;

import android.graphics.Bitmap;

/** A picture scaled into its box. */
public final class ImageElement extends LayoutElement {
    public final Bitmap bitmap;

    public ImageElement(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
