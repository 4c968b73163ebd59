package com.draretia.viewer;

import android.app.Activity;

// Phone hosting (screen share) is disabled: this stub reports it as unavailable.
final class AndroidHosting {
    static final boolean AVAILABLE = false;

    /**
     * Always throws, so callers must check AVAILABLE first.
     */
    static void open(Activity activity) {
        throw new UnsupportedOperationException();
    }

    static boolean isSharing() {
        return false;
    }
}
