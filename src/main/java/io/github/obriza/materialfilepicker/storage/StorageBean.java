/*
 * Holds a path, a second string, a flag and two long values, and makes them Parcelable so the
 * object can be passed between Android components.
 */
package io.github.obriza.materialfilepicker.storage;

import android.os.Parcel;
import android.os.Parcelable;

public class StorageBean implements Parcelable {
    public String path;
    public String b;
    public boolean c;
    public long d;
    public long e;

    public StorageBean() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other shifts every later value.
     */
    public StorageBean(Parcel in) {
        path = in.readString();
        b = in.readString();
        // The flag travels as one byte, 1 for true and 0 for false; any nonzero byte reads back as
        // true.
        c = in.readByte() != 0;
        d = in.readLong();
        e = in.readLong();
    }

    /**
     * Returns the same field as getPath.
     */
    public String a() {
        return path;
    }

    public String getPath() {
        return path;
    }

    public boolean d() {
        return c;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void e(long value) {
        this.e = value;
    }

    public void f(String value) {
        this.b = value;
    }

    public void setPath(String value) {
        this.path = value;
    }

    public void h(boolean value) {
        this.c = value;
    }

    public void i(long value) {
        this.d = value;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(b);
        dest.writeByte((byte) (c ? 1 : 0));
        dest.writeLong(d);
        dest.writeLong(e);
    }

    /**
     * Parcelable requires this static CREATOR; it rebuilds instances through the Parcel
     * constructor.
     */
    public static final Creator<StorageBean> CREATOR = new Creator<StorageBean>() {
        @Override
        public StorageBean createFromParcel(Parcel in) {
            return new StorageBean(in);
        }

        @Override
        public StorageBean[] newArray(int size) {
            return new StorageBean[size];
        }
    };
}
