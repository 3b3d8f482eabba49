/* Stand-in for GeckoView's AllowOrDeny: no registry serves the browser engine. */
package org.mozilla.geckoview;

public enum AllowOrDeny {
    ALLOW,
    DENY
}
