/*
 * Robolectric tests of the app's home-launcher role and its exit paths. A second launcher is
 * registered with the shadow package manager so the app has another home to hand over to, and
 * launch(true) makes the app the preferred home before it starts. The page's commands
 * valnenia_check_home, valnenia_enable_home and valnenia_disable_home arrive as loads through the
 * session. Answers come back as javascript: loads, which the GeckoSession used here records. Other
 * tests cover the double back press and lock task mode on a television.
 */
package net.valnenia;

import static net.valnenia.StartTest.dialog;
import static net.valnenia.StartTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private static final String OTHER = "com.other.launcher";
    private static final String HINT = "اضغط مرة أخرى لغلق البرنامج\nPRESS BACK AGAIN TO EXIT";
    /**
     * MAIN with the HOME and DEFAULT categories added in installAnotherLauncher; the other
     * launcher and every preferred-home registration share it.
     */
    private final IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
    private PackageManager packageManager;
    private ComponentName self;
    private ActivityController<MainVALNENIA> controller;
    private MainVALNENIA activity;

    @Before
    public void installAnotherLauncher() {
        Context app = RuntimeEnvironment.getApplication();
        packageManager = app.getPackageManager();
        self = new ComponentName(app, MainVALNENIA.class);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName other = new ComponentName(OTHER, OTHER + ".Home");
        shadowOf(packageManager).addActivityIfNotPresent(other);
        shadowOf(packageManager).addIntentFilterForActivity(other, homeFilter);
    }

    private void launch(boolean isHome) {
        if (isHome) {
            // Registered before launch so the app is already the preferred home when it starts.
            packageManager.addPreferredActivity(homeFilter, IntentFilter.MATCH_CATEGORY_EMPTY, null, self);
        }
        controller = StartTest.launch();
        activity = controller.get();
    }

    private int preferredActivities() {
        // Counts the preferred activities of the app's own package; the two lists are filled but
        // never read.
        return packageManager.getPreferredActivities(new ArrayList<>(), new ArrayList<>(), activity.getPackageName());
    }

    private void click(String keyword) {
        StartTest.session(activity).loadUri("resource://android/assets/" + keyword);
    }

    private String lastLoad() {
        List<String> loads = StartTest.session(activity).getLoadedUris();
        return loads.get(loads.size() - 1);
    }

    @Test
    public void checkHomeStatusAnswersThePage() {
        launch(false);
        click("valnenia_check_home");
        assertEquals("javascript:if(window.onHomeAppStatus) window.onHomeAppStatus(false);", lastLoad());
        // Preferring the app after launch changes the next answer, so the status is read anew for
        // each command.
        packageManager.addPreferredActivity(homeFilter, IntentFilter.MATCH_CATEGORY_EMPTY, null, self);
        click("valnenia_check_home");
        assertEquals("javascript:if(window.onHomeAppStatus) window.onHomeAppStatus(true);", lastLoad());
    }

    @Test
    public void enableHomeWhenAlreadyHomeOnlyAnswersThePage() {
        launch(true);
        click("valnenia_enable_home");
        assertEquals("javascript:if(window.onHomeAppStatus) window.onHomeAppStatus(true);", lastLoad());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void enableHomeOkRestartsTheComponentAndCancelChangesNothing() {
        launch(false);
        // Another component of the same package is preferred, so the package holds one preference,
        // yet the app is not home and the dialog appears.
        packageManager.addPreferredActivity(homeFilter, IntentFilter.MATCH_CATEGORY_EMPTY, null,
                new ComponentName(activity, "net.valnenia.Other"));
        String title = "AUTO-START on Boot - تشغيل تلقائي مع الجهاز";
        click("valnenia_enable_home");
        dialog(title).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(1, preferredActivities());

        // Entering lock task first lets the test see that OK leaves it.
        activity.startLockTask();
        click("valnenia_enable_home");
        dialog(title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // OK cleared the package's preferences and disabled the app's component, which is enabled
        // again 1000 ms later.
        assertEquals(0, preferredActivities());
        assertFalse(shadowOf(activity).isLockTask());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(self));
        idle(1000);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packageManager.getComponentEnabledSetting(self));
        // The next step, 900 ms later, ends the process with System.exit: the test stops here.
    }

    @Test
    public void disableHomeOkStartsAnotherLauncherAndTellsThePage() {
        launch(true);
        activity.startLockTask();
        click("valnenia_disable_home");
        dialog("DISABLE AUTO-START - تعطيل التشغيل التلقائي").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(shadowOf(activity).isLockTask());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OTHER, started.getPackage());
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(0, preferredActivities());
        assertEquals("javascript:if(window.onHomeAppDisabled) window.onHomeAppDisabled(true);", lastLoad());
        // Finishing comes after 2400 ms and by 2500 ms from OK.
        idle(2400);
        assertFalse(activity.isFinishing());
        idle(100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeavesToTheTvHome() {
        launch(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(HINT, ShadowToast.getTextOfLatestToast());
        idle(2001);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // After 2001 ms the second press counts as a first one again and shows the hint anew: two
        // start-up toasts plus two hints make four.
        assertEquals(4, ShadowToast.shownToastCount());
        assertEquals(HINT, ShadowToast.getTextOfLatestToast());
        idle(1999);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // A third press 1999 ms after the second is within two seconds, so it starts the other
        // launcher, leaves the home preference in place and finishes the activity within 2500 ms.
        assertEquals(OTHER, shadowOf(activity).getNextStartedActivity().getPackage());
        assertEquals(1, preferredActivities());
        idle(2500);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onATvEveryResumeEntersLockTaskMode() {
        // The television mode is set before launch; after lock task is left, a pause and resume
        // enter it again.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        launch(false);
        assertTrue(shadowOf(activity).isLockTask());
        activity.stopLockTask();
        controller.pause().resume();
        assertTrue(shadowOf(activity).isLockTask());
    }

    @Test
    public void elsewhereResumeNeverLocks() {
        launch(false);
        controller.pause().resume();
        assertFalse(shadowOf(activity).isLockTask());
    }
}
