package c2;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import java.util.concurrent.Executor;

import f7.FileUtils;

/** Reads a book's cached cover off the main thread and shows it; the placeholder stays when there is none. */
public class ImageLoader {

    public final Executor executor;
    public final Handler handler;
    public volatile boolean cancelled;

    public ImageLoader(Executor executor, Handler handler) {
        this.executor = executor;
        this.handler = handler;
    }

    public void display(String filename, ImageView view) {
        Context context = view.getContext();
        executor.execute(() -> {
            Bitmap cover = FileUtils.readCover(context, filename);
            if (cover != null) {
                handler.post(() -> {
                    if (!cancelled) {
                        view.setImageBitmap(cover);
                    }
                });
            }
        });
    }

    /** A cover still loading is not shown. */
    public void cancel() {
        cancelled = true;
    }
}
