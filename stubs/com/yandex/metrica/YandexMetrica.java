package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AppMetrica SDK (the analytics service is not reachable here): sends nothing and
 * keeps the reported event names in memory.
 */
public class YandexMetrica {

    public static final List<String> events = new ArrayList<>();

    public static void activate(Context context, YandexMetricaConfig config) {
    }

    public static void enableActivityAutoTracking(Application application) {
    }

    public static void reportEvent(String name) {
        events.add(name);
    }

    public static void reportEvent(String name, Map<String, Object> attributes) {
        events.add(name);
    }
}
