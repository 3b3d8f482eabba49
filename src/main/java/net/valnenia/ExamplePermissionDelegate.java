package net.valnenia;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;

/**
 * A simple permission delegate that grants all requested permissions or content types
 */
public class ExamplePermissionDelegate implements GeckoSession.PermissionDelegate {

    @Override
    public void onAndroidPermissionsRequest(final GeckoSession session, final String[] permissions, final Callback callback) {
        // Grant i.e. camera and microphone permissions
        callback.grant();
    }

    @Override
    public GeckoResult<Integer> onContentPermissionRequest(final GeckoSession session, final ContentPermission permission) {
        // Grant i.e. AUTOPLAY_INAUDIBLE, AUTOPLAY_AUDIBLE and other permissions
        return GeckoResult.fromValue(GeckoSession.PermissionDelegate.ContentPermission.VALUE_ALLOW);
    }

    @Override
    public void onMediaPermissionRequest(final GeckoSession session, final String uri, final MediaSource[] video, final MediaSource[] audio, final MediaCallback callback) {
        callback.grant(video != null && video.length > 0 ? video[0] : null, audio != null && audio.length > 0 ? audio[0] : null);
    }
}
