/*
 * Ignores the context, which Play Core's factory uses.
 */
package com.google.android.play.core.missingsplits;

import android.content.Context;

/** Stand-in for Play Core's factory of the missing-splits manager. */
public class MissingSplitsManagerFactory {

    public static MissingSplitsManager create(Context context) {
        return new MissingSplitsManager();
    }
}
