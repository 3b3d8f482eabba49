/*
 * Shows a web page from the app's assets in a full-screen Gecko view, with the app acting as a TV
 * kiosk and an optional home screen around it. onCreate posts a delayed setup that builds the
 * static runtime, session and view, then loads the page and fades out the splash overlay once
 * loading reaches 90 percent. The page sends requests by navigating to URIs that contain marker
 * words. The navigation delegate intercepts and denies those loads, then plays alarm sounds or
 * enables, disables or checks home-app status, and sends results back to the page as javascript:
 * URIs. The lifecycle callbacks share the flags isFirstResume, isFilePickerActive and
 * wasInBackground, which decide on resume whether the session is reactivated or rebuilt after
 * standby. A file input opens the system picker, and onActivityResult completes the pending Gecko
 * result.
 */
package net.valnenia;

import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;

public class MainVALNENIA extends AppCompatActivity {

    /**
     * The page that every session built here loads, both at startup and after standby recovery; it
     * lives in the app's assets.
     */
    private final String appUrl = "resource://android/assets/index.html";
    /**
     * Set when the splash starts to fade; handleStandbyRecovery also reads it to decide whether a
     * rebuilt session needs a progress delegate.
     */
    private boolean hasRevealed = false;
    private View startScreen;
    /**
     * onActivityResult checks this request code before it routes a result to the pending file
     * prompt.
     */
    private static final int FILE_PICKER_REQUEST = 1;
    /**
     * The prompt waiting for the picker; onFilePrompt sets it together with mFileResponse, and
     * onActivityResult clears both together.
     */
    private GeckoSession.PromptDelegate.FilePrompt mFilePrompt;
    private GeckoResult<GeckoSession.PromptDelegate.PromptResponse> mFileResponse;
    /**
     * These are static, so they outlive this activity instance: a recreated activity reuses the
     * runtime and replaces the session and the view reference.
     */
    private static GeckoRuntime sRuntime;
    private static GeckoSession sSession;
    private static GeckoView sView;
    /**
     * A partial wake lock, acquired in onResume and released in onPause and onDestroy.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * True from the moment a file prompt opens until the next onResume, so leaving for the picker
     * does not count as going to the background.
     */
    private boolean isFilePickerActive = false;

    private MediaPlayer currentPlayer;
    private AudioManager audioManager;
    private AudioFocusRequest alarmFocusRequest;
    /**
     * The last sound requested, kept so the audio dialog's Test Sound button can replay it; 0
     * means no sound has been requested yet.
     */
    private int pendingSoundResId = 0;
    private AudioKind pendingAudioKind = AudioKind.MEDIA;
    /**
     * Set in onCreate and read by enableKioskMode on every resume.
     */
    private boolean isTvDevice = false;
    /**
     * Set in onPause and cleared only by handleStandbyRecovery.
     */
    private boolean wasInBackground = false;
    private boolean isFirstResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showMessage("بسم الله الرحمن الرحيم");

        // This must run before the first onResume, because enableKioskMode reads isTvDevice there.
        isTvDevice = isTvDevice(this);
        setupFullScreen();
        setupWakeLock();
        setContentView(R.layout.activity_main);
        startScreen = findViewById(R.id.splashOverlay);

