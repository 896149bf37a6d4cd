/*
 * Value holder that pairs a box in view coordinates (left, top, right, bottom) with an int
 * background colour; both are set once in the constructors.
 */
package reader.core.paint.settings;

/** The area pages are painted into: its box in the view (info) and its background colour. */
public final class LayoutTarget {
    public static final class Info {
        public final int left, top, right, bottom;

        public Info(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        public int getTop() {
            return top;
        }
    }

    public final Info info;
    public final int background;

    public LayoutTarget(Info info, int background) {
        this.info = info;
        this.background = background;
    }
}
