package io.jalneren.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Hosts the app's web UI in a WebView over a native status overlay, and passes keyboard and
 * safe-area insets to the page as JavaScript events.
 */
public class MainActivity extends Activity {
    private static final String TAG = "OzzzAndroid";
    private static final String APP_URL = "https://webapp.example/app";
    /**
     * Retries allowed for a failed app main-frame load before the overlay shows a final offline
     * message.
     */
    private static final int MAX_MAIN_FRAME_RETRIES = 6;
    /**
     * Upper bound for the retry backoff, which doubles from 900 ms.
     */
    private static final long MAX_MAIN_FRAME_RETRY_DELAY_MS = 8_000L;

    private FrameLayout root;
    private FrameLayout statusOverlay;
    private View statusWash;
    private View statusAmbientOne;
    private View statusAmbientTwo;
    private LinearLayout statusPanel;
    private ProgressBar statusProgress;
    private TextView statusTitle;
    private TextView statusBody;
    private WebView webView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean webContentReady = false;
    private boolean mainFrameErrorActive = false;
    private int mainFrameRetryCount = 0;
    private Runnable pendingMainFrameRetry;
    private volatile boolean handlingAuthCallback = false;
    private boolean lastKeyboardVisible = false;
    private int lastKeyboardInsetBottom;
    private int lastKeyboardViewportHeight;
    private int lastSafeAreaInsetLeft;
    private int lastSafeAreaInsetTop;
    private int lastSafeAreaInsetRight;
    private int lastSafeAreaInsetBottom;

    /**
     * IME height is measured above the system bars, so a bar-only bottom inset never counts as
     * keyboard.
     */
    private void updateKeyboardInsets(WindowInsets insets, Insets systemBarsInsets) {
        Insets imeInsets = insets.getInsets(WindowInsets.Type.ime());
        // Clamped at 0. For example, an IME inset of 900 px over a 48 px navigation bar gives 852
        // px.
        int keyboardInsetBottom = Math.max(0, imeInsets.bottom - systemBarsInsets.bottom);
        // The keyboard counts as visible only when the IME reports visible and its height above
        // the bars exceeds 48 dp.
        boolean visible = insets.isVisible(WindowInsets.Type.ime()) && keyboardInsetBottom > dp(48);
        int viewportHeight = root == null ? 0 : root.getHeight();
        // Nothing is sent unless visibility, height or viewport height changed, so repeated inset
        // passes do not flood the page.
        if (visible == lastKeyboardVisible
                && keyboardInsetBottom == lastKeyboardInsetBottom
                && viewportHeight == lastKeyboardViewportHeight) {
            return;
        }
        lastKeyboardVisible = visible;
        // A hidden keyboard is stored as height 0 even if an IME inset is still reported.
        lastKeyboardInsetBottom = visible ? keyboardInsetBottom : 0;
        lastKeyboardViewportHeight = viewportHeight;
        dispatchKeyboardInsetsToWeb();
    }

