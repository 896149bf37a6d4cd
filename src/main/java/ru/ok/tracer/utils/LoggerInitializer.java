/*
 * Provides an initializer with no dependencies whose create call returns the shared TracerLogger
 * instance.
 */
package ru.ok.tracer.utils;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import unnamed.ComponentInitializer;
import unnamed.TracerLogger;

public final class LoggerInitializer implements ComponentInitializer {
    @Override
    public List dependencies() {
        return Collections.emptyList();
    }

    @Override
    public Object create(Context context) {
        // The context is ignored, so every call returns that same instance.
        return TracerLogger.INSTANCE;
    }
}
