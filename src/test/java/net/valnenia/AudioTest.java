package net.valnenia;

import static net.valnenia.StartTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ActivityController<MainVALNENIA> controller;
    private MainVALNENIA activity;
    private ShadowAudioManager audio;

    @Before
    public void start() {
        // Set before launch so that players created during start-up are recorded too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        controller = StartTest.launch();
        activity = controller.get();
        audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
    }

    private void ask(String query) {
        StartTest.session(activity).loadUri("resource://android/assets/valnenia_audio" + query);
    }

    private static void soundsLast(int millis) {
        // Each later source lasts millis with no preparation delay; with no provider set, a source
        // has no media info and cannot be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(millis, 0));
    }

    private ShadowMediaPlayer lastPlayer() {
        return players.get(players.size() - 1);
    }

    private boolean confirmed() {
        // False until a sound has played to its end.
        return activity.getSharedPreferences("tv_audio", Context.MODE_PRIVATE).getBoolean("confirmed", false);
    }

    private static AlertDialog audioDialog() {
        return StartTest.dialog("Enable Audio for VALNENIA");
    }

    @Test
    public void pageAsksForASoundThatPlaysToItsEndAsAnAlarm() {
        soundsLast(1000);
        ask("?xfile=audio_fajr");
        // Only the page itself was loaded: the audio URI was denied as a load and acted on as a
        // command instead.
        assertEquals(List.of(StartTest.PAGE), StartTest.session(activity).getLoadedUris());
        ShadowMediaPlayer player = lastPlayer();
        assertEquals(R.raw.audio_fajr, player.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(AudioAttributes.USAGE_ALARM, player.getAudioAttributes().getUsage());
        assertEquals(AudioAttributes.USAGE_ALARM,
                audio.getLastAudioFocusRequest().audioFocusRequest.getAudioAttributes().getUsage());
        assertFalse(confirmed());

        // Exactly the 1000 ms duration completes playback, which releases the player, abandons
        // focus and sets the flag, with no dialog.
        idle(1000);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertTrue(audio.getLastAbandonedAudioFocusRequest() != null);
        assertTrue(confirmed());
        assertNull(audioDialog());
    }

    @Test
    public void missingOrUnknownNamesPlayWteetAndANewRequestStopsTheOldSound() {
        // A 60 s sound is still playing when each later request arrives, and each new request ends
        // it.
        soundsLast(60000);
        ask("?xfile=nothing");
        ShadowMediaPlayer first = lastPlayer();
        assertEquals(R.raw.wteet, first.getSourceResId());
        ask("");
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
        assertEquals(R.raw.wteet, lastPlayer().getSourceResId());
        ask("?xfile=w3alerts");
        assertEquals(R.raw.w3alerts, lastPlayer().getSourceResId());
    }

    @Test
    public void refusedFocusShowsTheDialogWhoseButtonsOpenSettingsAndTestTheSound() {
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        ask("?xfile=short_iqama");
        assertTrue(players.isEmpty());
        audioDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:net.valnenia", settings.getDataString());

        // The clip length and a granted focus answer are set before the negative button is
        // pressed, because that button retries the same sound at once.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        ask("?xfile=short_iqama");
        soundsLast(1000);
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        audioDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(R.raw.short_iqama, lastPlayer().getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayer().getState());
    }

    @Test
    public void aPlayerThatCannotBeCreatedOrFailsShowsTheDialogUntilConfirmed() {
        // No provider is set yet, so the player has no media info and the dialog shows; each
        // dialog is dismissed so that later checks see only a newly shown one.
        ask("?xfile=alert1");
        assertNull(lastPlayer().getMediaInfo());
        assertTrue(audioDialog().isShowing());
        audioDialog().dismiss();

        soundsLast(1000);
        ask("?xfile=alert1");
        ShadowMediaPlayer player = lastPlayer();
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertTrue(audioDialog().isShowing());
        audioDialog().dismiss();

        // Once a full play sets the flag, a refused focus request raises no new dialog.
        ask("?xfile=alert1");
        idle(1000);
        assertTrue(confirmed());
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        ask("?xfile=alert1");
        assertNull(audioDialog());
    }

    @Test
    public void stopAndDestroyStopTheSoundAndGiveFocusBack() {
        soundsLast(60000);
        ask("?xfile=wbeeep");
        ShadowMediaPlayer player = lastPlayer();
        // By the time the activity has paused and stopped, the 60 s sound has ended and focus was
        // abandoned.
        controller.pause().stop();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertTrue(audio.getLastAbandonedAudioFocusRequest() != null);
    }
}
