/*
 * Starts a private assistant voice conversation against the app server and keeps the web session
 * cookie it needs. `start` gets a cookie from `sessionCookie`, posts the session request and
 * retries once after a forced `restoreSession` if the server answers 401. `restoreSession` trades
 * the stored access and refresh tokens for new ones plus a transfer token, then calls the
 * establish endpoint for Set-Cookie headers. Tokens, the cookie and its save time live in shared
 * preferences. Every request goes through `execute`, which enforces cancellation and the
 * instance's shared deadline.
 */
package io.jalneren.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

final class NativeAssistantClient {
  static final String PREFS = "ozzz_native_auth";
  private static final String COOKIE = "assistant_session_cookie";
  private static final String COOKIE_AT = "assistant_session_cookie_at";
  /**
   * A stored cookie counts as stale after 15 minutes (900,000 ms) and is then re-established.
   */
  private static final long COOKIE_MAX_AGE_MS = 15 * 60_000L;
  /**
   * Process-wide, so `sessionCookie` calls from different instances run their staleness check and
   * refresh one at a time.
   */
  private static final Object SESSION_LOCK = new Object();
  private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

  private final SharedPreferences prefs;
  /**
   * Redirects are off so the establish call's 307 and its Set-Cookie headers reach
   * `restoreSession` instead of being followed.
   */
  private final OkHttpClient http = new OkHttpClient.Builder()
      .connectTimeout(4, TimeUnit.SECONDS)
      .readTimeout(8, TimeUnit.SECONDS)
      .callTimeout(12, TimeUnit.SECONDS)
      .followRedirects(false)
      .build();
  /**
   * Fixed at construction, so every request this instance makes shares one 16-second budget
   * counted from when it was created.
   */
  private final long deadline = SystemClock.elapsedRealtime() + 16_000L;
  /**
   * Volatile because `cancel` may run on another thread than the blocking request.
   */
  private volatile Call activeCall;
  private volatile boolean cancelled;

