/*
 * Shared helpers for the app's Robolectric tests, and tests of how the activity starts. launch
 * builds the activity through setup and idles 5000 ms, which covers the longest delay before the
 * session is created. idle moves the main looper's clock and runs every task due by then. session
 * finds the GeckoView by R.id.zNview, and dialog returns the latest showing dialog after checking
 * its title.
 */
package net.valnenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    static final String PAGE = "resource://android/assets/index.html";

    /** Starts the app as the launcher does, shortly after boot, and lets its page load. */
    static ActivityController<MainVALNENIA> launch() {
        ActivityController<MainVALNENIA> controller = Robolectric.buildActivity(MainVALNENIA.class).setup();
        // This covers the delayed setup but not the reveal 3000 ms later, so after launch the
        // splash still covers the view.
        idle(5000);
        return controller;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static GeckoSession session(MainVALNENIA activity) {
        return ((GeckoView) activity.findViewById(R.id.zNview)).getSession();
    }

    /** The dialog on show, checked by its title, or null. */
    static AlertDialog dialog(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog still counts as the latest, so isShowing must be checked.
        if (dialog == null || !dialog.isShowing()) return null;
        TextView titleView = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(title, titleView.getText().toString());
        return (AlertDialog) dialog;
    }

    /**
     * Robolectric's clock starts near zero, so the activity takes this as a start just after boot.
     * There is no session until 5000 ms, then the page loads. The view stays hidden under the
     * splash for 3000 ms more, even though the session reports full progress during the load.
     */
    @Test
    public void startAtBootWaitsFiveSecondsThenRevealsThePage() {
        MainVALNENIA activity = Robolectric.buildActivity(MainVALNENIA.class).setup().get();
        assertEquals("بسم الله الرحمن الرحيم", ShadowToast.getTextOfLatestToast());
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        View splash = activity.findViewById(R.id.splashOverlay);
        GeckoView view = activity.findViewById(R.id.zNview);

        idle(4900);
        assertNull(view.getSession());
        idle(100);
        assertEquals("Valnenia Auto-Starting ... Kiosk-HomeApp", ShadowToast.getTextOfLatestToast());
        GeckoSession session = view.getSession();
        assertEquals(List.of(PAGE), session.getLoadedUris());
        assertTrue(session.getSettings().getUserAgentOverride().endsWith(" Demo_Valnenia_App_4Android"));
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertEquals(View.VISIBLE, splash.getVisibility());

        idle(3000);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.GONE, splash.getVisibility());
    }

    /**
     * With the clock 60 s past start, the session appears after only 300 ms, and one toast is
     * shown instead of two.
     */
    @Test
    public void startLaterWaitsThreeHundredMilliseconds() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        MainVALNENIA activity = Robolectric.buildActivity(MainVALNENIA.class).setup().get();
        GeckoView view = activity.findViewById(R.id.zNview);
        idle(250);
        assertNull(view.getSession());
        idle(50);
        assertEquals(List.of(PAGE), view.getSession().getLoadedUris());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void aPauseBeforeTheDelayedSetupStillRevealsThePage() {
        ActivityController<MainVALNENIA> controller = Robolectric.buildActivity(MainVALNENIA.class).setup();
        // Pausing and resuming before the delayed setup neither loads the page twice on the
        // session in use nor keeps the splash up.
        controller.pause().resume();
        idle(8000);
        MainVALNENIA activity = controller.get();
        assertEquals(List.of(PAGE), session(activity).getLoadedUris());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.zNview).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.splashOverlay).getVisibility());
    }
}
