package app.cursor;

import android.database.AbstractCursor;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * An implementation of {@link android.database.AbstractCursor} that has the values
 * of a single row specified in its constructor.
 */
public final class ValuesCursor extends AbstractCursor {

  /**
   * Constructs a {@code ValuesCursor} from the throwable's error type, message, and stacktrace.
   */
  public static ValuesCursor fromThrowable(Throwable t) {
    StringWriter sw = new StringWriter();
    // The full trace is written into sw and becomes the "stacktrace" column.
    t.printStackTrace(new PrintWriter(sw));
    return new ValuesCursor(
        new String[] { "error", "message", "stacktrace" },
        new Object[] { t.getClass().getSimpleName(), t.getMessage(), sw.toString() });
  }

  public final String[] columnNames;
  public final Object[] values;

  /**
   * Constructs a {@code ValuesCursor} from the columns and scalars specified.
   *
   * @param columnNames an array of column names
   * @param values an array of column values
   */
  public ValuesCursor(String[] columnNames, Object[] values) {
    // Names and values pair up by index, and every getter indexes values with the column index.
    if (columnNames.length != values.length) {
      throw new IllegalArgumentException("Names size = " + columnNames.length
          + "; values size = " + values.length);
    }
    this.columnNames = columnNames;
    this.values = values;
  }

  @Override public String[] getColumnNames() {
    return columnNames;
  }

  @Override public double getDouble(int columnIndex) {
    try {
      // A null, a boxed value of another type or an out-of-range index all yield 0 instead of
      // throwing. A stored Integer therefore reads as 0 here.
      return (Double) values[columnIndex];
    } catch (Throwable t) {
      return 0;
    }
  }

  @Override public float getFloat(int columnIndex) {
    try {
      return (Float) values[columnIndex];
    } catch (Throwable t) {
      return 0;
    }
  }

  @Override public int getInt(int columnIndex) {
    try {
      return (Integer) values[columnIndex];
    } catch (Throwable t) {
      return 0;
    }
  }

  @Override public long getLong(int columnIndex) {
    try {
      return (Long) values[columnIndex];
    } catch (Throwable t) {
      return 0;
    }
  }

  @Override public short getShort(int columnIndex) {
    try {
      return (Short) values[columnIndex];
    } catch (Throwable t) {
      return 0;
    }
  }

  @Override public String getString(int columnIndex) {
    // Unlike the numeric getters, an out-of-range index throws here.
    Object value = values[columnIndex];
    if (value == null) return null;
    return String.valueOf(value);
  }

  @Override public int getCount() {
    // There is always exactly one row, whatever the number of columns.
    return 1;
  }

  @Override public boolean isNull(int columnIndex) {
    return values[columnIndex] == null;
  }
}
