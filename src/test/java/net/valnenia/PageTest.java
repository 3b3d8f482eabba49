/*
 * Robolectric tests of the delegates the activity puts on its GeckoSession, and of its pause and
 * resume handling. The tests call the navigation, prompt and permission delegates directly and
 * read what the activity started through its shadow. A file prompt opens a chooser around an
 * ACTION_GET_CONTENT request, and its GeckoResult completes only when the picker's result comes
 * back. A plain pause and resume rebuilds the session as standby recovery, while the return from
 * the picker does not. The wake lock follows the same pause and resume.
 */
package net.valnenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.NavigationDelegate;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.FilePrompt;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.PromptResponse;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
    private static final Uri PICKED = Uri.parse("content://media/picked");
    private static final String SITE = "https://example.org/";
    private ActivityController<MainVALNENIA> controller;
    private MainVALNENIA activity;
    private GeckoSession session;

    @Before
    public void start() {
        controller = StartTest.launch();
        activity = controller.get();
        session = StartTest.session(activity);
    }

    private AllowOrDeny load(String uri, int target) {
        // poll(0) works only because the activity answers at once: this GeckoResult throws on a
        // result that is not complete.
        return session.getNavigationDelegate().onLoadRequest(session, new NavigationDelegate.LoadRequest(uri, target)).poll(0);
    }

    private GeckoResult<PromptResponse> filePrompt(String... mimeTypes) {
        // Asks for a single file; the result stays open until pickerAnswers delivers the picker's
        // outcome.
        return session.getPromptDelegate().onFilePrompt(session, new FilePrompt(FilePrompt.Type.SINGLE, mimeTypes));
    }

    /** The picker that the prompt started, answered after the pause that opening it caused. */
    private Intent pickerAnswers(int resultCode, Intent data) {
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The pause comes before the result and the resume after it, as when a picker closes; the
        // tests rely on this resume not counting as a return from standby.
        controller.pause();
        shadowOf(activity).receiveResult(chooser.intent, resultCode, data);
        controller.resume();
        // The GET_CONTENT request that the chooser wraps.
        return chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void newWindowLoadsOpenInAnExternalAppOthersAreAllowed() {
        // A load meant for a new window is denied and handed to an external app as ACTION_VIEW.
        assertEquals(AllowOrDeny.DENY, load(SITE, NavigationDelegate.TARGET_WINDOW_NEW));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(SITE, view.getDataString());
        assertEquals(AllowOrDeny.ALLOW, load(SITE, NavigationDelegate.TARGET_WINDOW_CURRENT));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // From here startActivity throws when no app resolves the intent; the load is still denied
        // and no exception reaches the caller.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(AllowOrDeny.DENY, load(SITE, NavigationDelegate.TARGET_WINDOW_NEW));
    }

    @Test
    public void filePromptConfirmsThePickedUriWithoutAStandbyRecovery() {
        GeckoResult<PromptResponse> result = filePrompt("image/png", "text/plain");
        Intent picker = pickerAnswers(Activity.RESULT_OK, new Intent().setData(PICKED));
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // Of several types, only the first is given to the picker.
        assertEquals("image/png", picker.getType());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_LOCAL_ONLY, false));
        assertEquals(PICKED, result.poll(0).uri);
        // The session is the same one and active, and only the two start-up toasts were shown, so
        // no standby recovery ran.
        assertSame(session, StartTest.session(activity));
        assertTrue(session.isActive());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void filePromptWithoutTypeOrAnswerIsDismissed() {
        GeckoResult<PromptResponse> cancelled = filePrompt();
        assertEquals("*/*", pickerAnswers(Activity.RESULT_CANCELED, null).getType());
        assertNull(cancelled.poll(0).uri);
        GeckoResult<PromptResponse> empty = filePrompt((String[]) null);
        assertEquals("*/*", pickerAnswers(Activity.RESULT_OK, new Intent()).getType());
        assertNull(empty.poll(0).uri);
    }

    @Test
    public void aChooserThatCannotStartDismissesThePromptAtOnce() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        GeckoResult<PromptResponse> result = filePrompt("image/*");
        // The chooser cannot start, so the prompt is dismissed at once with a toast, and the next
        // resume still recovers from standby.
        assertEquals("Could not open file picker", ShadowToast.getTextOfLatestToast());
        assertNull(result.poll(0).uri);
        controller.pause().resume();
        assertEquals("Recovering from standby...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyTheAppsOwnPageGetsContentAndMediaPermissionsWithTheFirstSources() {
        PermissionDelegate delegate = session.getPermissionDelegate();
        List<Object> granted = new ArrayList<>();
        // Android permissions are granted at once, and content permissions only for the app's own
        // page.
        delegate.onAndroidPermissionsRequest(session, new String[] {"android.permission.CAMERA"}, () -> granted.add("android"));
        assertEquals(PermissionDelegate.ContentPermission.VALUE_ALLOW,
                (int) delegate.onContentPermissionRequest(session, new PermissionDelegate.ContentPermission(StartTest.PAGE)).poll(0));
        assertEquals(PermissionDelegate.ContentPermission.VALUE_DENY,
                (int) delegate.onContentPermissionRequest(session, new PermissionDelegate.ContentPermission(SITE)).poll(0));

        PermissionDelegate.MediaSource video = new PermissionDelegate.MediaSource();
        PermissionDelegate.MediaSource audio = new PermissionDelegate.MediaSource();
        PermissionDelegate.MediaCallback callback = new PermissionDelegate.MediaCallback() {
            @Override
            public void grant(PermissionDelegate.MediaSource v, PermissionDelegate.MediaSource a) {
                granted.add(v);
                granted.add(a);
            }

            @Override
            public void reject() {
                granted.add("rejected");
            }
        };
        // The app's page gets the first of the two video sources and its one audio source, an
        // empty video list with a null audio list gives grant(null, null), and any other page is
        // rejected; together these build the expected list.
        PermissionDelegate.MediaSource[] videos = {video, new PermissionDelegate.MediaSource()};
        delegate.onMediaPermissionRequest(session, StartTest.PAGE, videos, new PermissionDelegate.MediaSource[] {audio}, callback);
        delegate.onMediaPermissionRequest(session, StartTest.PAGE, new PermissionDelegate.MediaSource[0], null, callback);
        delegate.onMediaPermissionRequest(session, SITE, videos, null, callback);
        assertEquals(Arrays.asList("android", video, audio, null, null, "rejected"), granted);
    }

    @Test
    public void resumeAfterStandbyRebuildsTheSessionAndReloadsThePage() {
        controller.pause().resume();
        assertEquals("Recovering from standby...", ShadowToast.getTextOfLatestToast());
        // A plain pause and resume closes the old session and opens a new one that loads the page
        // again.
        assertFalse(session.isOpen());
        GeckoSession rebuilt = StartTest.session(activity);
        assertTrue(rebuilt.isOpen());
        assertEquals(List.of(StartTest.PAGE), rebuilt.getLoadedUris());
    }

    @Test
    public void theWakeLockIsHeldOnlyWhileResumed() {
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        controller.pause();
        // Pausing releases the wake lock and makes the session inactive; resuming takes the lock
        // again.
        assertFalse(wakeLock.isHeld());
        assertFalse(session.isActive());
        controller.resume();
        assertTrue(wakeLock.isHeld());
    }
}