    private void updateSafeAreaInsets(Insets systemInsets) {
        updateSafeAreaInsets(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
    }

    private void updateSafeAreaInsets(int leftPx, int topPx, int rightPx, int bottomPx) {
        // Negative insets are clamped to 0 before the comparison, so they never reach the page.
        int left = Math.max(0, leftPx);
        int top = Math.max(0, topPx);
        int right = Math.max(0, rightPx);
        int bottom = Math.max(0, bottomPx);
        // Only a change in one of the four sides triggers a dispatch.
        if (left == lastSafeAreaInsetLeft
                && top == lastSafeAreaInsetTop
                && right == lastSafeAreaInsetRight
                && bottom == lastSafeAreaInsetBottom) {
            return;
        }
        lastSafeAreaInsetLeft = left;
        lastSafeAreaInsetTop = top;
        lastSafeAreaInsetRight = right;
        lastSafeAreaInsetBottom = bottom;
        dispatchSafeAreaInsetsToWeb();
    }

    private void dispatchKeyboardInsetsToWeb() {
        // Until the page is marked ready nothing is sent. The last* fields still hold the newest
        // values.
        if (webView == null || !webContentReady) {
            return;
        }
        int bottom = cssPixels(lastKeyboardInsetBottom);
        int height = cssPixels(lastKeyboardViewportHeight);
        // Only ints and a boolean are concatenated, so the script text cannot pick up quotes. The
        // try/catch keeps a page-side failure inside the page.
        String script = "try{window.dispatchEvent(new CustomEvent('ozzz:native-keyboard-insets',"
            + "{detail:{visible:" + lastKeyboardVisible + ",bottom:" + bottom + ",height:" + height + "}}));}catch(e){}";
        // evaluateJavascript runs on the main looper. webView is checked again because it may be
        // cleared before the posted task runs.
        mainHandler.post(() -> {
            if (webView != null) {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    private void dispatchSafeAreaInsetsToWeb() {
        if (webView == null || !webContentReady) {
            return;
        }
        int top = cssPixels(lastSafeAreaInsetTop);
        int right = cssPixels(lastSafeAreaInsetRight);
        int bottom = cssPixels(lastSafeAreaInsetBottom);
        int left = cssPixels(lastSafeAreaInsetLeft);
        // Sets the insets as CSS custom properties on the root element and also dispatches them as
        // an event with the same numbers.
        String script = "try{var r=document.documentElement;"
            + "r.style.setProperty('--native-safe-area-inset-top','" + top + "px');"
            + "r.style.setProperty('--native-safe-area-inset-right','" + right + "px');"
            + "r.style.setProperty('--native-safe-area-inset-bottom','" + bottom + "px');"
            + "r.style.setProperty('--native-safe-area-inset-left','" + left + "px');"
            + "window.dispatchEvent(new CustomEvent('ozzz:native-safe-area-insets',"
            + "{detail:{top:" + top + ",right:" + right + ",bottom:" + bottom + ",left:" + left + "}}));"
            + "}catch(e){}";
        mainHandler.post(() -> {
            if (webView != null) {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    private View buildStatusPanel() {
        statusOverlay = new FrameLayout(this);
        statusOverlay.setBackground(statusShellBackground());

        statusWash = new View(this);
        statusWash.setBackground(statusWashBackground());
        statusOverlay.addView(statusWash, new FrameLayout.LayoutParams(-1, -1));

        statusAmbientOne = new View(this);
        statusAmbientOne.setBackground(ovalBackground(statusAmbientOneColor()));
        // -1 and -2 below are MATCH_PARENT and WRAP_CONTENT.
        FrameLayout.LayoutParams ambientOne = new FrameLayout.LayoutParams(dp(360), dp(360), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // The negative top margin pushes part of this oval above the overlay's top edge.
        ambientOne.setMargins(0, dp(-92), 0, 0);
        statusOverlay.addView(statusAmbientOne, ambientOne);

        statusAmbientTwo = new View(this);
        statusAmbientTwo.setBackground(ovalBackground(statusAmbientTwoColor()));
        FrameLayout.LayoutParams ambientTwo = new FrameLayout.LayoutParams(dp(300), dp(300), Gravity.BOTTOM | Gravity.RIGHT);
        // Negative right and bottom margins push this oval partly past the bottom-right corner.
        ambientTwo.setMargins(0, 0, dp(-120), dp(-72));
        statusOverlay.addView(statusAmbientTwo, ambientTwo);

        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(26), dp(34), dp(26), dp(34));

        statusPanel = new LinearLayout(this);
        statusPanel.setGravity(Gravity.CENTER_HORIZONTAL);
        statusPanel.setOrientation(LinearLayout.VERTICAL);
        statusPanel.setPadding(dp(24), dp(28), dp(24), dp(28));
        statusPanel.setBackground(statusPanelBackground());

        ImageView icon = new ImageView(this);
        icon.setImageResource(R.mipmap.ic_launcher_foreground);
        icon.setAdjustViewBounds(true);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(126), dp(126));
        iconParams.setMargins(0, 0, 0, dp(10));
        statusPanel.addView(icon, iconParams);

        statusProgress = new ProgressBar(this);
        statusProgress.setIndeterminate(true);
        statusProgress.setIndeterminateTintList(ColorStateList.valueOf(statusAccentColor()));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(52), dp(52));
        progressParams.setMargins(0, 0, 0, dp(18));
        statusPanel.addView(statusProgress, progressParams);

        statusTitle = new TextView(this);
        statusTitle.setTextColor(statusInkColor());
        statusTitle.setTextSize(30);
        statusTitle.setGravity(Gravity.CENTER);
        statusTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        statusTitle.setIncludeFontPadding(false);
        statusPanel.addView(statusTitle, new LinearLayout.LayoutParams(-1, -2));

        statusBody = new TextView(this);
        statusBody.setTextColor(statusMutedColor());
        statusBody.setTextSize(18);
        statusBody.setGravity(Gravity.CENTER);
        statusBody.setLineSpacing(dp(2), 1.0f);
        statusBody.setIncludeFontPadding(false);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, -2);
        bodyParams.setMargins(0, dp(12), 0, 0);
        statusPanel.addView(statusBody, bodyParams);

        LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(-1, -2);
        panelParams.setMargins(0, 0, 0, 0);
        layout.addView(statusPanel, panelParams);
        statusOverlay.addView(layout, new FrameLayout.LayoutParams(-1, -1));
        return statusOverlay;
    }

    private boolean isDarkTheme() {
        // Any stored value other than "dark", or no value at all, means the light theme.
        return "dark".equals(prefs().getString("theme", "light"));
    }

    private String currentTheme() {
        return isDarkTheme() ? "dark" : "light";
    }

    private int appBgColor() {
        return isDarkTheme() ? 0xFF0D100F : 0xFFF7FAF8;
    }

    private GradientDrawable nativeShellBackground() {
        if (isDarkTheme()) {
            return new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF101210, 0xFF171B18, 0xFF0F1110}
            );
        }
        return new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0xFFFEFEFE, 0xFFF6F7FA, 0xFFF4F7F5}
        );
    }

    private int inkColor() {
        return isDarkTheme() ? 0xFFEEF4EF : 0xFF171F24;
    }

    private int mutedColor() {
        return isDarkTheme() ? 0xFFA7B2AB : 0xFF5F6F78;
    }

    private int accentColor() {
        return isDarkTheme() ? 0xFF62B8A9 : 0xFF2F7C74;
    }

    private int accentSoftColor() {
        return isDarkTheme() ? 0xFF17332E : 0xFFDCEFEB;
    }

    /**
     * Returns the same gradient in both themes. A new drawable is made on each call, so no views
     * share one instance.
     */
    private GradientDrawable statusShellBackground() {
        return new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0xFF101210, 0xFF171B18, 0xFF0F1110}
        );
    }

