/*
 * Presents an int array as a one-column cursor named "value" with one row per element. The integer
 * getters read the element at the current position and ignore the column index, while the float,
 * double and string getters return fixed values.
 */
package app.cursor;

import android.database.AbstractCursor;
import android.database.Cursor;

public final class IntArrayCursor extends AbstractCursor {

  public final int[] values;

  public IntArrayCursor(int[] values) {
    this.values = values;
  }

  @Override public String[] getColumnNames() {
    return new String[] { "value" };
  }

  @Override public int getCount() {
    return values.length;
  }

  @Override public double getDouble(int columnIndex) {
    return 0;
  }

  @Override public float getFloat(int columnIndex) {
    return 0;
  }

  @Override public int getInt(int columnIndex) {
    return values[getPosition()];
  }

  @Override public long getLong(int columnIndex) {
    return values[getPosition()];
  }

  /**
   * The cast keeps only the low 16 bits, so 70000 reads as 4464.
   */
  @Override public short getShort(int columnIndex) {
    return (short) values[getPosition()];
  }

  @Override public String getString(int columnIndex) {
    return null;
  }

  @Override public int getType(int columnIndex) {
    return Cursor.FIELD_TYPE_INTEGER;
  }

  @Override public boolean isNull(int columnIndex) {
    return false;
  }
}
