/*
 * A log panel view that stays inert until its lifecycle owner reaches onCreate. onCreate inflates
 * the debug_logger layout, looks up its barrier, its two buttons and its RecyclerView, and wires
 * them to a LogAdapter. The clear button empties the adapter, and the copy button puts every log
 * entry on the clipboard. While the owner is resumed, logUpdater is posted to a main-thread
 * Handler, and onPause and onDestroy take it off again, so binding and adapter stay null until
 * onCreate has run.
 */
package io.github.obriza.debuglogger.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.i_2;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import adapter.LogAdapter;

import binding.DebugLoggerBinding;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;

import views.ViewLookup;

/**
 * View for display DebugLogger logs
 *
 */
public final class DebugLogger extends LinearLayout implements DefaultLifecycleObserver {

    public static final int INITIAL_VALUE = 0;
    /**
     * Null until onCreate finds all four views; if any is missing, onCreate throws instead of
     * leaving this half set.
     */
    public DebugLoggerBinding binding;
    public LogAdapter adapter;
    /**
     * Bound to the main looper, so the posted logUpdater runs on the UI thread that owns the
     * adapter and the views.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Handed to Handler.post, so it is a Runnable; the same instance must be used for post and
     * removeCallbacks, which match callbacks by identity.
     */
    public final i_2 logUpdater;

    /**
     * The context must be a LifecycleOwner, or the cast below throws ClassCastException. This view
     * registers itself as an observer of its lifecycle as soon as it is built.
     */
    public DebugLogger(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        // Set before addObserver, because registering with an owner that is already resumed
        // dispatches onCreate and onResume at once, and onResume posts this field.
        logUpdater = new i_2(13, this);
        ((LifecycleOwner) context).getLifecycle().addObserver(this);
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        // Inflated with attachToRoot false and then added by hand, so content is the layout's own
        // root and can be cast to ConstraintLayout below.
        View content =
            LayoutInflater.from(getContext()).inflate(R.layout.debug_logger, this, false);
        addView(content);

        // id of the view that is looked up, reported if it is missing
        int id = R.id.barrier_buttons;
        // Each lookup sets id first, so the exception names the first missing view; with the
        // barrier present but no btn_log_clear, for example, id is btn_log_clear when the chain
        // falls through.
        Barrier barrierButtons = (Barrier) ViewLookup.findChildViewById(content, R.id.barrier_buttons);
        if (barrierButtons != null) {
            id = R.id.btn_log_clear;
            Button btnLogClear = (Button) ViewLookup.findChildViewById(content, R.id.btn_log_clear);
            if (btnLogClear != null) {
                id = R.id.btn_log_copy;
                Button btnLogCopy = (Button) ViewLookup.findChildViewById(content, R.id.btn_log_copy);
                if (btnLogCopy != null) {
                    id = R.id.rv_logs;
                    RecyclerView rvLogs = (RecyclerView) ViewLookup.findChildViewById(content, R.id.rv_logs);
                    if (rvLogs != null) {
                        binding =
                            new DebugLoggerBinding(
                                (ConstraintLayout) content,
                                barrierButtons,
                                btnLogClear,
                                btnLogCopy,
                                rvLogs
                            );
                        // Created only after the binding exists, so a missing view leaves adapter
                        // null.
                        adapter = new LogAdapter();

                        ((RecyclerView) binding.rvLogs).setAdapter(this.adapter);

                        ((Button) binding.btnLogClear).setOnClickListener(view -> {
                            adapter.clearLogs();
                            Toast.makeText(getContext(), "Logs cleared", Toast.LENGTH_SHORT)
                                .show();
                        });
                        ((Button) binding.btnLogCopy).setOnClickListener(view -> {
                            // Any failure while copying, such as a null clipboard service, is only
                            // printed, and no toast appears.
                            try {
                                List<String> logs = adapter.getLogs();
                                // Below HONEYCOMB the click does nothing.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    ClipData clipData =
                                        ClipData.newPlainText("Logs", String.join("", logs));
                                    ClipboardManager clipboard =
                                        (ClipboardManager) getContext()
                                            .getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboard.setPrimaryClip(clipData);

                                    Toast.makeText(getContext(), "Copied", Toast.LENGTH_SHORT)
                                        .show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                        // Returning here skips the throw, which only the failed-lookup paths
                        // reach.
                        return;
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(content.getResources().getResourceName(id)));
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        // Each call posts logUpdater once more, and onPause or onDestroy removes it again.
        handler.post(logUpdater);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        // Removing callbacks when none are pending does nothing, so onPause and onDestroy can both
        // run in either order.
        handler.removeCallbacks(logUpdater);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        handler.removeCallbacks(logUpdater);
    }

    /**
     * onStart and onStop do nothing; the updater is tied to resume and pause only.
     */
    @Override
    public void onStart(LifecycleOwner owner) {
    }

    @Override
    public void onStop(LifecycleOwner owner) {
    }
}