    private int lineColor() {
        return isDarkTheme() ? 0x55C7DBD2 : 0xFFD4E0DC;
    }

    private int panelColor() {
        return isDarkTheme() ? 0xEE202821 : 0xDDFCFDFC;
    }

    private int ambientOneColor() {
        return isDarkTheme() ? 0x5562B8A9 : 0x44A9DDD4;
    }

    private int ambientTwoColor() {
        return isDarkTheme() ? 0x36E0AC4E : 0x2ECAA7FF;
    }

    private GradientDrawable ovalBackground(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    private GradientDrawable statusWashBackground() {
        return statusShellBackground();
    }

    private GradientDrawable statusPanelBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(statusPanelColor());
        drawable.setCornerRadius(dp(28));
        drawable.setStroke(dp(1), statusLineColor());
        return drawable;
    }

    /**
     * Posted to the main looper. Each view is null-checked because this can run before
     * buildStatusPanel has created them.
     */
    private void applyNativeTheme() {
        mainHandler.post(() -> {
            configureSystemBars();
            if (root != null) root.setBackground(nativeShellBackground());
            // Transparent so the root's gradient shows behind the page.
            if (webView != null) webView.setBackgroundColor(Color.TRANSPARENT);
            if (statusOverlay != null) statusOverlay.setBackground(statusShellBackground());
            if (statusWash != null) statusWash.setBackground(statusWashBackground());
            if (statusAmbientOne != null) statusAmbientOne.setBackground(ovalBackground(statusAmbientOneColor()));
            if (statusAmbientTwo != null) statusAmbientTwo.setBackground(ovalBackground(statusAmbientTwoColor()));
            if (statusPanel != null) statusPanel.setBackground(statusPanelBackground());
            if (statusProgress != null) statusProgress.setIndeterminateTintList(ColorStateList.valueOf(statusAccentColor()));
            if (statusTitle != null) statusTitle.setTextColor(statusInkColor());
            if (statusBody != null) statusBody.setTextColor(statusMutedColor());
        });
    }

