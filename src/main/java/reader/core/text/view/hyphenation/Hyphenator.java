/*
 * Holds the language chosen for word division in one instance shared by the whole process: get
 * ignores its context, and load only records the language.
 */
package reader.core.text.view.hyphenation;

import android.content.Context;

/** Word division by language. Words are not divided yet: a word wider than a line breaks where it fills it. */
public final class Hyphenator {
    private static final Hyphenator instance = new Hyphenator();
    public String language;

    public static Hyphenator get(Context context) {
        return instance;
    }

    public void load(String language) {
        this.language = language;
    }
}
