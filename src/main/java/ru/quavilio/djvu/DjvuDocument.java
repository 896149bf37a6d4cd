/*
 * Holds per-document state for the DjVu core: the native pointer, a page-size cache, a metadata
 * map and the open file. The file is read one block after another through a FileChannel over the
 * ParcelFileDescriptor, with tell reporting the position.
 */
package ru.quavilio.djvu;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

import ru.quavilio.common.DocumentHandle;
import ru.quavilio.util.Size;

public class DjvuDocument implements DocumentHandle {

	private long djvu = 0;
	private Map<Integer,Size> mSizes = new HashMap<Integer,Size>();
	private Map<String,String> mMeta = new HashMap<String,String>();
	private boolean mIsMeta = true;
	private boolean mIsDelete = false;
	private ParcelFileDescriptor pfd;
	private FileDescriptor fd;
	private FileInputStream is;
	private FileChannel fc;
	private Uri uri;
	
	public boolean isMeta() {
		return true;
	}

	public boolean isDeleted() {
		return mIsDelete;
	}

	public void setDeleted(boolean deleted) {
		mIsDelete = deleted;
	}

	public void resetMeta() {
		mIsMeta = false;
	}

	public DjvuDocument(Uri uri,ParcelFileDescriptor pfd) {
		this.pfd = pfd;
		// A null descriptor throws NullPointerException here. The stream and its channel share one
		// position, so each read advances it.
		fd = pfd.getFileDescriptor();
		is = new FileInputStream(fd);
		fc = is.getChannel();
		this.uri = uri;
	}
	
	@Override
	public void setNativeDoc(long djvu) {
		this.djvu = djvu;
	}

	@Override
	public void close() {
		if (pfd != null) {
			try {
				// An IOException is ignored, and pfd is set to null so that a second close does
				// nothing.
				pfd.close();
			} catch (IOException e) {
			}
			pfd = null;
		}	
	}

	public Size size(int index) {
		return mSizes.get(index);
	}

	public void addSize(int index,Size size) {
		mSizes.put(index, size);
	}
	
	@Override
	public long nativeDoc() {
		return djvu;
	}

	public Map<String,String> meta() {
		return mMeta;
	}
	
	public byte[] read(int size) {
		// Reads up to size bytes from the current position and returns exactly the bytes read, or
		// null at end of file; size 4096 with 100 bytes left gives a 100-byte array. An
		// IOException is rethrown as RuntimeException.
		ByteBuffer bb = ByteBuffer.allocate(size);
		try {
			int read = fc.read(bb);
			if (read == -1) {
				return null;
			}
			bb.flip();
			byte[] block = new byte[read];
			bb.get(block, 0, read);
			return block;
		} catch (IOException e) {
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

	public Uri uri() {
		return uri;
	}
	
	
}
