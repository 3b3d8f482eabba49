/*
 * Answers GeckoView's permission requests for a session: Android runtime permissions are always
 * granted, while content and media requests are settled by one check, whether the requesting
 * page's URI starts with a fixed asset prefix.
 */
package net.valnenia;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;

/**
 * A simple permission delegate that grants all requested Android permissions, and content types
 * and media sources to the app's own bundled pages only
 */
public class ExamplePermissionDelegate implements GeckoSession.PermissionDelegate {

    /**
     * Matched as a plain string prefix, so any URI outside this path takes the deny or reject
     * branch.
     */
    private static final String APP_PAGES = "resource://android/assets/";

    @Override
    public void onAndroidPermissionsRequest(final GeckoSession session, final String[] permissions, final Callback callback) {
        // Grant i.e. camera and microphone permissions
        callback.grant();
    }

    /**
     * The result is already completed, holding ALLOW or DENY.
     */
    @Override
    public GeckoResult<Integer> onContentPermissionRequest(final GeckoSession session, final ContentPermission permission) {
        // Grant i.e. AUTOPLAY_INAUDIBLE, AUTOPLAY_AUDIBLE and other permissions to the app's pages
        return GeckoResult.fromValue(permission.uri.startsWith(APP_PAGES)
                ? GeckoSession.PermissionDelegate.ContentPermission.VALUE_ALLOW
                : GeckoSession.PermissionDelegate.ContentPermission.VALUE_DENY);
    }

    @Override
    public void onMediaPermissionRequest(final GeckoSession session, final String uri, final MediaSource[] video, final MediaSource[] audio, final MediaCallback callback) {
        if (!uri.startsWith(APP_PAGES)) {
            callback.reject();
            // Returning here keeps grant from also being called for a rejected request.
            return;
        }
        // Takes the first offered source of each kind; a null or empty array passes null, so an
        // audio-only request grants audio[0] with null video.
        callback.grant(video != null && video.length > 0 ? video[0] : null, audio != null && audio.length > 0 ? audio[0] : null);
    }
}