        setupBackPressHandler();

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // elapsedRealtime counts milliseconds since boot, so a value under 60000 means the
        // activity started within a minute of boot; page setup then waits 5 s instead of 300 ms.
        if (SystemClock.elapsedRealtime() < 60000) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    showMessage("Valnenia Auto-Starting ... Kiosk-HomeApp");
                    // sView is first assigned here, so until this runnable runs it is null or
                    // still points at an earlier instance's view, which the check in onResume
                    // depends on.
                    sView = findViewById(R.id.zNview);
                    sView.setVisibility(View.INVISIBLE);
                    setupGeckoView(true);
                    // setupGeckoView has just replaced sSession, so this load and the focus call
                    // go to the new session.
                    sSession.loadUri(appUrl);
                    sSession.setFocused(true);
                }
            }, 5000);
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    sView = findViewById(R.id.zNview);
                    sView.setVisibility(View.INVISIBLE);
                    setupGeckoView(true);
                    sSession.loadUri(appUrl);
                    sSession.setFocused(true);
                }
            }, 300);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pause caused by the file picker is left out, so returning from the picker does not
        // trigger a full standby recovery.
        if (!isFilePickerActive) {
            wasInBackground = true;
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        // The session is made inactive while paused; onResume makes it active again or rebuilds
        // it.
        if (sSession != null) sSession.setActive(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (wakeLock != null && !wakeLock.isHeld()) {
            // Acquired with no timeout, so the lock stays held until the next onPause or
            // onDestroy.
            wakeLock.acquire();
        }

        // First resume, right after onCreate
        if (isFirstResume) {
            isFirstResume = false;
        }

        // File picker closed
        else if (isFilePickerActive) {
            isFilePickerActive = false;
            if (sSession != null) sSession.setActive(true);
        }

        // TV standby recovery, once this instance's delayed setup has attached its view;
        // before that, the setup itself builds the session.
        else if (wasInBackground && sView == findViewById(R.id.zNview)) {
            handleStandbyRecovery();
        }

        // Normal resume (home, alt-tab, etc.)
        else {
            if (sSession != null) sSession.setActive(true);
        }

        // Runs on every resume, so lock task mode is entered again after returning from the
        // picker, the settings screen or the home screen; it does nothing on devices that are not
        // TVs.
        enableKioskMode();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Any playing sound stops once the activity is no longer visible, and the player and audio
        // focus are released.
        stopCurrentAudio();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopCurrentAudio();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    private void setupFullScreen() {
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // Keeps the screen on and hides the status bar while this window is shown; the wake lock
        // separately keeps the CPU running.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
    }

    private void setupWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "VALNENIA:KeepAlive"
        );
    }

    private void setupBackPressHandler() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // Starts at 0, so the very first press can only show the hint.
            private long pressedTime;

            @Override
            public void handleOnBackPressed() {
                // A second press within 2000 ms of the previous one exits; presses at t=0 and
                // t=1500 exit, while presses at t=0 and t=2500 only show the hint again.
                if (pressedTime + 2000 > System.currentTimeMillis()) {
                    exitToTvHome(false);
                } else {
                    showMessage("اضغط مرة أخرى لغلق البرنامج\nPRESS BACK AGAIN TO EXIT");
                }
                // Updated on every press, so each press that only shows the hint restarts the 2 s
                // window.
                pressedTime = System.currentTimeMillis();
            }
        });
    }

    private void setupGeckoView(boolean withProgress) {

        // The previous session is closed before the static field is replaced.
        if (sSession != null) sSession.close();
        sSession = new GeckoSession();

        sSession.setContentDelegate(new GeckoSession.ContentDelegate() {});
        sSession.setPermissionDelegate(new ExamplePermissionDelegate());

        // setUserAgent writes into sSession, so it has to run after the new session is assigned.
        setUserAgent();

        // The settings are built on every call but only used the first time, because the runtime
        // is created once per process and reused after that.
        GeckoRuntimeSettings runtimeSettings = new GeckoRuntimeSettings.Builder()
                .consoleOutput(true)
                .javaScriptEnabled(true)
                .build();

        if (sRuntime == null) {
            sRuntime = GeckoRuntime.create(this, runtimeSettings);
        }

        sSession.open(sRuntime);

        sSession.setPromptDelegate(new MyPromptDelegate());
        // Needs sView to be assigned already, which the onCreate runnables do before they call
        // this method.
        sView.setSession(sSession);

        // Without a progress delegate, the session never triggers revealWithFade.
        if (withProgress) {
            sSession.setProgressDelegate(new GeckoSession.ProgressDelegate() {
                @Override
                public void onProgressChange(GeckoSession session, int progress) {
                    // hasRevealed is never reset, so the splash fades only once per instance.
                    // Recovery sessions get a progress delegate only while the splash still shows.
                    if (!hasRevealed && progress >= 90) {
                        hasRevealed = true;
                        runOnUiThread(() -> revealWithFade());
                    }
                }
            });
        }

        sSession.setNavigationDelegate(createNavigationDelegate());
    }

    /**
     * Leaves lock task mode; if this app is currently the default home, it launches another home
     * app so the user does not come back here, and it finishes the activity 2500 ms later in every
     * case.
     */
    private void exitToTvHome(boolean disableHomeApp) {
        try {
            stopLockTask();
        } catch (Exception ignored) {}

        try {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);

            PackageManager pm = getPackageManager();
            ResolveInfo currentHome = pm.resolveActivity(
                    homeIntent,
                    PackageManager.MATCH_DEFAULT_ONLY
            );

            // resolveActivity with MATCH_DEFAULT_ONLY gives the activity that HOME opens without a
            // chooser.
            boolean isValneniaHomeNow =
                    currentHome != null &&
                            currentHome.activityInfo.packageName.equals(getPackageName());

            if (isValneniaHomeNow) {
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                List<ResolveInfo> homeApps = pm.queryIntentActivities(homeIntent, 0);

                // Starts only the first home app from another package; if there is none, nothing
                // is launched and the activity still finishes.
                for (ResolveInfo info : homeApps) {
                    if (!info.activityInfo.packageName.equals(getPackageName())) {

                        Intent realHome = new Intent(Intent.ACTION_MAIN);
                        realHome.addCategory(Intent.CATEGORY_HOME);
                        realHome.setPackage(info.activityInfo.packageName);
                        realHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(realHome);
                        break;
                    }
                }
            }

            if (disableHomeApp) {
                // Clears this app's default-home choice, then tells the page through a javascript:
                // URI that disabling succeeded.
                getPackageManager().clearPackagePreferredActivities(getPackageName());
                sSession.loadUri("javascript:if(window.onHomeAppDisabled) window.onHomeAppDisabled(true);");
            }

        } catch (Exception ignored) {}

        // Scheduled even when a step above threw, because those exceptions are swallowed.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();   // clean Activity exit
            }
        }, 2500);
    }

    private void setUserAgent() {
        // Adds a fixed token to Gecko's default user agent; the override applies only to the
        // current session.
        String defaultUserAgent = GeckoSession.getDefaultUserAgent();
        defaultUserAgent += " Demo_Valnenia_App_4Android";
        sSession.getSettings().setUserAgentOverride(defaultUserAgent);
    }

    /**
     * Closes the session, detaches it from the view, and builds a new one, with a progress delegate
     * only if the page has not been revealed yet. It then reloads the page and clears
     * wasInBackground.
     */
    private void handleStandbyRecovery() {
        showMessage("Recovering from standby...");

        // Destroy broken Gecko Session
        if (sSession != null) {
            // sSession is set to null so setupGeckoView does not close it a second time, and the
            // view's session is released before the new one is attached.
            sSession.close();
            sSession = null;
            sView.releaseSession();
        }

        // Recreate GeckoView + Session
        setupGeckoView(!hasRevealed);

        // Reload the app
        sSession.loadUri(appUrl);
        sSession.setFocused(true);

        wasInBackground = false;
    }

    private boolean isTvDevice(Context context) {
        UiModeManager uiModeManager =
                (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // Only the television UI mode counts, so kiosk mode stays off in every other mode.
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    private void enableKioskMode() {
        if (!isTvDevice) {
            return;
        }

        ActivityManager am =
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // getLockTaskModeState needs API 23, so older devices never enter lock task mode; it is
        // started only when not already active, and a refusal is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE) {
                try {
                    startLockTask();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private GeckoSession.NavigationDelegate createNavigationDelegate() {
        return new GeckoSession.NavigationDelegate() {
            @Override
            public GeckoResult<AllowOrDeny> onLoadRequest(
                    GeckoSession session,
                    LoadRequest request
            ) {
                // A null URI becomes an empty string, so the checks below never meet null, and
                // such a load ends up allowed unless its target is a new window.
                String uri = request.uri != null ? request.uri : "";

                // The marker words are matched anywhere in the URI, in this order, so a URI
                // holding several markers triggers only the first; the load is denied so the page
                // stays where it is.
                if (uri.contains("valnenia_audio")) {
                    handleAudioRequest(uri);
                    return GeckoResult.fromValue(AllowOrDeny.DENY);
                }

                if (uri.contains("valnenia_enable_home")) {
                    handleEnableHomeApp();
                    return GeckoResult.fromValue(AllowOrDeny.DENY);
                }

                if (uri.contains("valnenia_disable_home")) {
                    handleDisableHomeApp();
                    return GeckoResult.fromValue(AllowOrDeny.DENY);
                }
                if (uri.contains("valnenia_check_home")) {
                    handleCheckHomeStatus();
                    return GeckoResult.fromValue(AllowOrDeny.DENY);
                }

                // A link that targets a new window goes to whatever app handles ACTION_VIEW for
                // it, and no second Gecko session is created.
                if (request.target == GeckoSession.NavigationDelegate.TARGET_WINDOW_NEW) {
                    openExternalBrowser(uri);
                    return GeckoResult.fromValue(AllowOrDeny.DENY);
                }

                return GeckoResult.fromValue(AllowOrDeny.ALLOW);
            }
        };
    }

    private void handleAudioRequest(String uri) {
        // The xfile query parameter selects a raw resource: ?xfile=audio_fajr plays
        // R.raw.audio_fajr, and a missing or unknown name falls back to R.raw.wteet.
        String sound = Uri.parse(uri).getQueryParameter("xfile");
        int resId;

        switch (sound != null ? sound : "") {
            case "audio_azan":   resId = R.raw.audio_azan;   break;
            case "audio_fajr":   resId = R.raw.audio_fajr;   break;
            case "alert1":     resId = R.raw.alert1;     break;
            case "short_azan":   resId = R.raw.short_azan;   break;
            case "short_iqama":  resId = R.raw.short_iqama;  break;
            case "wteet":      resId = R.raw.wteet;break;
            case "wbeeep":   resId = R.raw.wbeeep;   break;
            case "w1drop":   resId = R.raw.w1drop;   break;
            case "w3drop":   resId = R.raw.w3drop;   break;
            case "w3alerts":     resId = R.raw.w3alerts;     break;
            default:           resId = R.raw.wteet;    break;
        }

        // Every sound the page requests is an alarm, so it skips the volume and ringer check in
        // requestPlaySound.
        requestPlaySound(resId, AudioKind.ALARM);
    }

    private void requestPlaySound(int soundResId, AudioKind kind) {
        // Stored before any check, so the dialog's Test Sound button can retry exactly this
        // request.
        pendingSoundResId = soundResId;
        pendingAudioKind = kind;

        // Only MEDIA sounds are held back by a blocked state; ALARM sounds go straight to
        // playSound, where audio focus decides instead.
        if (isAudioBlocked() && kind == AudioKind.MEDIA) {
            onAudioBlocked();
            return;
        }

        playSound(soundResId, kind);
    }

    private void playSound(int soundResId, AudioKind kind) {
        // Stops and releases any current player and gives up held focus first, so only one sound
        // plays at a time.
        stopCurrentAudio();

        if (kind == AudioKind.ALARM) {
            // An alarm sound plays only if audio focus is granted; a refusal leads to the audio
            // dialog instead.
            if (!requestAlarmAudioFocus()) {
                onAudioBlocked();
                return;
            }
        }

        // MediaPlayer.create returns null when the resource cannot be prepared, and that is
        // handled the same way as blocked audio.
        currentPlayer = MediaPlayer.create(this, soundResId);
        if (currentPlayer == null) {
            onAudioBlocked();
            return;
        }

        // Every sound played here is tagged with alarm usage, which is the same usage
        // requestAlarmAudioFocus asks focus for.
        AudioAttributes attrs =
                new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();
        currentPlayer.setAudioAttributes(attrs);

        // Keeps the CPU running during playback, independent of the activity's own wake lock.
        currentPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);

        // A sound that plays to the end stores a confirmation in preferences, and from then on the
        // audio dialog is not shown.
        currentPlayer.setOnCompletionListener(mp -> {
            stopCurrentAudio();
            markAudioConfirmed();
        });

        // Returning true marks the error as handled, so the completion listener is not called as
        // well, and the confirmation is not recorded.
        currentPlayer.setOnErrorListener((mp, what, extra) -> {
            stopCurrentAudio();
            onAudioBlocked();
            return true;
        });

        currentPlayer.start();
    }

    private boolean isAudioBlocked() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int vol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        int mode = am.getRingerMode();
        // For example, a music volume of 0, or a silent or vibrate ringer mode, counts as blocked.
        return vol == 0 || mode != AudioManager.RINGER_MODE_NORMAL;
    }

    private void onAudioBlocked() {
        SharedPreferences prefs =
                getSharedPreferences("tv_audio", MODE_PRIVATE);

        // Once a single sound has completed, the dialog never appears again, even if later sounds
        // fail.
        if (prefs.getBoolean("confirmed", false)) {
            return;
        }

        showTvAudioDialog();
    }

    /**
     * The dialog cannot be cancelled, so the user must choose a button; Test Sound goes back
     * through requestPlaySound, so if the sound still fails, this dialog opens again.
     */
    private void showTvAudioDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Enable Audio for VALNENIA")
                .setMessage(
                        "This app requires sound to work correctly.\n\n" +
                                "Please enable audio and allow Valnenia to play sound."
                )
                .setCancelable(false)
                .setPositiveButton("Open Settings", (d, w) -> {
                    openTvAppSettings();
                })
                .setNegativeButton("Test Sound", (d, w) -> {
                    if (pendingSoundResId != 0) {
                        requestPlaySound(pendingSoundResId, pendingAudioKind);
                    }
                })
                .show();
    }

    private void openTvAppSettings() {
        Intent intent =
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI opens this app's own details page in system settings.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    private void markAudioConfirmed() {
        // apply() writes in the background; onAudioBlocked reads the same file and key.
        getSharedPreferences("tv_audio", MODE_PRIVATE)
                .edit()
                .putBoolean("confirmed", true)
                .apply();
    }

    private void stopCurrentAudio() {
        if (currentPlayer != null) {
            // isPlaying can throw IllegalStateException for a player in an error state; that
            // exception is ignored so release still runs.
            try {
                if (currentPlayer.isPlaying()) {
                    currentPlayer.stop();
                }
            } catch (IllegalStateException ignored) {}
            currentPlayer.release();
            currentPlayer = null;
        }
        // Runs on every stop, including when no player existed.
        abandonAlarmAudioFocus();
    }

    /**
     * MEDIA sounds are checked against volume and ringer mode, and ALARM sounds need audio focus;
     * the page only ever requests ALARM.
     */
    private enum AudioKind {
        MEDIA,
        ALARM
    }

    private boolean requestAlarmAudioFocus() {
        // audioManager is set in onCreate, so false here only happens if the system service was
        // unavailable.
        if (audioManager == null) return false;

        // On API 26 and later, the request object is kept in alarmFocusRequest so that exactly
        // that request can be abandoned later; older versions use the stream-based call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes attrs =
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build();

            alarmFocusRequest =
                    AudioFocusRequestFactory
                            .newBuilder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(attrs)
                            .setOnAudioFocusChangeListener(focusChange -> {
                            })
                            .build();

            return audioManager.requestAudioFocus(alarmFocusRequest)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        return audioManager.requestAudioFocus(
                null,
                AudioManager.STREAM_ALARM,
                AudioManager.AUDIOFOCUS_GAIN
        ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void abandonAlarmAudioFocus() {
        if (audioManager == null) return;

        // With no stored request, the else branch runs abandonAudioFocus(null) even on API 26 and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && alarmFocusRequest != null) {
            audioManager.abandonAudioFocusRequest(alarmFocusRequest);
            alarmFocusRequest = null;
        } else {
            audioManager.abandonAudioFocus(null);
        }
    }

    private void handleEnableHomeApp() {
        runOnUiThread(() -> {
            // If this app already resolves as the default home, the page is told true and no
            // dialog is shown.
            if (isValneniaDefaultHome()) {
                // Already enabled
                sSession.loadUri(
                        "javascript:if(window.onHomeAppStatus) window.onHomeAppStatus(true);"
                );
                return;
            }

            new AlertDialog.Builder(this)
                    .setTitle("AUTO-START on Boot - تشغيل تلقائي مع الجهاز")
                    .setMessage("\n\n1. Click OK --> and WAIT 3 seconds\u064d, app will close ...\n" +
                            "2. Press HOME  ⌂  on your TV remote-control \n"+
                            "3. Select --> Valnenia   ( this will start Valnenia app ... )\n" +
                            "4. Again in Valnenia app click on AUTO-START and click OK, \n" +
                            "5. Again Press HOME ⌂ and NOW Select --> Valnenia + ALWAYS \n\n\n" +
                            " Info : if your system did not show Home apps-list on screen, \n then you have to uninstall Valnenia, Re-install it and repeat again.")
                    .setCancelable(false)
                    .setPositiveButton("   OK   ", (dialog, which) -> {
                        try {
                            // Clears any default-home choice this app holds; a failure is ignored
                            // so the steps below still run.
                            getPackageManager().clearPackagePreferredActivities(getPackageName());
                        } catch (Exception ignored) {}

                        try { stopLockTask(); } catch (Exception ignored) {}
                        PackageManager pm = getPackageManager();
                        ComponentName component =
                                new ComponentName(this, MainVALNENIA.class);

                        // When OK is pressed at t=0, the component is disabled, re-enabled at
                        // about t=1000 ms, and the process exits at about t=1900 ms; DONT_KILL_APP
                        // keeps the process alive long enough for these delayed steps to run.
                        pm.setComponentEnabledSetting(
                                component,
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                PackageManager.DONT_KILL_APP
                        );
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            pm.setComponentEnabledSetting(
                                    component,
                                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                    PackageManager.DONT_KILL_APP
                            );
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                finishAffinity();
                                // Ending the process also discards the static runtime, session and
                                // view, so the next launch builds them again.
                                System.exit(0);
                            }, 900);

                        }, 1000);

                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        });
    }

    private void handleDisableHomeApp() {
        runOnUiThread(() -> {
            try {
                // OK calls exitToTvHome(true), which clears the default-home choice, tells the
                // page, and finishes the activity.
                new AlertDialog.Builder(this)
                        .setTitle("DISABLE AUTO-START - تعطيل التشغيل التلقائي")
                        .setMessage("\n\nسيتم إلغاء التشغيل التلقائي وإغلاق التطبيق \n" +
                                "This action will disable automatic startup and close the app \n\n")
                        .setCancelable(false)
                        .setPositiveButton("   OK   ", (dialog, which) -> {
                            exitToTvHome(true); // true = disable
                        })
                        .setNegativeButton("Cancel", null)
                        .show();

            } catch (Exception e) {
                // If the dialog could not be shown, the page is told that disabling failed.
                showMessage("Error-disabling_home_app: " + e.getMessage());
                sSession.loadUri(
                        "javascript:if(window.onHomeAppDisabled) window.onHomeAppDisabled(false);"
                );
            }

        });
    }

    private void handleCheckHomeStatus() {
        runOnUiThread(() -> {
            boolean isHome = isValneniaDefaultHome();
            // The boolean is concatenated in as the literal true or false, giving for example
            // onHomeAppStatus(false).
            sSession.loadUri(
                    "javascript:if(window.onHomeAppStatus) window.onHomeAppStatus(" + isHome + ");"
            );
        });
    }

    /**
     * Returns true only when the activity that HOME resolves to belongs to this package; a null
     * result or any exception gives false.
     */
    private boolean isValneniaDefaultHome() {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);

            ResolveInfo resolveInfo =
                    getPackageManager().resolveActivity(
                            intent,
                            PackageManager.MATCH_DEFAULT_ONLY
                    );

            if (resolveInfo != null && resolveInfo.activityInfo != null) {
                return resolveInfo.activityInfo.packageName
                        .equals(getPackageName());
            }
        } catch (Exception ignored) {}
        return false;
    }

    private void revealWithFade() {

        // Waits 1500 ms after the 90 percent mark, then fades the web view in and the splash out
        // over 900 ms each; setFillAfter keeps the final alpha values.
        sView.postDelayed(() -> {

            sView.setVisibility(View.VISIBLE);

            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(900);
            fadeIn.setFillAfter(true);
            sView.startAnimation(fadeIn);

            AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
            fadeOut.setDuration(900);
            fadeOut.setFillAfter(true);

            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}
                @Override public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    // The splash is set to GONE at the end so it stops covering the view and stops
                    // taking input.
                    startScreen.setVisibility(View.GONE);
                }
            });

            startScreen.startAnimation(fadeOut);

        }, 1500);
    }

    private void openExternalBrowser(String url) {
        try {
            // A URL that no installed app can open is ignored without any message.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Checking mFilePrompt ensures a result is only handled while a prompt is pending.
        if (requestCode == FILE_PICKER_REQUEST && mFilePrompt != null) {
            // A picked URI confirms the prompt; a cancel, an empty intent or a null URI dismisses
            // it, so the pending Gecko result is completed either way.
            if (resultCode == RESULT_OK && intent != null) {
                Uri uri = intent.getData();
                if (uri != null) {
                    mFileResponse.complete(mFilePrompt.confirm(getApplicationContext(), uri));
                    mFilePrompt = null;
                    mFileResponse = null;
                    return;
                }
            }
            mFileResponse.complete(mFilePrompt.dismiss());
            mFilePrompt = null;
            mFileResponse = null;
        }
    }

    public void showMessage(String message){
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Only file prompts are handled here; every other prompt uses the interface's default
     * behaviour.
     */
    private class MyPromptDelegate implements GeckoSession.PromptDelegate {
        @Override
        public GeckoResult<PromptResponse> onFilePrompt(
                GeckoSession session, FilePrompt prompt) {

            // Set before leaving for the picker, so the onPause that follows does not mark the
            // activity as backgrounded.
            isFilePickerActive = true;

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

            if (prompt.mimeTypes != null && prompt.mimeTypes.length > 0) {
                // Only the first accepted MIME type is passed on, and any other types the page
                // lists are dropped.
                intent.setType(prompt.mimeTypes[0]);
            } else {
                intent.setType("*/*");
            }

            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

            // Start the picker in the primary storage Images folder
            intent.putExtra(
                    DocumentsContract.EXTRA_INITIAL_URI,
                    Uri.parse("content://com.android.externalstorage.documents/document/primary:Images")
            );

            if (prompt.type == GeckoSession.PromptDelegate.FilePrompt.Type.MULTIPLE) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            }

            // Stored so onActivityResult can complete the same result the page is waiting on.
            mFilePrompt = prompt;
            mFileResponse = new GeckoResult<>();

            try {
                startActivityForResult(
                        Intent.createChooser(intent, "Select File"),
                        FILE_PICKER_REQUEST
                );
            } catch (Exception e) {
                // If the picker cannot start, the prompt is dismissed at once and the flag is
                // cleared, because no picker will return and reset it.
                showMessage("Could not open file picker");
                mFileResponse.complete(prompt.dismiss());
                isFilePickerActive = false;
            }

            return mFileResponse;
        }
    }
}
