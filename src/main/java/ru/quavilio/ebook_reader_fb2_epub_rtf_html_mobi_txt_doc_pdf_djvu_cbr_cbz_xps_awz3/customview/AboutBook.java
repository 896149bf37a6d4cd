/*
 * Book details card that binds a BookFile and its stored BookInfo to a fixed set of views, with
 * button taps going through AboutBookClickListener instances. setBook is the full entry point: it
 * resets all state, fills in and saves a missing SHA1, loads reading info and the book's file
 * paths, then draws toggles, progress, format line, file rows and cover. showBook is a lighter
 * refresh of paths, format and title only. The otherPaths list is shared state read by
 * refreshFiles and updateFormat, so it must be filled before either runs.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.ebook.util.AppUtils;

import c2.ImageLoader;

import f7.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import qa.LoadCallback;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.App;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.BookFile;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.BookInfo;

import repository.BookInfoRepository;

import wa.AboutBookClickListener;
import wa.AboutBookListener;

public class AboutBook extends ConstraintLayout {
    public ImageView previewImage;
    public ImageView favoriteButton;
    public ImageView readButton;
    public ImageView toReadButton;
    public LinearLayout filesContainer;
    public LinearLayout additionalContainer;
    public TextView docIdView;
    public TextView titleView;
    public TextView infoView;
    public TextView formatView;
    public TextView formatDescView;
    public TextView restoreView;
    public LinearLayout buttonsContainer;

    public BookInfo bookInfo;
    public BookFile book;
    /**
     * Every path of the current book, the book's own path first and then its additional paths from
     * the repository; final, so it is cleared and refilled rather than replaced.
     */
    public final ArrayList<String> otherPaths = new ArrayList<>();
    /**
     * Loader of the current cover, kept so reset can cancel a load started for a previous book.
     */
    public ImageLoader imageLoader;
    public LoadCallback loadCallback;
    public AboutBookListener listener;

    public List<String> getOtherPaths() {
        return otherPaths;
    }

    /** The host of the card's actions. */
    public void setListener(AboutBookListener listener) {
        this.listener = listener;
    }

    public AboutBook(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.about_book, this);
        previewImage = findViewById(R.id.ivAboutBookPreview);
        favoriteButton = findViewById(R.id.ivAboutBookFavorite);
        readButton = findViewById(R.id.ivAboutBookBookRead);
        toReadButton = findViewById(R.id.ivAboutBookToRead);
        // Delete, edit and share are kept as locals only: they need a click listener, but nothing
        // else in the card touches them.
        ImageView delete = findViewById(R.id.ivAboutBookDelete);
        ImageView edit = findViewById(R.id.ivAboutBookEdit);
        ImageView share = findViewById(R.id.ivAboutBookShare);
        filesContainer = findViewById(R.id.aboutBookFiles);
        additionalContainer = findViewById(R.id.aboutBookAdditional);
        docIdView = findViewById(R.id.tvAboutBookDocId);
        titleView = findViewById(R.id.tvAboutBookTitle);
        infoView = findViewById(R.id.tvAboutBookInfo);
        formatView = findViewById(R.id.tvAboutBookFormat);
        formatDescView = findViewById(R.id.tvAboutBookFormatDesc);
        restoreView = findViewById(R.id.tvAboutBookRestore);
        buttonsContainer = findViewById(R.id.aboutBookButtons);

// Рестор
        restoreView.setOnClickListener(new AboutBookClickListener(this, 0));

// Действия
        edit.setOnClickListener(new AboutBookClickListener(this, 1));
        delete.setOnClickListener(new AboutBookClickListener(this, 2));

// Избранное
        favoriteButton.setOnClickListener(new AboutBookClickListener(this, 3));

// Прочитал
        readButton.setOnClickListener(new AboutBookClickListener(this, 4));

// Прочитать
        toReadButton.setOnClickListener(new AboutBookClickListener(this, 5));

// Поделиться
        share.setOnClickListener(new AboutBookClickListener(this, 6));

