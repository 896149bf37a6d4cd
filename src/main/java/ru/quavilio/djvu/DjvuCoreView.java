/*
 * Keeps at most one document open by remembering the last handle from newDocument. Asking again
 * for the same Uri returns that handle, while a different Uri closes the old one first.
 */
package ru.quavilio.djvu;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import ru.quavilio.common.DocumentHandle;

public class DjvuCoreView extends DjvuCore {
	
	private DocumentHandle currentDoc = null;

	public DjvuCoreView(Context context) {
		super(context);
	}

	@Override
	public DocumentHandle newDocument(String name,Uri uri,ParcelFileDescriptor pfd,String messageIfPassword) {
		if (currentDoc != null) {
			DjvuDocument current = (DjvuDocument)currentDoc;
			if (current.uri().equals(uri))
				return currentDoc;
			
			super.closeDocument(currentDoc);
			currentDoc = null;
		}
		currentDoc = super.newDocument(name,uri,pfd,messageIfPassword);
		return currentDoc;
	}

	public DocumentHandle currentDoc() {
		return currentDoc;
	}

	/**
	 * Replaces the remembered handle without closing the previous one.
	 */
	public void setCurrentDoc(DocumentHandle doc) {
		currentDoc = doc;
	}
}
