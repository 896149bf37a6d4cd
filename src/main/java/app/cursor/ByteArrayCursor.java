/*
 * Presents a byte array as a one-column cursor named "value" with one row per byte; the integer
 * getters read the byte at the cursor's current position and ignore the column index.
 */
package app.cursor;

import android.database.AbstractCursor;
import android.database.Cursor;

public final class ByteArrayCursor extends AbstractCursor {

  public final byte[] bytes;

  public ByteArrayCursor(byte[] bytes) {
    this.bytes = bytes;
  }

  @Override public String[] getColumnNames() {
    return new String[] { "value" };
  }

  @Override public int getCount() {
    return bytes.length;
  }

  @Override public double getDouble(int columnIndex) {
    return 0;
  }

  @Override public float getFloat(int columnIndex) {
    return 0;
  }

  /**
   * Bytes are signed, so a stored 0xFF reads as -1 here and in getLong and getShort.
   */
  @Override public int getInt(int columnIndex) {
    return bytes[getPosition()];
  }

  @Override public long getLong(int columnIndex) {
    return bytes[getPosition()];
  }

  @Override public short getShort(int columnIndex) {
    return bytes[getPosition()];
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
