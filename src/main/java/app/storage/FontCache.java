/*
 * Loads a fixed set of Typeface objects from fonts bundled in the app's assets and holds them for
 * reuse. init builds the shared instance from a Context, and getInstance simply returns the static
 * field, which stays null until init or some other writer sets it. Each getter returns the
 * Typeface created once in the constructor, so callers get the same object on every call instead
 * of reloading the font file.
 */
package app.storage;

import android.content.Context;
import android.graphics.Typeface;

/**
 * A helper class that caches fonts for reuse.
 *
 */
public class FontCache {
    /**
     * Public and non-final, so it can be replaced; every init call overwrites it with a newly
     * loaded cache rather than reusing the previous one.
     */
    public static FontCache instance;

    public static FontCache getInstance() {
        return instance;
    }

    /* Various fonts */
    public final Typeface roboto;
    public final Typeface robotoCondensed;
    public final Typeface comfortaa;
    public final Typeface merriweather;
    public final Typeface ptSans;
    public final Typeface alice;
    public final Typeface robotoSlab;
    public final Typeface notoSansDevanagari;
    public final Typeface notoSansBengali;
    public final Typeface notoSerif;


    /**
     * Builds a new cache on each call, so calling it repeatedly reloads all ten fonts; call it
     * before any getInstance caller needs a font.
     */
    public static void init(Context context) {
        instance = new FontCache(context);
    }

    public Typeface getNotoSansDevanagari() {
        return notoSansDevanagari;
    }

    public Typeface getNotoSansBengali() {
        return notoSansBengali;
    }


    /**
     * Reads each file through the Context's AssetManager; Typeface.createFromAsset throws a
     * RuntimeException when a font cannot be created, so a renamed or removed asset path makes
     * construction fail.
     */
    public FontCache(Context context) {
        robotoSlab = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoSlab-Regular.ttf");
        merriweather = Typeface.createFromAsset(context.getAssets(), "fonts/Merriweather-Regular.ttf");
        alice = Typeface.createFromAsset(context.getAssets(), "fonts/Alice-Regular.ttf");
        comfortaa = Typeface.createFromAsset(context.getAssets(), "fonts/Comfortaa-Regular.ttf");
        notoSansBengali = Typeface.createFromAsset(context.getAssets(), "fonts/NotoSansBengali-Regular.ttf");
        notoSansDevanagari = Typeface.createFromAsset(context.getAssets(), "fonts/NotoSansDevanagari-Regular.ttf");
        notoSerif = Typeface.createFromAsset(context.getAssets(), "fonts/NotoSerif-Regular.ttf");
        ptSans = Typeface.createFromAsset(context.getAssets(), "fonts/PTSans-Regular.ttf");
        roboto = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        robotoCondensed = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Regular.ttf");
    }

    public Typeface getRoboto() {
        return roboto;
    }

    public Typeface getAlice() {
        return alice;
    }

    public Typeface getRobotoCondensed() {
        return robotoCondensed;
    }

    public Typeface getComfortaa() {
        return comfortaa;
    }

    public Typeface getMerriweather() {
        return merriweather;
    }

    public Typeface getNotoSerif() {
        return notoSerif;
    }

    public Typeface getPtSans() {
        return ptSans;
    }


    public Typeface getRobotoSlab() {
        return robotoSlab;
    }
}
