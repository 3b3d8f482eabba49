/* Stand-in for GeckoView's GeckoSessionSettings: no registry serves the browser engine. */
package org.mozilla.geckoview;

public final class GeckoSessionSettings {
    private String userAgentOverride;

    public void setUserAgentOverride(String userAgent) {
        userAgentOverride = userAgent;
    }

    public String getUserAgentOverride() {
        return userAgentOverride;
    }
}
