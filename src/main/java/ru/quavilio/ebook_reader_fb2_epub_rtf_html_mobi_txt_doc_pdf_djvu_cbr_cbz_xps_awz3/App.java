/*
 * Application startup: two process-wide executors are exposed through static getters, and onCreate
 * prepares the app for use. On devices below Android 10 it stops early when required splits are
 * missing. Otherwise it updates the security provider and builds a TLSv1.2 context, initializes
 * the preference store, font cache and dialogs, applies the saved night mode, and activates
 * analytics. PreferenceStore.init must run before the NIGHT_MODE read, because that read goes
 * through PreferenceStore.getInstance().
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3;

import android.os.Build;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.play.core.missingsplits.MissingSplitsManagerFactory;
import threading.BackgroundExecutor;
import threading.MainThreadExecutor;

import app.storage.FontCache;
import app.storage.PreferenceStore;
import app.ebook.util.Dialogs;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public class App extends MultiDexApplication {

    /**
     * Shared for the whole process. Every BookLoader that BookReader.open creates receives this
     * same background executor and the main-thread one below.
     */
    public static final BackgroundExecutor backgroundExecutor = new BackgroundExecutor();
    public static final MainThreadExecutor mainThreadExecutor = new MainThreadExecutor();

    public static BackgroundExecutor getBackgroundExecutor() {
        return backgroundExecutor;
    }

    public static MainThreadExecutor getMainThreadExecutor() {
        return mainThreadExecutor;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Below API 29 (Q), missing required splits show a toast and return at once. None of the
        // later setup in this method runs for that launch, including the preferences, fonts, night
        // mode and analytics.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (MissingSplitsManagerFactory.create(this).isMissingRequiredSplits()) {
                Toast.makeText(this, R.string.error_install_from_play, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // A failure in the provider install or the TLS setup is only printed, and startup carries
        // on with the steps below.
        try {
            ProviderInstaller.installIfNeeded(getApplicationContext());
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, null);
            sslContext.createSSLEngine();
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | NoSuchAlgorithmException |
                 KeyManagementException e) {
            e.printStackTrace();
        }

        PreferenceStore.init(this);
        FontCache.init(this);
        Dialogs.createInstance();
        // NIGHT_MODE defaults to false, so the app uses the day theme unless true has been stored.
        if (PreferenceStore.getInstance().getBoolean("NIGHT_MODE", false)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        // Creating an extended library configuration.
        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY").build();
        // Initializing the AppMetrica SDK.
        YandexMetrica.activate(getApplicationContext(), config);
        // Automatic tracking of user activity.
        YandexMetrica.enableActivityAutoTracking(this);
    }
}
