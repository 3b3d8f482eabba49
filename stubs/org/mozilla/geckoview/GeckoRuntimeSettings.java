/*
 * Stand-in for GeckoView's GeckoRuntimeSettings: no registry serves the browser engine. Nothing
 * here logs or runs scripts, so the settings are taken and carry nothing.
 */
package org.mozilla.geckoview;

public final class GeckoRuntimeSettings {
    public static final class Builder {
        /**
         * Each option is dropped here, while GeckoView's builder stores it.
         */
        public Builder consoleOutput(boolean enabled) {
            return this;
        }

        public Builder javaScriptEnabled(boolean enabled) {
            return this;
        }

        public GeckoRuntimeSettings build() {
            return new GeckoRuntimeSettings();
        }
    }
}