  NativeAssistantClient(Context context) {
    prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Keeps only the name=value part of each header and joins them, e.g. "a=1; Path=/" and "b=2;
   * HttpOnly" become "a=1; b=2". Nothing is written when no pair remains. `commit` is synchronous,
   * so `restoreSession` can read the cookie back right away.
   */
  static void rememberSessionCookies(SharedPreferences sourcePrefs, List<String> setCookieHeaders) {
    StringBuilder cookie = new StringBuilder();
    for (String header : setCookieHeaders) {
      String pair = header.split(";", 2)[0].trim();
      if (pair.isEmpty()) continue;
      if (cookie.length() > 0) cookie.append("; ");
      cookie.append(pair);
    }
    if (cookie.length() > 0) {
      sourcePrefs.edit()
          .putString(COOKIE, cookie.toString())
          .putLong(COOKIE_AT, System.currentTimeMillis())
          .commit();
    }
  }

  static void clearSessionCookie(SharedPreferences sourcePrefs) {
    sourcePrefs.edit()
        .remove(COOKIE)
        .remove(COOKIE_AT)
        .apply();
  }

  boolean hasNativeAccount() {
    return !prefs.getString("refresh_token", "").isEmpty();
  }

  /**
   * Sets the flag before cancelling the in-flight call, so `execute` also refuses any later
   * request.
   */
  void cancel() {
    cancelled = true;
    Call call = activeCall;
    if (call != null) call.cancel();
  }

  JSONObject start(
      String invocationSource,
      String launchLease,
      String activeSessionId,
      long activeGeneration) throws Exception {
    if (!hasNativeAccount()) throw new SignInRequired();
    String cookie = sessionCookie();
    String visitorId = prefs.getString("assistant_visitor_id", "");
    // Created once and persisted, so later starts reuse the same visitor id.
    if (visitorId.isEmpty()) {
      visitorId = UUID.randomUUID().toString();
      prefs.edit().putString("assistant_visitor_id", visitorId).apply();
    }
    String liveSessionId = UUID.randomUUID().toString();
    JSONObject body = new JSONObject()
        .put("visitorId", visitorId)
        .put("sessionId", liveSessionId)
        .put("androidAssistant", true)
        .put("assistantInvocationSource", invocationSource)
        .put("mode", "conversation")
        .put("nativeLanguage", "en-US")
        .put("targetLanguage", "es-MX")
        .put("practiceLanguageEnabled", true)
        .put("responseLevel", "decent")
        .put("ambientAttentionMode", "shadow")
        .put("expectedAuthUserId", nativeUserId());
    JSONObject result;
    // A 401 gets one forced session restore and retry. The expected user id is re-read because the
    // restore may replace the access token. A second SignInRequired propagates.
    try {
      result = post("/api/live/realtime-immersion-token", body, cookie);
    } catch (SignInRequired required) {
      cookie = restoreSession();
      body.put("expectedAuthUserId", nativeUserId());
      result = post("/api/live/realtime-immersion-token", body, cookie);
    }
    String conversationId = result.optString("conversationId");
    // Rejects any reply that lacks the assistant flag, a per-user default-assistant conversation
    // id, a realtime session id or a voice relay object.
    if (!result.optBoolean("androidAssistant")
        || !conversationId.startsWith("user:")
        || !conversationId.endsWith("android-default-assistant")
        || result.optString("realtimeSessionId").isEmpty()
        || result.optJSONObject("voiceRelay") == null) {
      throw new IOException("OZZZ could not establish your private assistant conversation.");
    }
    // Adds the client-side values the conversation needs, including the cookie actually used,
    // which may be the refreshed one.
    result.put("androidAssistant", true)
        .put("clientResponseDispatch", false)
        .put("nativeAssistantSurface", true)
        .put("mode", "conversation")
        .put("visitorId", body.getString("visitorId"))
        .put("sessionId", body.getString("sessionId"))
        .put("cookie", cookie)
        .put("appUrl", BuildConfig.APP_URL)
        .put("expectedAuthUserId", nativeUserId())
        .put("audioRoute", "speaker")
        .put("holdToEar", false)
        .put("nativeStartedAt", new Date().toInstant().toString())
        .put(AndroidAssistantLaunchLease.JSON_FIELD, launchLease);
    result.put("systemAssistantSessionId", activeSessionId)
        .put("systemAssistantSessionGeneration", activeGeneration);
    return result;
  }

  private String nativeUserId() {
    // Reads the subject claim from the access token's JWT payload.
    try {
      // Any failure, such as a missing token or no second segment, falls through to an empty id.
      String[] parts = prefs.getString("access_token", "").split("\\.");
      JSONObject payload = new JSONObject(new String(
          Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP),
          StandardCharsets.UTF_8));
      return payload.optString("sub", "");
    } catch (Exception error) {
      return "";
    }
  }

