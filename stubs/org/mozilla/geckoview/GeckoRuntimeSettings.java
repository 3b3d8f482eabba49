/* Stand-in for GeckoView's GeckoRuntimeSettings: no registry serves the browser engine. */
package org.mozilla.geckoview;

public final class GeckoRuntimeSettings {
    boolean consoleOutput;
    boolean javaScriptEnabled;

    public static final class Builder {
        private final GeckoRuntimeSettings settings = new GeckoRuntimeSettings();

        public Builder consoleOutput(boolean enabled) {
            settings.consoleOutput = enabled;
            return this;
        }

        public Builder javaScriptEnabled(boolean enabled) {
            settings.javaScriptEnabled = enabled;
            return this;
        }

        public GeckoRuntimeSettings build() {
            return settings;
        }
    }
}
