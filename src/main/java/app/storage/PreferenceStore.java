/*
 * Wraps one private SharedPreferences file, MainPrefs, behind a shared instance and stores the
 * app's settings and lists in it. The simple getters and setters pass keys straight through, and
 * every write is applied asynchronously. Bookmark, quote, search-history and book-file lists are
 * Java-serialized, Base64-encoded and saved as single strings under fixed keys; their getters
 * decode them and return an empty list when the value is empty or decoding hits one of the caught
 * exceptions. Saved pages use a string set of page###filename entries instead. init must run
 * before getInstance returns a store.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.BookFile;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.BookQuote;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.Bookmark;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.DjvuSearchHistory;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.SavedPage;

/**
 * Class for storing values into preferences.
 *
 */
public class PreferenceStore {
    /**
     * Shared store created by init; it stays null until init runs.
     */
    public static PreferenceStore instance;
    /**
     * Public and non-final, so callers can read or edit the preferences file directly without
     * going through the wrappers below.
     */
    public SharedPreferences prefs;

    public static PreferenceStore getInstance() {
        return instance;
    }



    /**
     * Opens the MainPrefs file in private mode, so every PreferenceStore reads and writes the same
     * stored data.
     */
    public PreferenceStore(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("MainPrefs", Context.MODE_PRIVATE);
        }
    }

    /**
     * Creates the shared store only on the first call; later calls keep that first instance,
     * unlike FontCache.init, which replaces its instance each time.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new PreferenceStore(context);
        }
    }

    public String getString(String key, String valDefault) {
        return prefs.getString(key, valDefault);
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background, so a read
     * right after sees the new value, but a failed disk write is not reported to the caller.
     */
    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, Boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }


    /**
     * Java-serializes the whole list with ObjectOutputStream and Base64-encodes the bytes; the
     * list and every element must be Serializable, otherwise the resulting IOException is caught
     * and null is returned.
     */
    public final String encodeSearchHistory(List<DjvuSearchHistory> items) {
        String result = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(items);
            oos.close();
            result = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public final String encodeBookQuotes(List<BookQuote> items) {
        String result = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(items);
            oos.close();
            result = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Falls back to a new empty HashSet for an absent key, so callers get an empty set rather than
     * null.
     */
    public Set<String> getStringSet(String key) {
        return prefs.getStringSet(key, new HashSet<>());
    }

    public void putStringSet(String key, Set<String> value) {
        prefs.edit().putStringSet(key, value).apply();
    }

    /**
     * Reverses encodeBookmarks, turning Base64 text back into bytes, then an object, then a list.
     * Malformed Base64 throws IllegalArgumentException and a stored object that is not a list
     * throws ClassCastException; both are caught, and the empty list created first is returned.
     * The cast does not check the element type.
     */
    public final List<Bookmark> decodeBookmarks(String s) {
        List<Bookmark> items = new ArrayList<>();
        try {
            byte[] b = Base64.decode(s, Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(b);
            ObjectInputStream ois = new ObjectInputStream(bais);
            items = (List<Bookmark>) ois.readObject();
        } catch (IOException | IllegalArgumentException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
        }

        return items;
    }

    /**
     * Static, unlike the other encoders, so book lists can be encoded without a store instance;
     * saveWidgetList and loadBookFiles go through this pair.
     */
    public static String encodeBookFiles(List<BookFile> items) {
        String result = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(items);
            oos.close();
            result = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static List<BookFile> decodeBookFiles(String s) {
        List<BookFile> items = new ArrayList<>();
        try {
            byte[] b = Base64.decode(s, Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(b);
            ObjectInputStream ois = new ObjectInputStream(bais);
            items = (List<BookFile>) ois.readObject();
        } catch (IOException | IllegalArgumentException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
        }

        return items;
    }

    public final List<DjvuSearchHistory> decodeSearchHistory(String s) {
        List<DjvuSearchHistory> items = new ArrayList<>();
        try {
            byte[] b = Base64.decode(s, Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(b);
            ObjectInputStream ois = new ObjectInputStream(bais);
            items = (List<DjvuSearchHistory>) ois.readObject();
        } catch (IOException | IllegalArgumentException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
        }
        return items;
    }

    public final List<BookQuote> decodeBookQuotes(String s) {
        List<BookQuote> items = new ArrayList<>();
        try {
            byte[] b = Base64.decode(s, Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(b);
            ObjectInputStream ois = new ObjectInputStream(bais);
            items = (List<BookQuote>) ois.readObject();
        } catch (IOException | IllegalArgumentException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
        }
        return items;
    }

    public final String encodeBookmarks(List<Bookmark> items) {
        String result = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(items);
            oos.close();
            result = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

  /**
   * Replaces the whole WIDGET_LIST value on each call; loadBookFiles decodes such a string once
   * the caller has read it back with getString.
   */
  public void saveWidgetList(List<BookFile> files) {
    putString("WIDGET_LIST", encodeBookFiles(files));
  }

  public void saveSearchHistory(List<DjvuSearchHistory> items) {
    putString("PREF_SEARCH_HISTORY_LIST", encodeSearchHistory(items));
  }

  public void saveBookQuotes(List<BookQuote> items) {
    putString("PREF_BOOK_QUOTES_LIST", encodeBookQuotes(items));
  }

  public void saveBookmarks(List<Bookmark> bookmarks) {
    putString("BOOKMARKS_LIST", encodeBookmarks(bookmarks));
  }

  /**
   * Each page becomes page + ### + filename, so page 12 of book.fb2 gives 12###book.fb2. Because
   * it is a set, identical pairs collapse into one entry and the list order is lost. A filename
   * containing ### would not round-trip through getSavedPages.
   */
  public void saveSavedPages(List<SavedPage> pages) {
    Set<String> stringSet = new HashSet<>();
    for (SavedPage page : pages) {
      stringSet.add(page.getPage() + "###" + page.getFilename());
    }
    putStringSet("SAVED_FILE_LIST", stringSet);
  }

  /**
   * Splits each entry on ###, taking parts[0] as the page number and parts[1] as the filename, so
   * 12###book.fb2 yields a SavedPage built from book.fb2 and 12. An entry with no separator or a
   * non-numeric page throws, is logged and is skipped. The order follows the set's iteration, not
   * the order in which pages were saved.
   */
  public List<SavedPage> getSavedPages() {
    List<SavedPage> pages = new ArrayList<>();
    Set<String> values = getStringSet("SAVED_FILE_LIST");

    for (String value : values) {
      String[] parts = value.split("###");
      try {
        pages.add(new SavedPage(parts[1], Integer.parseInt(parts[0])));
      } catch (IndexOutOfBoundsException | NumberFormatException e) {
        e.printStackTrace();
      }
    }
    return pages;
  }

  /**
   * An absent or empty value returns a new list at once, so an empty string is never decoded; a
   * value that fails to decode also ends up as an empty list from decodeSearchHistory.
   */
  public List<DjvuSearchHistory> getSearchHistory() {
    String history = getString("PREF_SEARCH_HISTORY_LIST", "");

    if (TextUtils.isEmpty(history)) {
      return new ArrayList<>();
    }

    return decodeSearchHistory(history);
  }

  public List<BookQuote> getBookQuotes() {
    String quotes = getString("PREF_BOOK_QUOTES_LIST", "");

    if (TextUtils.isEmpty(quotes)) {
      return new ArrayList<>();
    }

    return decodeBookQuotes(quotes);
  }

  public List<Bookmark> getBookmarks() {
    String bookmarks = getString("BOOKMARKS_LIST", "");

    if (TextUtils.isEmpty(bookmarks)) {
      return new ArrayList<>();
    }

    return decodeBookmarks(bookmarks);
  }

  /**
   * Instance wrapper around the static decoder; it expects a string produced by encodeBookFiles,
   * such as the saved WIDGET_LIST value.
   */
  public List<BookFile> loadBookFiles(String encoded) {
      return PreferenceStore.decodeBookFiles(encoded);
  }
}
