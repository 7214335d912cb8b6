package io.jalneren.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity {
    private static final String TAG = "OzzzAndroid";
    private static final int PERMISSION_REQUEST_CODE = 9;
    private static final int PHONE_CALL_PERMISSION_REQUEST = 11;
    private static final int NOTIFICATION_SYNC_PERMISSION_REQUEST = 15;

    private volatile boolean activityResumed;
    private volatile boolean assistantLaunchMode;
    private GlyphPlaybackController glyphPlaybackController;
    private boolean mainFrameErrorActive;
    private boolean pendingAssistantLaunch;
    private Runnable pendingMainFrameRetry;
    private PermissionRequest pendingPermissionRequest;
    private Runnable pendingWebRendererRecovery;
    private boolean phoneCallModeEnabled;
    private FrameLayout root;
    private boolean statusBusy;
    private boolean statusVisible;
    private boolean volumeButtonCaptureEnabled;
    private boolean wakeWordSetupRequested;
    private boolean webBackDispatchPending;
    private boolean webContentReady;
    private boolean webRendererNeedsRecovery;
    private int webRendererRecoveryCount;
    private WebView webView;
    private long webViewGeneration;

    /**
     * A single thread runs background tasks one at a time, in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable assistantBackgroundStopRunnable = new Runnable() {
        @Override public void run() {
            // Clear the flag before finishing. The cancel call inside
            // finishAssistantAfterBackground then returns early, and the cancellation hook does
            // not fire for a stop that actually ran.
            assistantBackgroundStopScheduled = false;
            finishAssistantAfterBackground();
        }
    };
    private boolean assistantBackgroundStopScheduled;
    private String[] pendingPermissionResources = new String[0];
    private String statusTitleText = "";
    private String statusBodyText = "";
    private String pendingScreenRecordingOptionsJson = "{}";
    private String pendingRealtimeCallSessionJson = "{}";
    private volatile String activeAssistantLaunchLease = "";

    private void cancelDeferredAssistantBackgroundStop(String reason) {
        // Without this early return, the cancellation hook would fire even when no stop was
        // scheduled.
        if (!assistantBackgroundStopScheduled) return;
        assistantBackgroundStopScheduled = false;
        mainHandler.removeCallbacks(assistantBackgroundStopRunnable);
        onDeferredAssistantBackgroundStopCancelled();
        Log.i(TAG, "Cancelled deferred assistant background cleanup after " + reason);
    }

    private void finishAssistantAfterBackground() {
        // Back in the foreground, or only recreating for a configuration change, means the
        // assistant session must survive.
        if (!assistantLaunchMode || activityResumed || isChangingConfigurations()) return;
        cancelDeferredAssistantBackgroundStop("assistant_backgrounded");
        stopNativeRealtimeCall("assistant_backgrounded");
        dismissSystemAssistantSession("assistant_backgrounded");
        assistantLaunchMode = false;
        activeAssistantLaunchLease = "";
        // finishAndRemoveTask also drops the assistant task from recents.
        if (!isFinishing()) finishAndRemoveTask();
    }

    @Override public void onBackPressed() {
        if (assistantLaunchMode) {
            cancelDeferredAssistantBackgroundStop("assistant_back");
            stopNativeRealtimeCall("assistant_back");
            dismissSystemAssistantSession("assistant_back");
            assistantLaunchMode = false;
            activeAssistantLaunchLease = "";
            finishAndRemoveTask();
            return;
        }

        final WebView backWebView = webView;
        if (backWebView != null && webContentReady && !webBackDispatchPending) {
            final long dispatchGeneration = webViewGeneration;
            // While a page result is outstanding, a further Back press skips the page and goes
            // straight to default navigation instead of queuing a second evaluation.
            webBackDispatchPending = true;
            try {
                backWebView.evaluateJavascript(
                    "(function(){try{var handler=window.__ozzzHandleAndroidBack;" +
                    "return typeof handler==='function'&&handler()===true;}catch(error){return false;}})()",
                    result -> {
                        // The result arrives asynchronously, so a renderer recovery or onDestroy
                        // may have replaced the WebView by then. The generation check drops
                        // results from a WebView that is no longer current.
                        if (backWebView != webView || dispatchGeneration != webViewGeneration) return;
                        webBackDispatchPending = false;
                        // evaluateJavascript reports the value JSON-encoded, so only a handler
                        // that returned exactly true yields "true". Any other result, including
                        // null, falls back to the default Back.
                        if (!"true".equals(result)) performDefaultBackNavigation();
                    });
                return;
            } catch (RuntimeException error) {
                webBackDispatchPending = false;
                Log.w(TAG, "Could not offer Android Back to the WebView", error);
            }
        }
        performDefaultBackNavigation();
    }

    private void performDefaultBackNavigation() {
        // The asynchronous Back result may arrive after finishing has started.
        if (isFinishing()) return;
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override protected void onDestroy() {
        releaseAssistantInteractorLiveness();
        setNativePlaybackAwake(false);
        setPhoneCallModeEnabled(false);
        if (glyphPlaybackController != null) glyphPlaybackController.destroy();
        unregisterAudioDeviceCallback();
        unregisterScreenRecordingStatusReceiver();
        unregisterRealtimeCallStatusReceiver();
        unregisterWakeWordStatusReceiver();
        unregisterUpdateDownloadReceiver();
        cancelMainFrameRetry();
        cancelWebRendererRecovery();
        if (webView != null) {
            // Bump the generation before tearing down, so pending client callbacks and
            // back-dispatch results tied to this WebView see a mismatch and do nothing.
            webViewGeneration++;
            webView.stopLoading();
            webView.removeAllViews();
            if (root != null) root.removeView(webView);
            webView.destroy();
            webView = null;
        }
        // shutdownNow interrupts a running task and discards queued ones.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (shouldCaptureVolumeButton(event)) {
            dispatchVolumeButtonToWeb(event);
            return true;
        }
        if (shouldCapturePhoneCallRecordButton(event)) {
            dispatchPhoneCallRecordButtonToWeb(event);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN counts as an interaction, giving one call per gesture.
        if (event != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            AndroidPassivePresenceGate.noteUserInteraction(this);
            if (!AnnouncementSessionService.confirmPresenceIfWaiting()) {
                offerPendingNotificationAnnouncement(false);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 10) {
            dispatchWebEvent("ozzz:native-notification-permission", ReminderScheduler.notificationState(this));
            return;
        }

        if (requestCode == NOTIFICATION_SYNC_PERMISSION_REQUEST) {
            // Clear the pending flag first so it is reset on every outcome. An empty result, as
            // when the request is interrupted, leaves allGranted true and shows no toast.
            NotificationExpectationReadiness.setPermissionRequestPending(false);
            boolean allGranted = true;
            for (int index = 0; index < grantResults.length; index++) {
                boolean granted = grantResults[index] == PackageManager.PERMISSION_GRANTED;
                allGranted = allGranted && granted;
                // Guard against permissions being shorter than grantResults.
                if (index < permissions.length) {
                    // A denied permission that needs no rationale is recorded as not askable
                    // again.
                    boolean canAskAgain = granted || shouldShowRequestPermissionRationale(permissions[index]);
                    NotificationExpectationReadiness.notePermissionResult(
                        this,
                        permissions[index],
                        granted,
                        canAskAgain
                    );
                }
            }
            if (!allGranted) {
                Toast.makeText(
                    this,
                    "Notification announcements are not ready. Open Ozzz settings to repair missing permissions.",
                    Toast.LENGTH_LONG
                ).show();
            }
            return;
        }

        if (requestCode == PHONE_CALL_PERMISSION_REQUEST) {
            applyPhoneCallModeRuntime();
            dispatchBluetoothAudioRouteState();
            return;
        }

        if (requestCode == 13) {
            // An empty result, as after an interrupted request, counts as denied.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                requestNativeScreenRecordingConsent(pendingScreenRecordingOptionsJson);
            } else {
                dispatchScreenRecordingBridgeStatus(
                    "error",
                    "microphone_permission_denied",
                    "Microphone permission was denied for native screen recording."
                );
            }
            return;
        }

        if (requestCode == 14) {
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                startNativeRealtimeCallService(pendingRealtimeCallSessionJson);
            } else {
                dispatchRealtimeCallBridgeStatus(
                    "error",
                    "microphone_permission_denied",
                    "Microphone permission was denied for native realtime."
                );
            }
            return;
        }

        if (requestCode == 17) {
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                continueWakeWordEnableSetup(true);
            } else {
                wakeWordSetupRequested = false;
                RealtimeCallService.setWakeWordPreference(this, false);
                stopWakeWordListening();
                Toast.makeText(
                    this,
                    "Microphone access is required to listen locally for “Ozz”.",
                    Toast.LENGTH_LONG
                ).show();
                // When no rationale is needed after a denial, the dialog will not reappear, so
                // send the user to the app's settings.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) openAppPermissionSettings();
            }
            return;
        }

        if (requestCode == 18) {
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                continueWakeWordEnableSetup(true);
            } else {
                wakeWordSetupRequested = false;
                Toast.makeText(
                    this,
                    "Ozzz will not listen invisibly. Use “Turn listening notice on” when you are ready to allow notifications.",
                    Toast.LENGTH_LONG
                ).show();
                dispatchWakeWordState();
            }
            return;
        }

        if (requestCode != PERMISSION_REQUEST_CODE) return;
        PermissionRequest request = pendingPermissionRequest;
        if (request == null) return;
        String[] resources = pendingPermissionResources;
        // Clear the pending request before answering it, so each request is granted or denied
        // exactly once.
        pendingPermissionRequest = null;
        pendingPermissionResources = new String[0];
        String[] grantable = grantableMediaResources(resources);
        // Only the resources grantableMediaResources returns are granted. If none remain, the
        // whole request is denied.
        if (grantable.length > 0) request.grant(grantable);
        else request.deny();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 12) {
            handleScreenRecordingConsentResult(resultCode, data);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        statusVisible = false;
        statusBusy = false;
        statusTitleText = "";
        statusBodyText = "";

        root = new FrameLayout(this);
        root.setFitsSystemWindows(false);
        // Padding is forced to zero and the insets are forwarded to the page instead. They are
        // returned unconsumed so children still receive them.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets safeArea = insets.getInsets(
                WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
            );
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            view.setPadding(0, 0, 0, 0);
            updateSafeAreaInsets(safeArea);
            updateKeyboardInsets(insets, bars);
            return insets;
        });
        webView = new WebView(this);
        // Each WebView gets a new generation, captured by its bridge and clients. Every callback
        // compares it with the current value so that events from a destroyed WebView are ignored.
        final long generation = ++webViewGeneration;
        webView.setFitsSystemWindows(false);
        root.setBackground(nativeShellBackground());
        webView.setBackgroundColor(Color.TRANSPARENT);
        String webViewVersion = currentWebViewVersionName();
        boolean softwareRendering = shouldUseSoftwareWebViewRendering(
            Build.VERSION.SDK_INT,
            webViewVersion
        );
        webView.setLayerType(
            softwareRendering ? View.LAYER_TYPE_SOFTWARE : View.LAYER_TYPE_HARDWARE,
            null
        );
        Log.i(TAG, "WebView rendering layer=" + (softwareRendering ? "software" : "hardware")
            + " version=" + webViewVersion);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        root.addView(webView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));
        root.addView(buildStatusPanel(), new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));
        setContentView(root);
        // Ask for insets again now that the new root is attached, so the listener runs for it.
        root.requestApplyInsets();
        showStatus("Opening Ozzz", "Preparing your conversation.", true);

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(webView, true);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Append to the default agent string rather than replacing it, so the stock WebView tokens
        // remain.
        settings.setUserAgentString(settings.getUserAgentString() + " OzzzAndroid/0.1.73-android16");

        webView.addJavascriptInterface(new NativeBridge(generation), "OzzzNative");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) {
                // Requests from a replaced or torn-down WebView are denied outright.
                if (
                    generation != webViewGeneration ||
                    webView == null
                ) {
                    request.deny();
                    return;
                }
                // Only the app's own origin may receive media permissions.
                if (!isAppUri(request.getOrigin())) {
                    request.deny();
                    return;
                }
                grantMediaPermission(request);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (view != webView || generation != webViewGeneration) return;
                super.onPageStarted(view, url, favicon);
                // Capture readiness before clearing it. Only navigation away from a page that had
                // mounted ends the assistant. The load started by a pending assistant launch does
                // not.
                final boolean previousPageWasReady = webContentReady;
                webContentReady = false;
                if (previousPageWasReady && assistantLaunchMode && !pendingAssistantLaunch) {
                    // Only navigation away from a page that had already mounted ends the assistant session.
                    Log.i(TAG, "Stopping dedicated assistant realtime before WebView navigation");
                    stopNativeRealtimeCall("assistant_web_navigation");
                    dismissSystemAssistantSession("assistant_web_navigation");
                    assistantLaunchMode = false;
                    activeAssistantLaunchLease = "";
                }
                if (isAppUrl(url) && !statusVisible) {
                    showStatus("Opening Ozzz", "Loading the conversation surface.", true);
                }
                if (isAppUrl(url)) {
                    mainFrameErrorActive = false;
                    // Volume capture is off after every app page start and stays off until enabled
                    // again.
                    volumeButtonCaptureEnabled = false;
                    cancelMainFrameRetry();
                }
            }

            @Override public void onPageFinished(WebView view, String url) {
                if (view != webView || generation != webViewGeneration) return;
                super.onPageFinished(view, url);
                // While an error or retry is in progress, keep the reconnecting panel up rather
                // than hiding it for the error page.
                if (
                    mainFrameErrorActive ||
                    isWebViewErrorUrl(url) ||
                    pendingMainFrameRetry != null
                ) {
                    showStatus("Reconnecting", "Network lookup failed. Reopening Ozzz.", true);
                    return;
                }
                // For app URLs the status panel is not hidden here. Only non-app pages hide it
                // when they finish loading.
                if (isAppUrl(url)) {
                    injectNativeMode(view);
                    dispatchSafeAreaInsetsToWeb();
                    dispatchKeyboardInsetsToWeb();
                    mainFrameErrorActive = false;
                } else {
                    hideStatus();
                }
            }

            @Override public void onReceivedError(
                WebView view,
                WebResourceRequest request,
                WebResourceError error
            ) {
                if (view != webView || generation != webViewGeneration) return;
                super.onReceivedError(view, request, error);
                // Subresource failures are ignored. Only a failed main document triggers the retry
                // path.
                if (request.isForMainFrame()) {
                    handleMainFrameLoadError(
                        request.getUrl() == null ? "" : request.getUrl().toString(),
                        error.getErrorCode()
                    );
                }
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true blocks navigation requested by a stale WebView.
                if (view != webView || generation != webViewGeneration) return true;
                return handleWebNavigation(request.getUrl().toString());
            }

            // Older WebView versions call only this overload, so it applies the same rules.
            @SuppressWarnings("deprecation")
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (view != webView || generation != webViewGeneration) return true;
                return handleWebNavigation(url);
            }

            @Override public boolean onRenderProcessGone(WebView failedWebView, RenderProcessGoneDetail detail) {
                handleWebRendererGone(failedWebView, detail, generation);
                // Returning true keeps the app process alive after the renderer exits. Returning
                // false would let the system kill the app.
                return true;
            }
        });
    }

    private void handleWebRendererGone(
        WebView failedWebView,
        RenderProcessGoneDetail detail,
        long generation
    ) {
        boolean crashed = detail != null && detail.didCrash();
        int priority = detail == null ? -1 : detail.rendererPriorityAtExit();
        Log.e(TAG, "WebView renderer exited crashed=" + crashed + " priority=" + priority);

        // An exit from an older WebView needs only cleanup. The current page state and the
        // recovery counter are left alone.
        if (failedWebView != webView || generation != webViewGeneration) {
            if (root != null) root.removeView(failedWebView);
            failedWebView.destroy();
            return;
        }

        webContentReady = false;
        webBackDispatchPending = false;
        volumeButtonCaptureEnabled = false;
        mainFrameErrorActive = false;
        cancelMainFrameRetry();

        // A pending media request belonged to the dead renderer. Deny it so it is not left
        // unanswered, and tolerate failure because that renderer is gone.
        if (pendingPermissionRequest != null) {
            try {
                pendingPermissionRequest.deny();
            } catch (RuntimeException error) {
                Log.w(TAG, "Could not deny a permission request from the stopped renderer", error);
            }
        }
        pendingPermissionRequest = null;
        pendingPermissionResources = new String[0];

        // Detach the dead WebView before it is recreated.
        webView = null;
        if (root != null) root.removeView(failedWebView);
        failedWebView.destroy();

        // Two automatic rebuilds are allowed. On the next renderer exit the panel tells the user
        // to reopen, with no spinner and no further scheduling.
        if (webRendererRecoveryCount >= 2) {
            webRendererNeedsRecovery = false;
            cancelWebRendererRecovery();
            showStatus(
                "Ozzz needs to reopen",
                "Android's web component stopped repeatedly. Close and reopen Ozzz.",
                false
            );
            return;
        }

        webRendererRecoveryCount++;
        webRendererNeedsRecovery = true;
        showStatus(
            "Reopening Ozzz",
            crashed
                ? "Android's web component stopped. Restoring your conversation."
                : "Android restarted the conversation surface. Restoring it now.",
            true
        );
        // Pass the failed WebView's generation. The runnable then rebuilds only if no other
        // WebView was created meanwhile, since setupWebView bumps the counter.
        scheduleWebRendererRecoveryIfNeeded(generation);
    }

    private void scheduleWebRendererRecoveryIfNeeded() {
        scheduleWebRendererRecoveryIfNeeded(webViewGeneration);
    }

    private void scheduleWebRendererRecoveryIfNeeded(long expectedGeneration) {
        // If the activity is not resumed, webRendererNeedsRecovery stays true so a later call can
        // schedule the rebuild.
        if (
            !webRendererNeedsRecovery ||
            pendingWebRendererRecovery != null ||
            !activityResumed ||
            isFinishing() ||
            isDestroyed()
        ) return;
        pendingWebRendererRecovery = () -> {
            pendingWebRendererRecovery = null;
            // Re-check everything when the 750 ms delay expires, since the activity may have
            // paused, finished or rebuilt the WebView by then.
            if (
                !webRendererNeedsRecovery ||
                !activityResumed ||
                isFinishing() ||
                isDestroyed() ||
                webViewGeneration != expectedGeneration ||
                webView != null
            ) return;
            webRendererNeedsRecovery = false;
            setupWebView();
            // The timestamp parameter makes each recovery URL distinct from the normal app URL.
            loadAppUrl(
                "renderer_recovery",
                appUrlWithQueryParams(
                    nativeAppUrl(),
                    "rendererRecovery",
                    String.valueOf(System.currentTimeMillis())
                )
            );
        };
        mainHandler.postDelayed(pendingWebRendererRecovery, 750);
    }

    private void cancelWebRendererRecovery() {
        if (pendingWebRendererRecovery == null) return;
        mainHandler.removeCallbacks(pendingWebRendererRecovery);
        pendingWebRendererRecovery = null;
    }

    private void configureSystemBars() {
        boolean darkTheme = isDarkTheme();
        // Draw edge to edge, with transparent, uncontrasted bars behind the content.
        getWindow().setDecorFitsSystemWindows(false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(attributes);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarDividerColor(Color.TRANSPARENT);
        getWindow().setStatusBarContrastEnforced(false);
        getWindow().setNavigationBarContrastEnforced(false);
        // The light-bar flags are left out in dark theme so the bar icons stay light.
        int visibility = darkTheme
            ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(visibility);
    }

    private boolean shouldCaptureVolumeButton(KeyEvent event) {
        // Volume keys are taken only while an app page is ready and error-free. Otherwise they
        // keep their system behaviour. Only down and up are forwarded.
        return event != null
            && volumeButtonCaptureEnabled
            && webContentReady
            && !mainFrameErrorActive
            && isVolumeButtonKey(event.getKeyCode())
            && (event.getAction() == KeyEvent.ACTION_DOWN
                || event.getAction() == KeyEvent.ACTION_UP);
    }

    private boolean shouldCapturePhoneCallRecordButton(KeyEvent event) {
        return event != null
            && phoneCallModeEnabled
            && webContentReady
            && !mainFrameErrorActive
            && isPhoneCallRecordKey(event.getKeyCode())
            && (event.getAction() == KeyEvent.ACTION_DOWN
                || event.getAction() == KeyEvent.ACTION_UP);
    }

    private void dispatchVolumeButtonToWeb(KeyEvent event) {
        // Any key other than volume down is reported as volume_up. This relies on
        // isVolumeButtonKey admitting only the two volume keys.
        String key = event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
            ? "volume_down"
            : "volume_up";
        String action = event.getAction() == KeyEvent.ACTION_UP ? "up" : "down";
        dispatchWebEvent(
            "ozzz:native-volume-button",
            "{\"key\":\"" + key + "\",\"action\":\"" + action
                + "\",\"repeat\":" + (event.getRepeatCount() > 0) + "}"
        );
    }

}