    private String nativeAppUrl() {
        return appUrlWithQueryParams(APP_URL, "native", "android");
    }

    private String nativeAssistantAppUrl(String source) {
        String assistantSource = OzzzAssistantIntents.normalizeSource(source);
        String url = appUrlWithQueryParams(
            nativeAppUrl(),
            "assistant", "1",
            "assistantSource", assistantSource
        );
        // Lowercased with Locale.US so the prefix checks do not depend on the device locale's case
        // rules.
        String normalizedSource = assistantSource.toLowerCase(Locale.US);
        boolean explicitTestSource = normalizedSource.startsWith("validation-")
            || normalizedSource.startsWith("synthetic-")
            || normalizedSource.startsWith("smoke-")
            || normalizedSource.contains("simulation");
        // Sources matching these test patterns also get the analytics test markers.
        return explicitTestSource
            ? appUrlWithQueryParams(url, "analyticsAccessKind", "test", "ozzzTest", "1")
            : url;
    }

    /**
     * Matches scheme and host without regard to case. Path and query are ignored.
     */
    private boolean isAppUri(Uri uri) {
        try {
            Uri app = Uri.parse("https://webapp.example");
            if (uri == null || app.getScheme() == null
                || !app.getScheme().equalsIgnoreCase(uri.getScheme())) {
                return false;
            }
            if (app.getHost() == null || !app.getHost().equalsIgnoreCase(uri.getHost())) {
                return false;
            }
            // -1 means the app origin has no explicit port, so then any port on that host matches.
            return app.getPort() == -1 || app.getPort() == uri.getPort();
        } catch (Exception error) {
            return false;
        }
    }

    private boolean isAppUrl(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        try {
            return isAppUri(Uri.parse(url));
        } catch (Exception error) {
            return false;
        }
    }

    private boolean isWebViewErrorUrl(String url) {
        return url != null && url.startsWith("chrome-error://");
    }

    private boolean isAppPath(String url, String pathPrefix) {
        if (!isAppUrl(url)) {
            return false;
        }
        try {
            String path = Uri.parse(url).getPath();
            // This is a prefix match, so "/auth/sign-in-x" also matches "/auth/sign-in".
            return path != null && path.startsWith(pathPrefix);
        } catch (Exception error) {
            return false;
        }
    }

    private boolean isNativeStateQueryParameter(String name) {
        return "theme".equals(name)
            || "native".equals(name)
            || "assistant".equals(name)
            || "assistantSource".equals(name)
            || "analyticsAccessKind".equals(name)
            || "ozzzTest".equals(name)
            || "platform".equals(name)
            || "webBuild".equals(name)
            || "reload".equals(name)
            || "retry".equals(name);
    }

