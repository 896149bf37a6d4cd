/*
 * Presents a list of SearchMatch objects as a read-only Android cursor with three integer columns
 * named para, offset and length. The list is copied when the cursor is built. Each getter reads
 * the match at the current position, which AbstractCursor moves.
 */
package app.textcache;

import android.database.AbstractCursor;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public final class SearchResultCursor extends AbstractCursor {
    public final ArrayList<SearchMatch> results;

    public SearchResultCursor(List<SearchMatch> results) {
        this.results = new ArrayList<>(results);
    }

    @Override
    public String[] getColumnNames() {
        // The column order here matches the switch in getInt, where index 0 is para, 1 is offset
        // and 2 is length.
        return new String[] {"para", "offset", "length"};
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public double getDouble(int column) {
        // Only the integer getters carry data, so the double and float getters return 0 and
        // getString returns null.
        return 0;
    }

    @Override
    public float getFloat(int column) {
        return 0;
    }

    @Override
    public int getInt(int column) {
        // Column 1 is offset and 2 is length; any other index, 0 included, gives the paragraph.
        switch (column) {
            case 1:
                return results.get(getPosition()).offset;
            case 2:
                return results.get(getPosition()).length;
            default:
                return results.get(getPosition()).paragraph;
        }
    }

    @Override
    public long getLong(int column) {
        return getInt(column);
    }

    @Override
    public short getShort(int column) {
        // The cast keeps the low 16 bits, so values above 32767 come back negative.
        return (short) getInt(column);
    }

    @Override
    public String getString(int column) {
        return null;
    }

    @Override
    public int getType(int column) {
        return Cursor.FIELD_TYPE_INTEGER;
    }

    @Override
    public boolean isNull(int column) {
        return false;
    }
}