  /**
   * True when the token expires within two minutes or can't be parsed. With exp=1000 s (1,000,000
   * ms), a refresh is needed once the clock reaches 880,000 ms.
   */
  private boolean accessTokenNeedsRefresh() {
    try {
      String[] parts = prefs.getString("access_token", "").split("\\.");
      JSONObject payload = new JSONObject(new String(
          Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP),
          StandardCharsets.UTF_8));
      long expires = payload.optLong("exp", 0L);
      return expires * 1000L <= System.currentTimeMillis() + 120_000L;
    } catch (Exception error) {
      return true;
    }
  }

  private String sessionCookie() throws Exception {
    synchronized (SESSION_LOCK) {
      String cookie = prefs.getString(COOKIE, "");
      // With no saved time the stored value is 0, so the age is huge and forces a restore.
      long age = System.currentTimeMillis() - prefs.getLong(COOKIE_AT, 0L);
      if (cookie.isEmpty() || accessTokenNeedsRefresh() || age >= COOKIE_MAX_AGE_MS) {
        cookie = restoreSession();
      }
      return cookie;
    }
  }

  /**
   * Returns a cookie only when a stored account exists and its token's subject equals the
   * non-empty expected user id.
   */
  static String artifactSessionCookie(Context context, String expectedAuthUserId) throws Exception {
    NativeAssistantClient client = new NativeAssistantClient(context);
    if (!client.hasNativeAccount() || expectedAuthUserId.isEmpty()
        || !expectedAuthUserId.equals(client.nativeUserId())) {
      throw new SignInRequired();
    }
    return client.sessionCookie();
  }

  private String restoreSession() throws Exception {
    JSONObject tokens = post("/api/auth/native/session-transfer", new JSONObject()
        .put("access_token", prefs.getString("access_token", ""))
        .put("refresh_token", prefs.getString("refresh_token", "")), "");
    // The rotated tokens are committed before the establish call, so they are kept even if that
    // call fails.
    SharedPreferences.Editor editor = prefs.edit()
        .putString("access_token", tokens.getString("access_token"))
        .putString("refresh_token", tokens.getString("refresh_token"));
    if (!editor.commit()) {
      throw new IOException("OZZZ could not save your refreshed session. Please retry.");
    }
    Request request = request("/api/auth/native/establish?token="
            + Uri.encode(tokens.getString("session_transfer_token")))
        .get()
        .build();
    try (Response response = execute(request)) {
      List<String> cookies = response.headers("Set-Cookie");
      // Establish must answer 307 with at least one Set-Cookie header. Anything else is treated as
      // needing sign-in.
      if (response.code() != 307 || cookies.isEmpty()) throw new SignInRequired();
      rememberSessionCookies(prefs, cookies);
    }
    return prefs.getString(COOKIE, "");
  }

  private Request.Builder request(String path) {
    return new Request.Builder()
        .url(BuildConfig.APP_URL + path)
        .header("User-Agent", "OzzzAndroidNativeAssistant/" + BuildConfig.VERSION_NAME)
        .header("Cache-Control", "no-store");
  }

  /**
   * The body is parsed before the status check so error replies can supply their message. A body
   * that isn't JSON becomes the generic unavailable error, whatever the status.
   */
  private JSONObject post(String path, JSONObject body, String cookie) throws Exception {
    Request.Builder builder = request(path)
        .post(RequestBody.create(body.toString(), JSON));
    if (!cookie.isEmpty()) builder.header("Cookie", cookie);
    try (Response response = execute(builder.build())) {
      JSONObject result;
      try {
        result = new JSONObject(response.body() == null ? "{}" : response.body().string());
      } catch (Exception error) {
        throw new IOException("OZZZ is unavailable. Check your connection and retry.");
      }
      // Clears the stored cookie so the next `sessionCookie` call re-establishes it.
      if (response.code() == 401) {
        clearSessionCookie(prefs);
        throw new SignInRequired();
      }
      if (response.code() == 402) throw new CreditRequired();
      if (!response.isSuccessful()) {
        throw new IOException(result.optString("error", "OZZZ could not connect. Please retry."));
      }
      return result;
    }
  }

  private Response execute(Request request) throws IOException {
    if (cancelled) throw new IOException("Assistant startup cancelled.");
    long remaining = deadline - SystemClock.elapsedRealtime();
    if (remaining <= 0L) {
      throw new IOException("OZZZ took too long to connect. Please retry.");
    }
    // Each call's timeout is the lesser of 12 s and the remaining budget. With 5 s left, the call
    // gets 5,000 ms.
    OkHttpClient bounded = http.newBuilder()
        .callTimeout(Math.min(12_000L, remaining), TimeUnit.MILLISECONDS)
        .build();
    Call call = bounded.newCall(request);
    activeCall = call;
    // Checked again after publishing the call, in case `cancel` ran before `activeCall` was set
    // and so had nothing to cancel.
    if (cancelled) {
      call.cancel();
      throw new IOException("Assistant startup cancelled.");
    }
    return call.execute();
  }

  /**
   * Extends IOException so it passes through IO signatures, and `start` can still catch it
   * separately to retry.
   */
  static final class SignInRequired extends IOException {
    SignInRequired() {
      super("Sign in once to talk with OZZZ from the power button.");
    }
  }

  static final class CreditRequired extends IOException {
    CreditRequired() {
      super("Open OZZZ to add credit, then use your assistant gesture again. Your microphone is off.");
    }
  }
}
