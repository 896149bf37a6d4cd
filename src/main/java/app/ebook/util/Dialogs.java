/*
 * Shows the app's modal dialogs (book file rename, restore-purchases notice, page jump, bookmark
 * edit or delete, quote note edit) and reports their results through one shared listener.
 * createInstance must run before getInstance returns anything but null, and callers attach a
 * DialogListener with setListener and detach it with clearListener. Each dialog is built with
 * AlertDialog.Builder, shown, and then has its buttons tinted. Dialogs that check input replace
 * the positive button's click handler after show, so a failed check leaves the dialog open. Every
 * callback is skipped while the listener is null, so results and errors are then dropped without
 * notice.
 */
package app.ebook.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.io.File;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.BookFile;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.BookQuote;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.Bookmark;

public class Dialogs {

    /**
     * Null until createInstance runs; calling createInstance again swaps in a fresh object whose
     * listener is null, so a listener set on the old one gets no more callbacks.
     */
    public static Dialogs instance;

    /**
     * Read when a button is pressed, not when the dialog is shown, so the listener attached at
     * click time gets the result.
     */
    public DialogListener listener = null;

    public static Dialogs getInstance() {
        return instance;
    }

    public static void createInstance() {
        instance = new Dialogs();
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        this.listener = null;
    }

    /**
     * The dialog closes itself only after a move attempt or when the text is null; an empty name
     * or an existing target reports an error and keeps it open. Only the part before the last dot
     * is editable, and the original extension is appended again.
     */
    public void showRenameDialog(Activity activity, final BookFile bookFile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View v = LayoutInflater.from(activity).inflate(R.layout.dialog_rename_file, null, false);
        builder.setView(v);
        builder.setTitle(R.string.rename_file);
        builder.setNegativeButton(R.string.dialog_cancel, null);
        // A null handler here would let the button close the dialog; the handler set after show
        // replaces it, since getButton returns the buttons only once the dialog is shown.
        builder.setPositiveButton(R.string.rename, null);
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Looked up on the dialog after show; if the layout lacks the field, the dialog is closed
        // at once and nothing is reported.
        final EditText nameInput = dialog.findViewById(R.id.et_new_name);
        if (nameInput == null) {
            dialog.dismiss();
            return;
        }
        final String name;
        final String ext;
        // Splits at the last dot: "tale.fb2.zip" gives name "tale.fb2" and ext ".zip"; "notes"
        // gives ext ""; ".hidden" gives an empty name and ext ".hidden".
        if (bookFile.getFilename().lastIndexOf(".") == -1) {
            name = bookFile.getFilename();
            ext = "";
        } else {
            name = bookFile.getFilename().substring(0, bookFile.getFilename().lastIndexOf("."));
            ext = bookFile.getFilename().substring(bookFile.getFilename().lastIndexOf("."));
        }
        nameInput.setText(name);
        // Everything before the last slash, e.g. "/sdcard/Books/a.epub" gives "/sdcard/Books"; the
        // path must contain a slash, because lastIndexOf returning -1 makes substring throw.
        final String dirPath = bookFile.getPath().substring(0, bookFile.getPath().lastIndexOf("/"));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat
                .getColor(activity, R.color.colorAccent));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat
                .getColor(activity, R.color.colorAccent));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nameInput.getText() != null) {
                    // Only the trimmed text is tested for emptiness; the untrimmed text becomes
                    // the new name, so surrounding spaces are kept in the file name.
                    if (TextUtils.isEmpty(nameInput.getText().toString().trim())) {
                        if (listener != null) {
                            listener.onValidationError(R.string.error_empty_field);
                        }
                    } else {
                        File to = new File(dirPath, nameInput
                                .getText().toString() + ext);
                        // An existing target is reported and the dialog stays open, so moveFile is
                        // not called onto an existing file.
                        if (to.exists()) {
                            if (listener != null) {
                                listener.onValidationError(R.string.file_already_exists);
                            }
                        } else {
                            File from = new File(bookFile.getPath());
                            // Hashed before the move, while the file still sits at its old path,
                            // and handed to onFileRenamed together with the old and new BookFile.
                            String hash = AppUtils.computeSha1(from);
                            if (AppUtils.moveFile(from, to)) {
                                // Both paths are scanned so the media index learns of the removal
                                // at the old path and of the file at the new one.
                                MediaScannerConnection.scanFile(nameInput.getContext(), new String[]{from.getAbsolutePath()}, null, null);
                                MediaScannerConnection.scanFile(nameInput.getContext(), new String[]{to.getAbsolutePath()}, null, null);
                                Toast.makeText(nameInput.getContext(), R.string.rename_file_success, Toast.LENGTH_LONG).show();
                                BookFile newItem = new BookFile(to.getName(), to.getAbsolutePath());
                                if (listener != null) {
                                    listener.onFileRenamed(bookFile, newItem, hash);
                                }
                            } else {
                                Toast.makeText(nameInput.getContext(), R.string.error_rename_file, Toast.LENGTH_LONG).show();
                            }
                            // Reached after the move whether or not it worked; the toast has told
                            // the user the outcome, and the listener hears only about success.
                            dialog.dismiss();
                        }
                    }
                } else {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * A finishing activity is skipped because showing a window on it can fail. The dialog has only
     * a close button and reports nothing to the listener.
     */
    public void showRestorePurchasesDialog(final Activity activity) {
        if(activity.isFinishing()){
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View v = LayoutInflater.from(activity).inflate(R.layout.dialog_restore_purchases, null, false);
        builder.setView(v);
        builder.setNegativeButton(activity.getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat
                .getColor(activity, R.color.colorAccent));
    }

    public void showSelectPageDialog(Activity activity) {
        if(activity.isFinishing()){
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View v = LayoutInflater.from(activity).inflate(R.layout.dialog_select_page, null, false);
        builder.setView(v);
        builder.setTitle(activity.getString(R.string.select_page));
        final EditText pageInput = v.findViewById(R.id.et_page);
        // An empty handler is enough to create the button; the working handler replaces it after
        // show, because the default one would close the dialog even on bad input.
        builder.setPositiveButton(R.string.select, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //empty listener
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checks run in order and the first failure reports its message and keeps the
                // dialog open: "" fails as empty, "12a" as non-digits, "99999999999" passes the
                // digit check but overflows int in parseInt, and "0" fails the positive check.
                String inputText = pageInput.getText().toString();
                if (TextUtils.isEmpty(inputText)) {
                    if (listener != null) {
                        listener.onValidationError(R.string.error_empty_field);
                    }
                    return;
                }
                if (!TextUtils.isDigitsOnly(inputText)) {
                    if (listener != null) {
                        listener.onValidationError(R.string.error_digits_only);
                    }
                    return;
                }
                int num;
                try {
                    num = Integer.parseInt(inputText);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onValidationError(R.string.error_number_format);
                    }
                    return;
                }
                if (num <= 0) {
                    if (listener != null) {
                        listener.onValidationError(R.string.error_number_format);
                    }
                    return;
                }
                if (listener != null) {
                    // The user types a 1-based page and the listener gets a 0-based index, e.g. 5
                    // becomes 4; no upper bound is checked here, so the listener receives whatever
                    // number was typed.
                    listener.onPageSelected(num - 1);
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * isOnline is not used by the dialog itself and is passed back unchanged with an update or a
     * delete. Update is handled after show and closes the dialog only for a non-empty name.
     */
    public void showUpdateBookmarkDialog(Context  context, Bookmark.BookmarkData bookmarkData, boolean isOnline) {
        final int bookmarkId = bookmarkData.getId();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_update_bookmark, null, false);
        builder.setView(v);
        builder.setTitle(R.string.update_bookmark);
        final EditText text = v.findViewById(R.id.et_bookmark_name);
        text.setText(bookmarkData.getBookmarkName());
        builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // handled by the button's own click listener below
            }
        });
        // Delete goes through the builder's handler, so the dialog closes on its own after
        // onBookmarkDeleted, with no confirmation step.
        builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onBookmarkDeleted(bookmarkId, isOnline);
                }
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = text.getText().toString();
                // Only an exactly empty string is rejected; a name made of spaces passes and is
                // sent as typed.
                if (TextUtils.isEmpty(input)) {
                    if (listener != null) {
                        listener.onValidationError(R.string.error_empty_field);
                    }
                    return;
                }
                if (listener != null) {
                    listener.onBookmarkUpdated(bookmarkId, input, isOnline);
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * No check runs on the note, so it may be saved empty, which clears an existing note. Cancel
     * has an empty handler, but that button still closes the dialog by default.
     */
    public void showUpdateQuoteDialog(Context  context, BookQuote.QuoteData quoteData) {
        final int quoteId = quoteData.getId();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_update_quote, null, false);
        builder.setView(v);
        // TextUtils.isEmpty also returns true for null, so an absent or empty note gives the add
        // title and any other note gives the edit title.
        builder.setTitle(quoteData.getNote() == null || TextUtils.isEmpty(quoteData.getNote()) ? R.string.add_note : R.string.edit_note);
        final EditText noteInput = v.findViewById(R.id.et_quote_note);
        noteInput.setText(quoteData.getNote());
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // handled by the button's own click listener below
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = noteInput.getText().toString();
                if (listener != null) {
                    listener.onQuoteNoteUpdated(quoteId, input);
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Each callback carries the ids, flags or files the dialog was opened with, plus the user's
     * input.
     */
    public interface DialogListener {

        void onValidationError(int msgId);

        void onPageSelected(int page);

        void onBookmarkUpdated(int id, String bookmarkName, boolean isOnline);

        void onBookmarkDeleted(int bookmarkId, boolean isOnline);

        void onQuoteNoteUpdated(int id, String quoteNote);

        /**
         * hash is computeSha1's result for the file, taken before the move; newFile holds the
         * target's name and absolute path.
         */
        void onFileRenamed(BookFile oldFile, BookFile newFile, String hash);

    }
}
