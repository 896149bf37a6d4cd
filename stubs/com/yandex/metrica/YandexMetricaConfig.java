package com.yandex.metrica;

/** Stand-in for the AppMetrica SDK's configuration (the analytics service is not reachable here). */
public class YandexMetricaConfig {

    public final String apiKey;

    public YandexMetricaConfig(String apiKey) {
        this.apiKey = apiKey;
    }

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder(apiKey);
    }

    public static class Builder {
        public final String apiKey;

        public Builder(String apiKey) {
            this.apiKey = apiKey;
        }

        public YandexMetricaConfig build() {
            return new YandexMetricaConfig(apiKey);
        }
    }
}
