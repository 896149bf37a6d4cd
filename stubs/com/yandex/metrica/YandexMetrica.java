package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

import java.util.Map;

/** Stand-in for the AppMetrica SDK (the analytics service is not reachable here): sends nothing. */
public class YandexMetrica {

    /**
     * Does nothing here, whereas AppMetrica starts its reporter with this config.
     */
    public static void activate(Context context, YandexMetricaConfig config) {
    }

    public static void enableActivityAutoTracking(Application application) {
    }

    public static void reportEvent(String name) {
    }

    public static void reportEvent(String name, Map<String, Object> attributes) {
    }
}
