/*
 * Wraps the PDF page view and handles password-protected files. When opening fails with a
 * PdfPasswordException, onError marks a password as provided and posts a delayed task for the
 * presenter. If no presenter is attached yet, it sets retryPending instead, and a later
 * retryOpenDocument call consumes that flag. setupPasswordLayout uses the same passwordProvided
 * flag to decide whether the password layout is shown.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.pdfreader;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.activity.d_2;

import com.google.android.material.datepicker.t_2;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;
import ru.quavilio.pdf.PdfPasswordException;

import ia.DjvuPageView;
import qa.PdfPresenterImpl;
import xa.BasePdfView;
import ya.BookInfoRepository;

public class PdfViewer extends BasePdfView {
    public static final int DEFAULT_STATE = 0;
    /**
     * Set only by onError when a password error arrives before a presenter exists, and cleared by
     * retryOpenDocument once its task has been posted.
     */
    public boolean retryPending = false;
    /**
     * Once true, setupPasswordLayout hides the password layout; nothing in this class sets it back
     * to false.
     */
    public boolean passwordProvided = false;
    public String filePassword = null;

    public PdfViewer(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void storeDocumentHash() {
        BookInfoRepository.getInstance().saveSha1(this.documentPath, documentFile.getSha1());
    }

    @Override
    public final void retryOpenDocument() {
        // If the presenter is not a PdfPresenterImpl, the ClassCastException is swallowed and
        // retryPending stays true, so a later call tries again.
        if (retryPending) {
            try {
                PdfPresenterImpl presenterImpl = (PdfPresenterImpl) presenter;
                // The 500 ms delay and the main looper of the presenter's context match the
                // password-error path in onError.
                new Handler(presenterImpl.context.getMainLooper()).postDelayed(new d_2(21, presenterImpl), 500L);
                retryPending = false;
            } catch (ClassCastException e) {
            }
        }
    }

    @Override
    public final void setFilePassword(final String filePassword) {
        this.filePassword = filePassword;
        // A null password keeps the earlier passwordProvided value, so clearing the password does
        // not bring the layout back.
        if (filePassword != null) {
            passwordProvided = true;
        }
    }

    @Override
    public final void setupPasswordLayout(final LinearLayout linearLayout) {
        linearLayout.setOnClickListener(new t_2(8, this));
        // The click listener is attached whether or not the layout ends up visible.
        if (!passwordProvided) {
            linearLayout.setVisibility(View.VISIBLE);
        } else {
            linearLayout.setVisibility(View.GONE);
        }
    }

    public String getFilePassword() {
        return filePassword;
    }

    @Override
    public final void onError(final Throwable th) {
        // Password errors never reach presenter.onDocumentError; they take the delayed-task path
        // instead.
        if (th instanceof PdfPasswordException) {
            passwordProvided = true;
            if (presenter != null) {
                try {
                    PdfPresenterImpl presenterImpl = (PdfPresenterImpl) presenter;
                    new Handler(presenterImpl.context.getMainLooper()).postDelayed(new d_2(21, presenterImpl), 500L);
                } catch (ClassCastException e) {
                }
            } else {
                // No presenter yet: retry once it is attached
                retryPending = true;
            }
        } else if (presenter != null) {
            presenter.onDocumentError();
        } else {
            // With no presenter attached, the error is only recorded in the errorPending flag
            // inherited from the base view.
            errorPending = true;
        }
    }

    @Override
    public final DjvuPageView inflateView(final Context context) {
        // The layout is inflated into doc_container, and the page view is then looked up by the
        // pdfView id inside it.
        View.inflate(context, R.layout.pdf_viewer, findViewById(R.id.doc_container));
        return findViewById(R.id.pdfView);
    }
}