// Форматы
        formatView.setOnClickListener(new AboutBookClickListener(this, 7));
    }


    /**
     * Builds one row per entry of otherPaths, numbered from 1, so after setBook or showBook the
     * book's own path is file 1. With no book set it returns without touching the existing rows.
     */
    public final void refreshFiles() {
        if (book == null) return;
        // Old rows go first; otherwise each refresh would append a second copy of every row.
        filesContainer.removeAllViews();
        for (int i = 0; i < otherPaths.size(); i++) {
            String filepath = otherPaths.get(i);
            View item = LayoutInflater.from(getContext()).inflate(R.layout.about_book_file_item, null, false);
            TextView tvAboutBookItemFile = item.findViewById(R.id.tvAboutBookItemFile);
            TextView tvAboutBookItemPath = item.findViewById(R.id.tvAboutBookItemPath);
            ImageView ivAboutBookItemMenu = item.findViewById(R.id.ivAboutBookItemMenu);

            tvAboutBookItemFile.setText(tvAboutBookItemFile.getContext().getString(R.string.file_number, i + 1));
            tvAboutBookItemPath.setText(filepath);
            // filepath is a new local on each pass, so each row's menu reports its own path;
            // listener is read at tap time, so one set later still receives taps.
            ivAboutBookItemMenu.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onFileMenu(filepath, v);
                }
            });
            // The row was inflated without a parent, so its root layout attributes are not
            // applied; width and height are set here to fill the width and wrap the content.
            item.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            filesContainer.addView(item);
        }
    }

    /**
     * Returns the card to its empty state: clears book, info and paths, unselects the three
     * toggles, empties the texts and rows, hides the additional section, restores the expand-more
     * arrow and the placeholder preview, and cancels and drops any cover loader.
     */
    public final void reset() {
        this.book = null;
        this.bookInfo = null;
        otherPaths.clear();
        favoriteButton.setSelected(false);
        readButton.setSelected(false);
        toReadButton.setSelected(false);
        infoView.setText(null);
        previewImage.setImageBitmap(null);
        filesContainer.removeAllViews();
        additionalContainer.setVisibility(View.GONE);
        formatView.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                VectorDrawableCompat.create(
                        getResources(),
                        R.drawable.ic_expand_more,
                        getContext().getTheme()
                ),
                null
        );
        previewImage.setImageDrawable(VectorDrawableCompat.create(
                previewImage.getResources(),
                R.drawable.ic_card_preview,
                previewImage.getContext().getTheme()
        ));
        if (imageLoader != null) {
            imageLoader.cancel();
            imageLoader = null;
        }
    }

    /**
     * Builds the format line from the extension, the formatted size and the count of otherPaths;
     * with no book it does nothing.
     */
    public final void updateFormat() {
        if (book == null) return;
        String extension = null;
        // The extension is the text after the last dot, upper-cased: "story.fb2" gives "FB2",
        // "a.tar.gz" gives "GZ". A name with no dot gets none, and the line then starts with the
        // size.
        if (book.getFilename().lastIndexOf(".") != -1) {
            extension = book.getFilename().substring(book.getFilename().lastIndexOf(".") + 1).toUpperCase();
        }

        String format;
        if (extension != null) {
            // Extension found
            format = String.format(Locale.getDefault(), "%s, %s, %s", extension, FileUtils.formatSize(book.getSize()), getContext().getString(R.string.files_count, otherPaths.size()));
        } else {
            // Extension not found
            format = String.format(Locale.getDefault(), "%s, %s", FileUtils.formatSize(book.getSize()), getContext().getString(R.string.files_count, otherPaths.size()));
        }

        formatView.setText(format);
        // The line under the format shows the book's primary path, not the additional ones.
        formatDescView.setText(book.getPath());
    }

    public final void updateReadingInfo() {
        // Returns early when the book or its info is missing or the page count is not positive;
        // that last check keeps the percentage below from dividing by zero.
        if (this.book == null || this.bookInfo == null || book.getMaxPages() <= 0) return;
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy, HH:mm", Locale.getDefault());
        String info;
        // A reading date of 0 is treated as never opened.
        if (this.bookInfo.getReadingDate() == 0) {
            info = getContext().getString(R.string.havent_read_yet);
        } else {
            // Integer division truncates: page 37 of 150 gives 3700 / 150 = 24, shown as "24%, "
            // followed by the last reading time in the dd MMMM yyyy, HH:mm pattern.
            info = String.format(
                    Locale.getDefault(),
                    "%d%%, %s",
                    this.bookInfo.getPage() * 100 / book.getMaxPages(),
                    sdf.format(new Date(this.bookInfo.getReadingDate())
                    ));
        }
        infoView.setText(info);
    }

    /**
     * Set data for book to show in Element View
     *
     * @param book - BookFile object
     */
    public void setBook(BookFile book) {
        // reset comes first, so no paths, loader or toggle states from the previous book survive.
        reset();
        this.book = book;

        // Try to get SHA1 by computing
        if (this.book != null && this.book.getSha1() == null) {
            String sha1 = AppUtils.computeSha1(new File(this.book.getPath()));
            if (sha1 != null) {
                this.book.setSha1(sha1);
                BookInfoRepository.getInstance().saveSha1(this.book.getPath(), sha1);
            }
        }

        this.bookInfo = BookInfoRepository.getInstance().getBookInfo(book);
        // The own path goes first, so the file numbering in refreshFiles starts with it.
        otherPaths.add(this.book.getPath());
        otherPaths.addAll(BookInfoRepository.getInstance().getAdditionalPaths(this.book));
        // Removed books show only the restore action; all other books show the action buttons
        // instead.
        if (this.book.isRemoved()) {
            restoreView.setVisibility(View.VISIBLE);
            buttonsContainer.setVisibility(View.GONE);
        } else {
            restoreView.setVisibility(View.GONE);
            buttonsContainer.setVisibility(View.VISIBLE);
        }
        favoriteButton.setSelected(this.book.isFavorite());
        readButton.setSelected(this.book.isBookRead());
        toReadButton.setSelected(this.book.isToRead());
        titleView.setText(this.book.getFilename());
        docIdView.setText(this.book.getSha1());
        // These three read book, bookInfo and otherPaths, so they have to run after all three are
        // set above.
        updateReadingInfo();
        updateFormat();
        refreshFiles();

        previewImage.setBackground(null);

        // Both loadCover and the new ImageLoader target previewImage, keyed by the book's file
        // name.
        FileUtils.loadCover(this.book.getFilename(), previewImage);

        if (imageLoader != null) {
            imageLoader.cancel();
        }
        // The loader is given the app's background executor and the main-thread handler.
        imageLoader = new ImageLoader(App.getBackgroundExecutor(), App.getMainThreadExecutor().handler);

        imageLoader.display(this.book.getFilename(), previewImage);
    }

    /**
     * Show current book metadata
     *
     * @param book BookFile
     */
    public final void showBook(BookFile book) {
        // Unlike setBook there is no reset, so info, toggles, the reading line and the cover stay
        // as they were. Only the paths, format line, file rows and title are redone, which is why
        // otherPaths is cleared by hand.
        this.book = book;
        this.otherPaths.clear();
        this.otherPaths.add(book.getPath());
        this.otherPaths.addAll(BookInfoRepository.getInstance().getAdditionalPaths(book));
        refreshFiles();
        updateFormat();
        titleView.setText(book.getFilename());
    }
}
