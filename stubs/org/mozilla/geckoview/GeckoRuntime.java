/*
 * Stand-in for GeckoView's GeckoRuntime: no registry serves the browser engine. It keeps the
 * app's context, from which sessions read the bundled pages.
 */
package org.mozilla.geckoview;

import android.content.Context;

public final class GeckoRuntime {
    final Context context;

    private GeckoRuntime(Context context) {
        this.context = context;
    }

    public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
        // Ignores the settings, which GeckoView's runtime applies.
        return new GeckoRuntime(context);
    }
}
