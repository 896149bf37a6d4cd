package com.google.android.play.core.missingsplits;

/**
 * Stand-in for Play Core's missing-splits manager. The app here is one whole package, so no
 * split is ever missing.
 */
public class MissingSplitsManager {

    /** Whether the installation lacks required splits. */
    public boolean isMissingRequiredSplits() {
        return false;
    }
}
