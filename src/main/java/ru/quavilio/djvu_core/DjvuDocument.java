/*
 * Holds one opened DjVu file for the native core: its descriptor, a FileInputStream channel over
 * it, the native document handle, a per-page size cache and an editable key/value metadata map.
 * DjvuCore creates it in newDocument, stores the native handle through setNativeDoc, and then
 * fills the metadata map or turns metadata off with resetMeta. It calls close when another file
 * replaces this one. read and tell work on the channel's position, and each read moves that
 * position forward.
 */
package ru.quavilio.djvu_core;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

import ru.quavilio.doc_core.util.Size;

public class DjvuDocument implements IDjvuDocument {
  private long djvu;
  private FileInputStream is;
  private FileChannel fc;
  private Map<Integer, Size> mSizes;
  private Map<String, String> mMeta;
  private boolean mIsMeta;
  private boolean mIsDelete;
  private ParcelFileDescriptor pfd;
  private FileDescriptor fd;
  private Uri uri;


  public DjvuDocument(Uri uri, ParcelFileDescriptor fdesc) {
    djvu = 0L;
    mSizes = new HashMap<Integer, Size>();
    mMeta = new HashMap<String, String>();
    // Metadata starts enabled; only resetMeta turns it off.
    mIsMeta = true;
    mIsDelete = false;
    pfd = fdesc;
    fd = fdesc.getFileDescriptor();
    is = new FileInputStream(fd);
    fc = is.getChannel();
    this.uri = uri;
  }

  @Override
  public void close() {
    // Releases only the ParcelFileDescriptor; pfd is then set to null, so a second call does
    // nothing.
    if (pfd != null) {
      try {
        pfd.close();
      } catch (IOException e) {
      }
      pfd = null;
    }
  }


  public void addSize(int pageIndex, Size size) {
    mSizes.put(pageIndex, size);
  }

  public Size size(int pageIndex) {
    return mSizes.get(pageIndex);
  }

  @Override
  public long nativeDoc() {
    return djvu;
  }

  @Override
  public void setNativeDoc(long ref) {
    djvu = ref;
  }

  @Override
  public void setDeleted(boolean isDeleted) {
    mIsDelete = isDeleted;
  }

  @Override
  public boolean isDeleted() {
    return mIsDelete;
  }

  public Map<String, String> meta() {
    return mMeta;
  }

  public boolean isMeta() {
    return mIsMeta;
  }

  public void resetMeta() {
    mIsMeta = false;
  }


  /**
   * Reads up to size bytes from the channel's current position. Returns null at end of stream,
   * otherwise exactly the bytes read, which may be fewer than size.
   */
  public byte[] read(int size) {
    ByteBuffer buf = ByteBuffer.allocate(size);
    try {
      int bytesRead = fc.read(buf);
      if (bytesRead == -1) {
        return null;
      }
      ((Buffer) buf).flip();
      byte[] bytes = new byte[bytesRead];
      buf.get(bytes, 0, bytesRead);
      return bytes;
    } catch (IOException e) {
      // I/O failures are rethrown unchecked, so callers see a RuntimeException.
      throw new RuntimeException(e);
    }
  }

  public long tell() {
    try {
      return fc.position();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
  public Uri uri(){
    return uri;
  }
}
