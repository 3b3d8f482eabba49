/*
 * Stand-in for GeckoView's GeckoSession: no registry serves the browser engine, so nothing here
 * renders a page or runs a script. loadUri asks the navigation delegate as the engine does, and
 * only an allowed load goes on: a resource://android/assets/ page is read from the app's assets,
 * then reported as fully loaded. Every load that goes on, javascript: ones included, is recorded
 * in getLoadedUris.
 */
package org.mozilla.geckoview;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GeckoSession {
    private static final String ASSETS = "resource://android/assets/";

    private final GeckoSessionSettings settings = new GeckoSessionSettings();
    private final List<String> loadedUris = new ArrayList<>();
    private GeckoRuntime runtime;
    private boolean active = true;
    private PermissionDelegate permissionDelegate;
    private PromptDelegate promptDelegate;
    private ProgressDelegate progressDelegate;
    private NavigationDelegate navigationDelegate;

    public static String getDefaultUserAgent() {
        return "Mozilla/5.0 (Android " + Build.VERSION.RELEASE + "; Mobile) Gecko Firefox";
    }

    public GeckoSessionSettings getSettings() {
        return settings;
    }

    public void open(GeckoRuntime runtime) {
        if (this.runtime != null) {
            throw new IllegalStateException("session is already open");
        }
        this.runtime = runtime;
    }

    public void close() {
        runtime = null;
    }

    public boolean isOpen() {
        return runtime != null;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void setFocused(boolean focused) {
        // nothing here takes key input
    }

    /**
     * Runs synchronously here, delegate answer and full progress included; GeckoView loads
     * asynchronously and reports progress later.
     */
    public void loadUri(String uri) {
        if (runtime == null) {
            throw new IllegalStateException("session is not open");
        }
        if (!uri.startsWith("javascript:") && navigationDelegate != null) {
            GeckoResult<AllowOrDeny> answer = navigationDelegate.onLoadRequest(this,
                    new NavigationDelegate.LoadRequest(uri, NavigationDelegate.TARGET_WINDOW_CURRENT));
            if (answer == null || answer.poll(0) != AllowOrDeny.ALLOW) {
                return;
            }
        }
        loadedUris.add(uri);
        if (uri.startsWith(ASSETS)) {
            try (InputStream page = runtime.context.getAssets().open(uri.substring(ASSETS.length()))) {
                while (page.read() != -1) {
                    // read the whole page
                }
            } catch (IOException e) {
                throw new IllegalStateException("no page at " + uri, e);
            }
            if (progressDelegate != null) {
                progressDelegate.onProgressChange(this, 100);
            }
        }
    }

    /** Every load that went on, oldest first. */
    public List<String> getLoadedUris() {
        return loadedUris;
    }

    /**
     * Drops the delegate, which GeckoView keeps and calls.
     */
    public void setContentDelegate(ContentDelegate delegate) {
        // nothing here reports page content
    }

    public void setPermissionDelegate(PermissionDelegate delegate) {
        permissionDelegate = delegate;
    }

    public PermissionDelegate getPermissionDelegate() {
        return permissionDelegate;
    }

    public void setPromptDelegate(PromptDelegate delegate) {
        promptDelegate = delegate;
    }

    public PromptDelegate getPromptDelegate() {
        return promptDelegate;
    }

    public void setProgressDelegate(ProgressDelegate delegate) {
        progressDelegate = delegate;
    }

    public void setNavigationDelegate(NavigationDelegate delegate) {
        navigationDelegate = delegate;
    }

    public NavigationDelegate getNavigationDelegate() {
        return navigationDelegate;
    }

    public interface ContentDelegate {
    }

    public interface ProgressDelegate {
        void onProgressChange(GeckoSession session, int progress);
    }

    public interface NavigationDelegate {
        int TARGET_WINDOW_CURRENT = 1;
        int TARGET_WINDOW_NEW = 2;

        GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request);

        class LoadRequest {
            public final String uri;
            public final int target;

            public LoadRequest(String uri, int target) {
                this.uri = uri;
                this.target = target;
            }
        }
    }

    public interface PermissionDelegate {
        void onAndroidPermissionsRequest(GeckoSession session, String[] permissions, Callback callback);

        GeckoResult<Integer> onContentPermissionRequest(GeckoSession session, ContentPermission permission);

        void onMediaPermissionRequest(GeckoSession session, String uri, MediaSource[] video,
                MediaSource[] audio, MediaCallback callback);

        interface Callback {
            void grant();
        }

        interface MediaCallback {
            void grant(MediaSource video, MediaSource audio);

            void reject();
        }

        class ContentPermission {
            public static final int VALUE_ALLOW = 1;
            public static final int VALUE_DENY = 2;

            /** The page that asks. */
            public final String uri;

            public ContentPermission(String uri) {
                this.uri = uri;
            }
        }

        /**
         * Empty here; GeckoView's MediaSource names the device and its kind.
         */
        class MediaSource {
        }
    }

    public interface PromptDelegate {
        GeckoResult<PromptResponse> onFilePrompt(GeckoSession session, FilePrompt prompt);

        /** The answer to a prompt: the picked file's URI, or null when it was dismissed. */
        class PromptResponse {
            /**
             * A public field here; GeckoView's PromptResponse exposes no such value.
             */
            public final Uri uri;

            PromptResponse(Uri uri) {
                this.uri = uri;
            }
        }

        class FilePrompt {
            public static class Type {
                public static final int SINGLE = 1;
                public static final int MULTIPLE = 2;
            }

            public final int type;
            public final String[] mimeTypes;

            public FilePrompt(int type, String[] mimeTypes) {
                this.type = type;
                this.mimeTypes = mimeTypes;
            }

            public PromptResponse confirm(Context context, Uri uri) {
                return new PromptResponse(uri);
            }

            public PromptResponse dismiss() {
                return new PromptResponse(null);
            }
        }
    }
}
