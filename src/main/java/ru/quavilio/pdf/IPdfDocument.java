/*
 * A PDF document handle that, besides the native pointer, carries a filename plus flags for
 * deletion, editability and having forms.
 */
package ru.quavilio.pdf;

import ru.quavilio.common.DocumentHandle;

public interface IPdfDocument extends DocumentHandle {
	void setDeleted(boolean isDeleted);
	String getFilename();
	boolean isDeleted();
	void setEditable(boolean isEditable);
	void setFilename(String filename);
	@Override
	void setNativeDoc(long nativeDoc);
	@Override
	void close();
	boolean isHasForm();
	@Override
	long nativeDoc();
	boolean isEditable();
	void setHasForm(boolean hasForm);
}
