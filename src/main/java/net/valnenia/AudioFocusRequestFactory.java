/*
 * Provides a builder for an audio focus request with the given gain type, on API 26 and later.
 */
package net.valnenia;

import android.annotation.TargetApi;
import android.media.AudioFocusRequest;

@TargetApi(26)
final class AudioFocusRequestFactory {
    private AudioFocusRequestFactory() {}

    static AudioFocusRequest.Builder newBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }
}
