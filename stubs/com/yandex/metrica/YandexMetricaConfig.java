package com.yandex.metrica;

/** Stand-in for the AppMetrica SDK's configuration (the analytics service is not reachable here). */
public class YandexMetricaConfig {

    /**
     * The key is dropped here; AppMetrica's builder keeps it.
     */
    public static Builder newConfigBuilder(String apiKey) {
        return new Builder();
    }

    public static class Builder {
        public YandexMetricaConfig build() {
            return new YandexMetricaConfig();
        }
    }
}
