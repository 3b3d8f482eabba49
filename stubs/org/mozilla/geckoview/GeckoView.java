/*
 * Stand-in for GeckoView's view: no registry serves the browser engine, and this one draws
 * nothing. It holds the session it shows.
 */
package org.mozilla.geckoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class GeckoView extends FrameLayout {
    private GeckoSession session;

    public GeckoView(Context context) {
        super(context);
    }

    public GeckoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSession(GeckoSession session) {
        // Replaces any held session without the open-session check that makes GeckoView throw.
        this.session = session;
    }

    public GeckoSession releaseSession() {
        GeckoSession released = session;
        session = null;
        return released;
    }

    public GeckoSession getSession() {
        return session;
    }
}