    /**
     * Drops the query parameters that native code adds and keeps all others, including repeated
     * values. A non-app URL becomes the plain native URL.
     */
    private String stripNativeStateFromAppUrl(String url) {
        if (!isAppUrl(url)) {
            return nativeAppUrl();
        }
        try {
            Uri parsed = Uri.parse(url);
            Uri.Builder builder = parsed.buildUpon().clearQuery();
            for (String name : parsed.getQueryParameterNames()) {
                if (isNativeStateQueryParameter(name)) {
                    continue;
                }
                for (String value : parsed.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, value);
                }
            }
            return builder.build().toString();
        } catch (Exception error) {
            Log.w(TAG, "Could not clean app URL for restore: " + safeLogUrl(url), error);
            return nativeAppUrl();
        }
    }

    /**
     * queryPairs are name/value pairs. A trailing unpaired name is ignored. A pair with a null or
     * empty name or value is skipped and does not replace anything.
     */
    private String appUrlWithQueryParams(String url, String... queryPairs) {
        // APP_URL must pass isAppUrl. nativeAppUrl calls back into this method, so otherwise the
        // fallback would recurse without end.
        String baseUrl = isAppUrl(url) ? url : nativeAppUrl();
        try {
            Uri parsed = Uri.parse(baseUrl);
            Set<String> overrideNames = new HashSet<>();
            for (int i = 0; i + 1 < queryPairs.length; i += 2) {
                String name = queryPairs[i];
                String value = queryPairs[i + 1];
                if (name != null && !name.isEmpty() && value != null && !value.isEmpty()) {
                    overrideNames.add(name);
                }
            }

            // Every existing value of an overridden name is removed, and the new value is appended
            // last. For example, "?a=1&retry=5" with ("retry","99") becomes "?a=1&retry=99".
            Uri.Builder builder = parsed.buildUpon().clearQuery();
            for (String name : parsed.getQueryParameterNames()) {
                if (overrideNames.contains(name)) {
                    continue;
                }
                for (String value : parsed.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, value);
                }
            }
            for (int i = 0; i + 1 < queryPairs.length; i += 2) {
                String name = queryPairs[i];
                String value = queryPairs[i + 1];
                if (name != null && !name.isEmpty() && value != null && !value.isEmpty()) {
                    builder.appendQueryParameter(name, value);
                }
            }
            return builder.build().toString();
        } catch (Exception error) {
            Log.w(TAG, "Could not append app URL query params: " + safeLogUrl(url), error);
            return nativeAppUrl();
        }
    }

    private String safeLogUrl(String url) {
        if (url == null || url.isEmpty()) {
            return "";
        }
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (host == null || scheme == null) {
                // A URL with a scheme but no host logs only as "scheme:". One with no scheme logs
                // as a placeholder.
                return scheme == null ? "<relative-url>" : scheme + ":";
            }
            String path = uri.getPath();
            StringBuilder safe = new StringBuilder();
            safe.append(scheme).append("://").append(host);
            if (uri.getPort() != -1) {
                safe.append(":").append(uri.getPort());
            }
            safe.append(path == null || path.isEmpty() ? "/" : path);
            return safe.toString();
        } catch (Exception error) {
            return "<unparseable-url>";
        }
    }

    private void loadAppUrl(String reason, String url) {
        if (webView == null) {
            return;
        }
        String target = isAppUrl(url) ? url : nativeAppUrl();
        // A rejected URL is still followed by a load, of the native app URL instead.
        if (url == null || !target.equals(url)) {
            Log.w(TAG, "Refusing non-app WebView load for reason=" + reason + " url=" + safeLogUrl(url));
        }
        Log.i(TAG, "Loading app URL reason=" + reason + " url=" + safeLogUrl(target));
        webView.loadUrl(target);
    }

    /**
     * Returns true when the navigation was handled natively and the WebView must not load it. The
     * checks run in this order on purpose.
     */
    private boolean handleWebNavigation(String url) {
        if (url == null) return false;
        if (url.startsWith("ozzz://auth/callback")) {
            handleAuthCallback(Uri.parse(url));
            return true;
        }
        if (isAppPath(url, "/auth/sign-in")) {
            startNativeSignIn();
            return true;
        }
        if (isAppPath(url, "/auth/sign-out")) {
            // Tokens are cleared, but returning false lets the WebView still load the sign-out
            // page.
            clearTokens();
            return false;
        }
        if ((url.startsWith("http://") || url.startsWith("https://")) && isAppUrl(url)) {
            return false;
        }
        try {
            // Anything not on the app origin opens externally. If no activity can take it, false
            // lets the WebView try.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    private void cancelMainFrameRetry() {
        if (pendingMainFrameRetry != null) {
            mainHandler.removeCallbacks(pendingMainFrameRetry);
            pendingMainFrameRetry = null;
        }
    }

    private void handleMainFrameLoadError(String failingUrl, int errorCode) {
        Log.w(TAG, "Main frame load failed: code=" + errorCode + " url=" + safeLogUrl(failingUrl));
        // Failures off the app origin, or with non-retryable codes, show a fixed message and never
        // schedule a retry.
        if (!isAppUrl(failingUrl)) {
            showStatus("Could not reach Ozzz", "Check the connection, then reopen the app.", false);
            return;
        }
        if (!isRetryableMainFrameError(errorCode)) {
            showStatus("Could not reach Ozzz", "Check the connection, then reopen the app.", false);
            return;
        }
        mainFrameErrorActive = true;
        webContentReady = false;
        if (webView != null) {
            // Stops the failed load before scheduling. The retry targets the native app URL, not
            // the URL that failed.
            webView.stopLoading();
        }
        scheduleMainFrameRetry(
            "Reconnecting",
            "Network lookup failed. Reopening Ozzz.",
            nativeAppUrl()
        );
    }

    private void scheduleMainFrameRetry(String title, String body, String retryUrl) {
        // Keeps at most one retry pending.
        cancelMainFrameRetry();
        mainFrameErrorActive = true;
        webContentReady = false;
        // The limit is checked before incrementing, so exactly MAX_MAIN_FRAME_RETRIES retries can
        // be scheduled.
        if (mainFrameRetryCount >= MAX_MAIN_FRAME_RETRIES) {
            showStatus("Still offline", "Check the connection, then reopen Ozzz.", false);
            return;
        }
        int completedRetry = mainFrameRetryCount;
        mainFrameRetryCount += 1;
        // The delay uses the count before this retry: 900, 1800, 3600, 7200, then 8000 capped (not
        // 14400), then 8000.
        long delayMs = Math.min(MAX_MAIN_FRAME_RETRY_DELAY_MS, 900L * (1L << Math.max(0, completedRetry)));
        Log.i(TAG, "Scheduling main frame retry count=" + mainFrameRetryCount
            + " delayMs=" + delayMs + " target=" + safeLogUrl(retryUrl));
        showStatus(title, body, true);
        pendingMainFrameRetry = () -> {
            // Cleared first so that a later cancelMainFrameRetry does not act on a task that has
            // already run.
            pendingMainFrameRetry = null;
            // A retry is skipped while an auth callback is being handled, or when the activity is
            // finishing.
            if (webView == null || handlingAuthCallback || isFinishing()) {
                return;
            }
            // A timestamp retry parameter makes each attempt's URL distinct. It replaces any
            // earlier retry value rather than stacking.
            String target = appUrlWithQueryParams(retryUrl, "retry", String.valueOf(System.currentTimeMillis()));
            loadAppUrl("main_frame_retry", target);
        };
        mainHandler.postDelayed(pendingMainFrameRetry, delayMs);
    }

}
