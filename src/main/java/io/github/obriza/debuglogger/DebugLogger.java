/*
 * Shows entries from the shared LogStore in a scrolling list, with buttons to clear and copy them.
 * The constructor casts the context to k_2 and hands itself on, so the view can only be used
 * inside such a context. onCreate inflates the layout and wires the list and buttons. onResume
 * starts a poll on the main thread that every two seconds moves the stored entries into the
 * adapter. onPause and c() stop that poll.
 */
package io.github.obriza.debuglogger;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.lifecycle.c_2;
import androidx.lifecycle.k_2;
import androidx.recyclerview.widget.RecyclerView;

import views.ViewLookup;

import java.util.ArrayList;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;

import logger.ClearClickListener;
import logger.CopyClickListener;
import logger.LogAdapter;
import logger.LogEntry;
import logger.LogStore;

import binding.DebugLoggerBinding;

public class DebugLogger extends LinearLayout implements c_2 {
    public static final int DEFAULT_INDEX = 0;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper and always reschedules itself, so one post keeps it going until its
     * callbacks are removed.
     */
    public final Runnable logPoller = new Runnable() {
        @Override
        public void run() {
            // Works on a snapshot so the shared list is not iterated while other threads append to
            // it; the copy and the removal below take the list's lock.
            ArrayList<LogEntry> entries;
            synchronized (LogStore.getInstance().entries) {
                entries = new ArrayList<>(LogStore.getInstance().entries);
            }
            // While logging is disabled, entries are neither shown nor removed, so they pile up in
            // the store until it is enabled.
            if (LogStore.getInstance().enabled && entries.size() > 0) {
                for (LogEntry entry : entries) {
                    adapter.items.add(entry);
                    adapter.g(adapter.items.size() - 1);
                }
                binding.rvLogs.f0(adapter.a() - 1);
                LogStore logStore = LogStore.getInstance();
                synchronized (logStore.entries) {
                    // Only the entries shown are removed; those appended since stay for the next run.
                    logStore.entries.removeAll(entries);
                }
            }
            handler.postDelayed(this, 2000);
        }
    };
    public DebugLoggerBinding binding;
    public LogAdapter adapter;

    /**
     * A context that does not implement k_2 fails here with a ClassCastException.
     */
    public DebugLogger(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((k_2) context).a().a(this);
    }

    @Override
    public void d() {
    }

    @Override
    public void c() {
        // The poller is removed before the binding is cleared, because a later run would
        // dereference the null binding.
        handler.removeCallbacks(logPoller);
        binding = null;
    }

    @Override
    public void b() {
    }

    @Override
    public void onCreate() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.debug_logger, this, false);
        addView(root);
        // id of the view that is looked up next; reported if it is missing
        int missingId = R.id.btnLogClear;
        // Each required view is checked in order and missingId follows along, so the exception
        // names the first one absent. For example, if btnLogClear exists but btnLogCopy does not,
        // missingId is btnLogCopy when the checks stop.
        Button btnLogClear = (Button) ViewLookup.findChildViewById(root, R.id.btnLogClear);
        if (btnLogClear != null) {
            missingId = R.id.btnLogCopy;
            Button btnLogCopy = (Button) ViewLookup.findChildViewById(root, R.id.btnLogCopy);
            if (btnLogCopy != null) {
                missingId = R.id.rvLogs;
                RecyclerView rvLogs = (RecyclerView) ViewLookup.findChildViewById(root, R.id.rvLogs);
                if (rvLogs != null) {
                    binding = new DebugLoggerBinding((LinearLayout) root, btnLogClear, btnLogCopy, rvLogs);
                    adapter = new LogAdapter();
                    binding.rvLogs.setAdapter(adapter);
                    binding.btnLogClear.setOnClickListener(new ClearClickListener(this));
                    binding.btnLogCopy.setOnClickListener(new CopyClickListener(this));
                    return;
                }
            }
        }
        String resourceName = root.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public void onResume() {
        handler.post(logPoller);
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(logPoller);
    }
}
