/*
 * Drives a home-screen widget that shows a list and a refresh button, and reruns a storage scan
 * whenever it updates. Both onUpdate and the ACTION_REFRESH broadcast go through updateWidget.
 * That method builds the RemoteViews, sets up the item-click template and the refresh intent,
 * binds the list to WidgetRemoteViewsService, and then scans the storage roots. The same views
 * object is changed and pushed again in both scan callbacks. Item clicks come back as
 * ACTION_ON_ITEM_CLICK broadcasts, and handleCommand opens MainActivity on the chosen file.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.storage.PreferenceStore;
import app.files.FileScanner;
import app.reader.common.util.StorageUtils;
import io.github.obriza.materialfilepicker.storage.StorageBean;
import utils.PermissionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.App;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.activity.MainActivity;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.BookFile;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * Only the "CLICK" command does anything. Null extras, an empty or unknown COMMAND, or a
     * missing ITEM are ignored without feedback. FLAG_ACTIVITY_NEW_TASK is needed because the
     * context here comes from a receiver, not an activity.
     */
    public final void handleCommand(Context context, Bundle extras) {
        if (extras != null) {
            String cmd = extras.getString("COMMAND");
            if (!TextUtils.isEmpty(cmd)) {
                switch (cmd) {
                    case "CLICK":
                        BookFile model = (BookFile) extras.getSerializable("ITEM");
                        if (model != null) {
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.setAction("ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.OPEN_WIDGET");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.fromFile(new File(model.getPath())));
                            context.startActivity(intent);
                        }
                        break;
                }
            }
        }
    }

    /**
     * RemoteViews cannot carry a Drawable object, so the drawable is drawn into an ARGB_8888
     * bitmap at its intrinsic size and sent as that bitmap. The drawable must report a positive
     * width and height, since createBitmap rejects sizes of zero or less.
     */
    public final void setImageDrawable(RemoteViews views, int id, Drawable d) {
        Bitmap bmp = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // A drawable's bounds default to empty, so without this call nothing would be drawn onto
        // the bitmap.
        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        d.draw(canvas);
        views.setImageViewBitmap(id, bmp);
    }

    public final void bindRemoteAdapter(RemoteViews views, Context context, int appWidgetId) {
        // Passes the widget id to the service so the factory it creates can tell which widget it
        // serves.
        Intent svc = new Intent(context, WidgetRemoteViewsService.class);
        svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        views.setRemoteAdapter(R.id.list_widget, svc);
    }

    public final void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);


        PreferenceStore.getInstance().remove("WIDGET_LIST");


        Intent onItemClick = new Intent(context, WidgetProvider.class);
        onItemClick.setAction("ACTION_ON_ITEM_CLICK");
        onItemClick.setData(Uri.parse(onItemClick.toUri(Intent.URI_INTENT_SCHEME)));
        // FLAG_MUTABLE is needed so each list item's fill-in intent can merge its COMMAND and ITEM
        // extras into this template. Request code 0 is shared by every widget instance.
        PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(context, 0, onItemClick, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        views.setPendingIntentTemplate(R.id.list_widget, onClickPendingIntent);


        Intent refresh = new Intent(context, WidgetProvider.class);
        refresh.setAction("ACTION_REFRESH");
        refresh.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The request code is the widget id, so each widget keeps its own PendingIntent. With one
        // shared code, FLAG_UPDATE_CURRENT would overwrite the extra, and every refresh button
        // would refresh the same widget.
        PendingIntent pendingRefresh = PendingIntent.getBroadcast(context, appWidgetId, refresh, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.iv_refresh, pendingRefresh);
        Drawable refreshDrawable = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_refresh, context.getTheme());
        if (refreshDrawable != null) {
            setImageDrawable(views, R.id.iv_refresh, refreshDrawable);
        }
        bindRemoteAdapter(views, context, appWidgetId);


        // Without storage permission no scan runs. The widget is still pushed with its click and
        // refresh wiring, so the user can tap refresh once permission is granted.
        if (PermissionUtils.hasStoragePermission(context)) {
            List<String> paths = new ArrayList<>();
            List<StorageBean> storageBeans = StorageUtils.getStorages(context);
            if (storageBeans != null) {
                for (StorageBean storageBean : storageBeans) {
                    paths.add(storageBean.getPath());
                }
            } else {
                // Falls back to primary external storage only when the storage list is null. An
                // empty list leads to scanning nothing.
                paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
            }
            FileScanner fileScanner = new FileScanner(App.getBackgroundExecutor(), App.getMainThreadExecutor());
            fileScanner.scan(paths, new FileScanner.ScanListener() {

                @Override
                public void onStart() {
                    // Hides refresh and shows the progress view, so the user cannot start a second
                    // scan from this button while one is running.
                    views.setViewVisibility(R.id.iv_refresh, View.GONE);
                    views.setViewVisibility(R.id.widget_progress, View.VISIBLE);
                    appWidgetManager.updateAppWidget(appWidgetId, views);
                }

                @Override
                public void onFinish() {
                    views.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                    views.setViewVisibility(R.id.widget_progress, View.GONE);
                    appWidgetManager.updateAppWidget(appWidgetId, views);
                    // updateAppWidget alone does not reload collection items, so the list factory
                    // is told to fetch its data again after the scan.
                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_widget);
                }
            });
        } else {
            Toast.makeText(context, R.string.widget_permission_error, Toast.LENGTH_LONG).show();
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (!TextUtils.isEmpty(action)) {
            switch (action) {
                case "ACTION_ON_ITEM_CLICK":
                    handleCommand(context, intent.getExtras());
                    break;
                case "ACTION_REFRESH":
                    // Stays 0 when the intent has no extras. If the extras lack the key, the value
                    // becomes INVALID_APPWIDGET_ID instead.
                    int appWidgetId = 0;
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                                AppWidgetManager.INVALID_APPWIDGET_ID);
                    }
                    updateWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
                    break;
            }
        }
        // Runs for every action so the standard widget broadcasts still reach onUpdate. The custom
        // actions above do not match those broadcasts.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Each widget is rebuilt separately, and each one starts its own scan.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
