/*
 * Logs each HTTPS request, then routes it by path; any exception a route throws becomes a 500 JSON
 * error carrying the exception text. Sign-in is a chain of one-time keys: the start redirect
 * stores a code with its challenge, and the token call removes that code and issues access,
 * refresh and transfer tokens. Establish removes the transfer token and opens a cookie session,
 * and a refresh token is likewise removed once used. A signed-in token request mints one relay
 * ticket per lane, which the relay upgrade looks up without removing, and each WebSocket lane
 * registers itself by name until it closes or fails.
 */
package io.jalneren.app.host;

import io.jalneren.app.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.conscrypt.Conscrypt;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's server, which can't be had here: answers the placeholder hosts (mapped to
 * 127.0.0.1 by stubs/hosts) over HTTPS on 127.0.0.1:443 with the key of target/standin.p12. A
 * plain stand-in for sign-in, updates, realtime tokens and the relay (it plays the voice model by
 * echoing the audio it got), artifact uploads, camera analysis and notification media analysis.
 * Every answer is computed from the request and the state kept here; tests and the host class read
 * that state through the getters.
 */
public final class ServerStandIn {
  private static final Set<String> ASSIGNED_MODES =
      new HashSet<>(Arrays.asList("conversation", "conversation_radio", "conversation_converse"));
  private static final String USER_ID = "local-user";
  private static final String COOKIE_NAME = "standin_session";

  private final MockWebServer server = new MockWebServer();
  private final AtomicInteger counter = new AtomicInteger();
  private final Map<String, String> codeChallenges = new ConcurrentHashMap<>();
  private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
  private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
  private final Map<String, String> transferTokens = new ConcurrentHashMap<>();
  private final Map<String, String> sessions = new ConcurrentHashMap<>();
  private final Map<String, JSONObject> tickets = new ConcurrentHashMap<>();
  private final Map<String, Lane> lanes = new ConcurrentHashMap<>();
  private final Map<String, byte[]> storedAudio = new ConcurrentHashMap<>();
  private final List<RecordedRequest> requests = Collections.synchronizedList(new ArrayList<>());
  private final List<JSONObject> transcriptMessages = Collections.synchronizedList(new ArrayList<>());
  private final List<Map<String, byte[]>> fluencyArtifacts = Collections.synchronizedList(new ArrayList<>());
  private final List<Map<String, byte[]>> cameraScenes = Collections.synchronizedList(new ArrayList<>());
  private final List<JSONObject> cameraReinspections = Collections.synchronizedList(new ArrayList<>());
  private final List<Map<String, byte[]>> cameraFeedback = Collections.synchronizedList(new ArrayList<>());
  private final List<Map<String, byte[]>> mediaAnalyses = Collections.synchronizedList(new ArrayList<>());
  private final List<JSONObject> settlements = Collections.synchronizedList(new ArrayList<>());
  private final Map<String, List<JSONObject>> laneMessages = new ConcurrentHashMap<>();
  private final Map<String, Integer> laneCloseCodes = new ConcurrentHashMap<>();
  private volatile int currentVersionCode = BuildConfig.VERSION_CODE;
  private volatile String currentVersionName = BuildConfig.VERSION_NAME;
  private volatile File apk = new File("target/app.ap_");
  private volatile String webBuildId = "";

  /** Binds 127.0.0.1:443 with TLS from the key store the JVM flags name as trust store. */
  public static ServerStandIn start() throws Exception {
    ServerStandIn standIn = new ServerStandIn();
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
    KeyStore keys = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", "PKCS12"));
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      keys.load(in, password);
    }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS", Conscrypt.newProvider());
    tls.init(factory.getKeyManagers(), null, null);
    standIn.server.useHttps(tls.getSocketFactory(), false);
    standIn.server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        standIn.requests.add(request);
        try {
          return standIn.answer(request);
        } catch (Exception error) {
          return new MockResponse().setResponseCode(500).setHeader("Content-Type", "application/json")
              .setBody("{\"error\":" + JSONObject.quote(String.valueOf(error)) + "}");
        }
      }
    });
    standIn.server.start(InetAddress.getByName("127.0.0.1"), 443);
    return standIn;
  }

  public void stop() throws Exception {
    for (Lane lane : lanes.values()) lane.socket.close(1001, "server stopping");
    server.shutdown();
  }

  /** The version the update check offers and the file /api/android/apk serves. */
  public void setCurrentVersion(int versionCode, String versionName, File apkFile) {
    currentVersionCode = versionCode;
    currentVersionName = versionName;
    apk = apkFile;
  }

  /** The web build the update check offers (none: the one the app asks with). */
  public void setWebBuildId(String buildId) {
    webBuildId = buildId;
  }

  /** Signs the one local account in without the browser: access_token and refresh_token. */
  public JSONObject issueTokens() throws Exception {
    return tokens(USER_ID);
  }

  /** Signs the one local account in to the web app without the browser: its session cookie. */
  public String sessionCookie() {
    String session = UUID.randomUUID().toString();
    sessions.put(session, USER_ID);
    return COOKIE_NAME + "=" + session;
  }

  /** Sends an event the voice model would send to the open voice lane; false when none is open. */
  public boolean sendToVoiceLane(String json) {
    return sendToLane("voice", json);
  }

  /** Sends an event that lane's model would send (voice, bilingual_dub, ...); false when it is not open. */
  public boolean sendToLane(String name, String json) {
    Lane lane = lanes.get(name);
    return lane != null && lane.socket.send(json);
  }

  public List<RecordedRequest> getRequests() { return snapshot(requests); }
  public List<JSONObject> getTranscriptMessages() { return snapshot(transcriptMessages); }
  public List<Map<String, byte[]>> getFluencyArtifacts() { return snapshot(fluencyArtifacts); }
  public List<Map<String, byte[]>> getCameraScenes() { return snapshot(cameraScenes); }
  public List<JSONObject> getCameraReinspections() { return snapshot(cameraReinspections); }
  public List<Map<String, byte[]>> getCameraFeedback() { return snapshot(cameraFeedback); }
  public List<Map<String, byte[]>> getMediaAnalyses() { return snapshot(mediaAnalyses); }
  public List<JSONObject> getSettlements() { return snapshot(settlements); }

  /** Every event the app sent on the lane (voice, practice_translation, fluency_shadow, ...). */
  public List<JSONObject> getLaneMessages(String lane) {
    return snapshot(laneMessages.getOrDefault(lane, Collections.emptyList()));
  }

  /** The code the app last closed the lane with, or null. */
  public Integer getLaneCloseCode(String lane) {
    return laneCloseCodes.get(lane);
  }

  /** All PCM the app appended on the lane since it was last opened. */
  public byte[] getLaneAudio(String lane) {
    Lane open = lanes.get(lane);
    if (open == null) return new byte[0];
    synchronized (open) {
      return open.audio.toByteArray();
    }
  }

  private MockResponse answer(RecordedRequest request) throws Exception {
    String host = request.getHeader("Host") != null ? request.getHeader("Host") : request.getHeader(":authority");
    String origin = "https://" + host;
    String target = request.getPath() == null ? "/" : request.getPath();
    String path = target.split("\\?", 2)[0];
    String method = request.getMethod();
    String body = request.getBody().clone().readUtf8();
    if ("/api/auth/native/start".equals(path) && "POST".equals(method)) {
      JSONObject start = new JSONObject(body);
      return json(200, new JSONObject().put("authorization_url", origin + path
          + "?state=" + encode(start.optString("state")) + "&code_challenge=" + encode(start.optString("code_challenge"))));
    }
    if ("/api/auth/native/start".equals(path)) {
      String code = "code-" + UUID.randomUUID();
      codeChallenges.put(code, query(request, "code_challenge"));
      return new MockResponse().setResponseCode(302)
          .setHeader("Location", "ozzz://auth/callback?code=" + code + "&state=" + encode(query(request, "state")));
    }
    if ("/api/auth/native/token".equals(path)) {
      JSONObject grant = new JSONObject(body);
      String code = grant.optString("code");
      if (!code.isEmpty()) {
        String challenge = codeChallenges.remove(code);
        if (challenge == null || !challenge.equals(base64Url(sha256(grant.optString("code_verifier").getBytes(StandardCharsets.US_ASCII))))) {
          return json(400, new JSONObject().put("error", "invalid_grant"));
        }
        return json(200, tokens(USER_ID).put("session_transfer_token", transferToken(USER_ID)));
      }
      String user = refreshTokens.remove(grant.optString("refresh_token"));
      return user == null ? json(401, new JSONObject().put("error", "native_token_expired")) : json(200, tokens(user));
    }
    if ("/api/auth/native/session-transfer".equals(path)) {
      String user = refreshTokens.remove(new JSONObject(body).optString("refresh_token"));
      if (user == null) return json(401, new JSONObject().put("error", "session_expired"));
      return json(200, tokens(user).put("session_transfer_token", transferToken(user)));
    }
    if ("/api/auth/native/establish".equals(path)) {
      String user = transferTokens.remove(query(request, "token"));
      if (user == null) return json(401, new JSONObject().put("error", "session_expired"));
      String session = UUID.randomUUID().toString();
      sessions.put(session, user);
      return new MockResponse().setResponseCode(307).setHeader("Location", origin + "/app")
          .addHeader("Set-Cookie", COOKIE_NAME + "=" + session + "; Path=/; Secure; HttpOnly; SameSite=Lax");
    }
    if ("/api/android/update-check".equals(path)) {
      int asked = Integer.parseInt(query(request, "versionCode").isEmpty() ? "0" : query(request, "versionCode"));
      boolean available = currentVersionCode > asked;
      return json(200, new JSONObject()
          .put("updateAvailable", available)
          .put("trigger", available ? "update" : "none")
          .put("webUpdateAvailable", !webBuildId.isEmpty() && !webBuildId.equals(query(request, "webBuildId")))
          .put("webBuildId", webBuildId.isEmpty() ? query(request, "webBuildId") : webBuildId)
          .put("currentVersionCode", currentVersionCode)
          .put("currentVersionName", currentVersionName)
          .put("downloadUrl", origin + "/api/android/apk")
          .put("sha256", hex(sha256(apkBytes()))));
    }
    if ("/api/android/apk".equals(path)) {
      return new MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
          .setBody(new Buffer().write(apkBytes()));
    }
    if ("/api/live/realtime-immersion-token".equals(path)) {
      String user = signedInUser(request);
      if (user == null) return json(401, new JSONObject().put("error", "session_expired"));
      return json(200, realtimeSession(new JSONObject(body), user));
    }
    if ("/api/live/realtime-immersion-relay".equals(path)) {
      String auth = String.valueOf(request.getHeader("Authorization"));
      JSONObject ticket = tickets.get(auth.startsWith("Bearer ") ? auth.substring(7) : "");
      if (ticket == null) return json(401, new JSONObject().put("error", "unknown relay ticket"));
      return new MockResponse().withWebSocketUpgrade(new Lane(ticket));
    }
    if ("/api/live/realtime-transcript-message".equals(path)) {
      JSONObject message = new JSONObject(body);
      transcriptMessages.add(message);
      return json(200, new JSONObject().put("ok", true)
          .put("conversationId", message.optString("conversationId"))
          .put("messageId", message.optString("messageId")));
    }
    if ("/api/live/realtime-fluency-artifact".equals(path)) {
      Map<String, byte[]> form = multipart(request);
      fluencyArtifacts.add(form);
      String id = "audio-" + counter.incrementAndGet();
      storedAudio.put(id, form.getOrDefault("audio", new byte[0]));
      return json(200, new JSONObject().put("ok", true).put("targetAudio", new JSONObject()
          .put("id", id)
          .put("url", origin + path + "/" + id)
          .put("audioMime", text(form, "audioMime"))
          .put("durationMs", Long.parseLong(text(form, "durationMs").isEmpty() ? "0" : text(form, "durationMs")))
          .put("ttsCacheKey", "")));
    }
    if (path.startsWith("/api/live/realtime-fluency-artifact/") && storedAudio.containsKey(path.substring(36))) {
      return new MockResponse().setHeader("Content-Type", "audio/wav")
          .setBody(new Buffer().write(storedAudio.get(path.substring(36))));
    }
    if ("/api/camera-scene".equals(path)) {
      Map<String, byte[]> form = multipart(request);
      cameraScenes.add(form);
      String media = form.containsKey("photo") ? "photo " + imageSize(form.get("photo")) : "clip";
      // A retrospective capture sends its recorded segments instead of one clip.
      byte[] bytes = form.getOrDefault("photo", form.getOrDefault("clip", form.getOrDefault("segments", new byte[0])));
      return json(200, new JSONObject().put("status", "ok")
          .put("analysisStage", text(form, "analysisStage"))
          .put("captureId", text(form, "captureId"))
          .put("captureMessageId", "capture-" + text(form, "captureId"))
          .put("description", "A " + bytes.length + "-byte " + media + " from the "
              + text(form, "selectedCameraFacingMode") + " camera, asked: " + text(form, "prompt")));
    }
    if ("/api/camera-scene/reinspect".equals(path)) {
      JSONObject reinspect = new JSONObject(body);
      cameraReinspections.add(reinspect);
      return json(200, new JSONObject().put("status", "ok")
          .put("analysisStage", reinspect.optString("analysisStage"))
          .put("captureMessageId", reinspect.optString("captureMessageId"))
          .put("description", "Looked again at " + reinspect.optString("captureMessageId") + " for: "
              + reinspect.optString("userText") + " " + reinspect.optString("priorDescription")));
    }
    if ("/api/camera-feedback".equals(path)) {
      Map<String, byte[]> form = multipart(request);
      cameraFeedback.add(form);
      return json(200, cameraFeedback(form));
    }
    if ("/api/notifications/media-analysis".equals(path)) {
      Map<String, byte[]> form = multipart(request);
      mediaAnalyses.add(form);
      return json(200, mediaAnalysis(form));
    }
    return json(404, new JSONObject().put("error", "No stand-in route for " + method + " " + path));
  }

  private JSONObject tokens(String user) throws Exception {
    long now = System.currentTimeMillis() / 1000L;
    String header = base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
    String payload = base64Url(new JSONObject().put("sub", user).put("iat", now).put("exp", now + 3600)
        .put("jti", UUID.randomUUID().toString()).toString().getBytes(StandardCharsets.UTF_8));
    String access = header + "." + payload + "." + base64Url(sha256((header + payload).getBytes(StandardCharsets.UTF_8)));
    String refresh = "refresh-" + UUID.randomUUID();
    accessTokens.put(access, user);
    refreshTokens.put(refresh, user);
    return new JSONObject().put("access_token", access).put("refresh_token", refresh)
        .put("token_type", "Bearer").put("expires_in", 3600);
  }

  private String transferToken(String user) {
    String token = "transfer-" + UUID.randomUUID();
    transferTokens.put(token, user);
    return token;
  }

  /** The account of the request's session cookie or bearer access token, or null. */
  private String signedInUser(RecordedRequest request) {
    String auth = String.valueOf(request.getHeader("Authorization"));
    if (auth.startsWith("Bearer ") && accessTokens.containsKey(auth.substring(7))) {
      return accessTokens.get(auth.substring(7));
    }
    for (String pair : String.valueOf(request.getHeader("Cookie")).split(";")) {
      String[] parts = pair.trim().split("=", 2);
      if (parts.length == 2 && COOKIE_NAME.equals(parts[0]) && sessions.containsKey(parts[1])) {
        return sessions.get(parts[1]);
      }
    }
    return null;
  }

  /** The request's settings echoed, with the conversation and one relay ticket per lane the mode uses. */
  private JSONObject realtimeSession(JSONObject asked, String user) throws Exception {
    String mode = asked.optString("mode", "conversation");
    String conversationId = asked.optBoolean("androidAssistant")
        ? "user:" + user + ":android-default-assistant"
        : asked.optString("conversationId", "user:" + user + ":" + asked.optString("sessionId"));
    JSONObject session = new JSONObject(asked.toString())
        .put("mode", mode)
        .put("conversationId", conversationId)
        .put("realtimeSessionId", "realtime-" + UUID.randomUUID())
        .put("expectedAuthUserId", user);
    if ("bilingual_dub".equals(mode)) {
      session.put("bilingualDubRelay", relay(session, "bilingual_dub"));
    } else if ("fluency_shadow".equals(mode)) {
      session.put("fluencyRelay", relay(session, "fluency_shadow"));
    } else {
      session.put("voiceRelay", relay(session, "voice"));
      if ("conversation_practice".equals(mode)) session.put("practiceRelay", relay(session, "practice_translation"));
    }
    return session;
  }

  private JSONObject relay(JSONObject session, String lane) throws Exception {
    String ticket = "ticket-" + UUID.randomUUID();
    tickets.put(ticket, new JSONObject()
        .put("lane", lane)
        .put("mode", session.getString("mode"))
        .put("conversationId", session.getString("conversationId"))
        .put("targetLanguage", session.optString("targetLanguage")));
    return new JSONObject().put("url", "/api/live/realtime-immersion-relay").put("ticket", ticket).put("model", "stand-in-echo");
  }

  /**
   * Plays the camera-feedback model: asks to adjust when the objective names an orientation or
   * aspect ratio that the camera's actual state differs from, and is satisfied otherwise.
   */
  private JSONObject cameraFeedback(Map<String, byte[]> form) throws Exception {
    String objective = text(form, "objective").toLowerCase(Locale.US);
    JSONObject actual = new JSONObject(text(form, "actual").isEmpty() ? "{}" : text(form, "actual"));
    JSONObject action = new JSONObject();
    for (String orientation : new String[] {"portrait", "landscape"}) {
      if (objective.contains(orientation) && !orientation.equals(actual.optString("orientation"))) {
        action.put("orientation", orientation);
      }
    }
    for (String ratio : new String[] {"9:16", "16:9", "4:5", "4:3", "1:1"}) {
      if (objective.contains(ratio) && !ratio.equals(actual.optString("aspectRatio"))) action.put("aspectRatio", ratio);
    }
    String view = "orientation " + actual.optString("orientation") + ", aspect " + actual.optString("aspectRatio")
        + ", preview " + imageSize(form.getOrDefault("preview", new byte[0]));
    if (action.length() == 0) return new JSONObject().put("status", "satisfied").put("summary", "The view matches: " + view);
    return new JSONObject().put("status", "adjust").put("summary", "The view differs: " + view).put("action", action);
  }

  /**
   * Plays the image analysis model: an expectation matches when at least half of the words (3+
   * letters) of its condition, or of its request text when it has none, appear in the texts the
   * observation carries.
   */
  private JSONObject mediaAnalysis(Map<String, byte[]> form) throws Exception {
    // The parts the app's job store sends: metadata (JSON) and image.
    JSONObject sent = new JSONObject(text(form, "metadata").trim().isEmpty() ? "{}" : text(form, "metadata"));
    byte[] image = form.getOrDefault("image", new byte[0]);
    JSONObject observation = sent.optJSONObject("observation") == null ? new JSONObject() : sent.getJSONObject("observation");
    StringBuilder seen = new StringBuilder();
    for (java.util.Iterator<String> keys = observation.keys(); keys.hasNext(); ) {
      Object value = observation.opt(keys.next());
      if (value instanceof String) seen.append(' ').append(value);
    }
    Set<String> seenWords = words(seen.toString());
    JSONArray candidates = sent.optJSONArray("expectations") == null ? new JSONArray() : sent.getJSONArray("expectations");
    JSONArray matches = new JSONArray();
    for (int index = 0; index < candidates.length(); index++) {
      JSONObject expectation = candidates.getJSONObject(index);
      String condition = expectation.optString("condition").trim().isEmpty()
          ? expectation.optString("requestText") : expectation.optString("condition");
      Set<String> wanted = words(condition);
      Set<String> found = new HashSet<>(wanted);
      found.retainAll(seenWords);
      if (wanted.isEmpty() || found.size() * 2 < wanted.size()) continue;
      String summary = "An image " + imageSize(image) + " with " + seen.toString().trim();
      String announcement = expectation.optString("announcement").trim().isEmpty()
          ? condition.trim() + ": " + seen.toString().trim() : expectation.optString("announcement");
      matches.put(new JSONObject().put("expectationId", expectation.optString("id"))
          .put("deliveredAnnouncement", announcement)
          .put("observationSummary", summary.length() > 300 ? summary.substring(0, 300) : summary));
    }
    return new JSONObject().put("matches", matches);
  }

  private static Set<String> words(String text) {
    Set<String> words = new HashSet<>();
    for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
      if (word.length() >= 3) words.add(word);
    }
    return words;
  }

  /** One relay WebSocket: a lane of the call, bound to the ticket it was opened with. */
  private final class Lane extends WebSocketListener {
    final JSONObject ticket;
    final String name;
    final ByteArrayOutputStream audio = new ByteArrayOutputStream();
    WebSocket socket;
    JSONObject settings = new JSONObject();
    int turnStart;

    Lane(JSONObject ticket) {
      this.ticket = ticket;
      this.name = ticket.optString("lane");
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
      socket = webSocket;
      lanes.put(name, this);
      laneCloseCodes.remove(name);
      // Only the voice lane announces its settings; the others are ready at once.
      if (!"voice".equals(name)) webSocket.send("{\"type\":\"ozzz.relay.ready\"}");
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
      try {
        JSONObject event = new JSONObject(text);
        laneMessages.computeIfAbsent(name, key -> Collections.synchronizedList(new ArrayList<>())).add(event);
        String type = event.optString("type");
        if ("ozzz.relay.session_update".equals(type)) {
          settings = event;
          JSONObject ready = new JSONObject().put("type", "ozzz.relay.ready");
          if ("voice".equals(name)) ready.put("playbackSettlement", new JSONObject().put("protocolVersion", 1));
          webSocket.send(ready.toString());
        } else if (type.endsWith("input_audio_buffer.append")) {
          byte[] pcm = Base64.getDecoder().decode(event.optString("audio"));
          synchronized (this) {
            audio.write(pcm, 0, pcm.length);
          }
        } else if ("ozzz.client.playback_settlement".equals(type)) {
          settlements.add(event);
        } else if ("ozzz.relay.response_create".equals(type) && "voice".equals(name)) {
          answerTurn(webSocket, event);
        }
      } catch (Exception error) {
        webSocket.send("{\"type\":\"ozzz.relay.error\",\"error\":" + JSONObject.quote(String.valueOf(error)) + "}");
      }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
      lanes.remove(name, this);
      laneCloseCodes.put(name, code);
      webSocket.close(code, reason);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable error, Response response) {
      lanes.remove(name, this);
    }

    /**
     * One turn of the voice model: the language assignment where the mode needs one, then the
     * audio received since the last turn played back, every output event bound to one playback.
     */
    private void answerTurn(WebSocket webSocket, JSONObject asked) throws Exception {
      int turn = counter.incrementAndGet();
      byte[] pcm;
      synchronized (this) {
        byte[] all = audio.toByteArray();
        pcm = Arrays.copyOfRange(all, turnStart, all.length);
        turnStart = all.length;
      }
      String turnId = asked.optString("logicalTurnId").replaceAll("[^a-zA-Z0-9:._-]", "");
      if (turnId.isEmpty()) turnId = "turn-" + turn;
      String language = asked.optString("targetLanguage", "");
      if (language.isEmpty()) language = settings.optString("targetLanguage", "");
      if (language.isEmpty()) language = ticket.optString("targetLanguage");
      if (ASSIGNED_MODES.contains(ticket.optString("mode"))) {
        String userMessageId = asked.optString("userMessageId").replaceAll("[^a-zA-Z0-9:._-]", "");
        String assistantMessageId = asked.optString("assistantMessageId").replaceAll("[^a-zA-Z0-9:._-]", "");
        webSocket.send(new JSONObject().put("type", "ozzz.relay.language_assignment").put("languageAssignment", new JSONObject()
            .put("version", 1)
            .put("logicalTurnId", turnId)
            .put("targetLanguage", language)
            .put("conversationId", ticket.optString("conversationId"))
            .put("createdAt", Instant.now().toString())
            .put("source", "single")
            .put("policy", new JSONObject().put("version", 1).put("kind", "single").put("languageCode", language))
            .put("policyRevision", 0)
            .put("propertiesRevision", 0)
            .put("propertyLanguageCodes", new JSONArray())
            .put("rotationMode", JSONObject.NULL)
            .put("cycle", JSONObject.NULL)
            .put("position", JSONObject.NULL)
            .put("userMessageId", userMessageId.isEmpty() ? "user-" + turnId : userMessageId)
            .put("assistantMessageId", assistantMessageId.isEmpty() ? "assistant-" + turnId : assistantMessageId)
            .put("artifactPersistenceDisposition", "conversation_persisted")).toString());
      }
      String responseId = "response-" + turn;
      long durationMs = pcm.length / 48L;
      JSONObject bound = new JSONObject()
          .put("response_id", responseId)
          .put("logicalTurnId", turnId)
          .put("ozzz_playback_id", "playback-" + turn)
          .put("ozzz_playback_protocol_version", 1);
      if (pcm.length > 0) {
        bound.put("ozzz_playback_seal", new JSONObject()
            .put("pcmBytes", pcm.length)
            .put("pcmSha256", hex(sha256(pcm)))
            .put("durationMs", Math.max(1L, durationMs))
            .put("encoding", "pcm_s16le")
            .put("sampleRate", 24000)
            .put("channels", 1));
      }
      webSocket.send(new JSONObject(bound.toString()).put("type", "response.created")
          .put("response", new JSONObject().put("id", responseId).put("status", "in_progress")).toString());
      for (int offset = 0; offset < pcm.length; offset += 4800) {
        byte[] chunk = Arrays.copyOfRange(pcm, offset, Math.min(pcm.length, offset + 4800));
        webSocket.send(new JSONObject(bound.toString()).put("type", "response.output_audio.delta")
            .put("item_id", "item-" + turn).put("delta", Base64.getEncoder().encodeToString(chunk)).toString());
      }
      JSONObject content = new JSONObject().put("type", "output_audio").put("transcript", "You said " + durationMs + " ms of audio.");
      webSocket.send(new JSONObject(bound.toString()).put("type", "response.done").put("response", new JSONObject()
          .put("id", responseId)
          .put("status", "completed")
          .put("output", new JSONArray().put(new JSONObject().put("type", "message").put("role", "assistant")
              .put("content", new JSONArray().put(content))))).toString());
    }
  }

  private byte[] apkBytes() throws Exception {
    File file = apk;
    return file != null && file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
  }

  /** The parts of a multipart body by name, each as its bytes. */
  private static Map<String, byte[]> multipart(RecordedRequest request) throws Exception {
    Map<String, byte[]> parts = new LinkedHashMap<>();
    MediaType type = MediaType.parse(String.valueOf(request.getHeader("Content-Type")));
    if (type == null || type.parameter("boundary") == null) return parts;
    try (MultipartReader reader = new MultipartReader(request.getBody().clone(), type.parameter("boundary"))) {
      for (MultipartReader.Part part = reader.nextPart(); part != null; part = reader.nextPart()) {
        Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(String.valueOf(part.headers().get("Content-Disposition")));
        // Parts of one name (the segments of a retrospective capture) are kept joined.
        parts.merge(name.find() ? name.group(1) : "part" + parts.size(), part.body().readByteArray(), (kept, next) -> {
          byte[] joined = Arrays.copyOf(kept, kept.length + next.length);
          System.arraycopy(next, 0, joined, kept.length, next.length);
          return joined;
        });
      }
    }
    return parts;
  }

  private static String text(Map<String, byte[]> form, String name) {
    return form.containsKey(name) ? new String(form.get(name), StandardCharsets.UTF_8) : "";
  }

  private static String imageSize(byte[] bytes) {
    try {
      java.awt.image.BufferedImage image = ImageIO.read(new java.io.ByteArrayInputStream(bytes));
      return image == null ? "(unreadable)" : image.getWidth() + "x" + image.getHeight();
    } catch (Exception error) {
      return "(unreadable)";
    }
  }

  private static String query(RecordedRequest request, String name) {
    String value = request.getRequestUrl() == null ? null : request.getRequestUrl().queryParameter(name);
    return value == null ? "" : value;
  }

  private static MockResponse json(int code, JSONObject body) {
    return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
  }

  private static String encode(String value) throws Exception {
    return java.net.URLEncoder.encode(value, "UTF-8");
  }

  private static byte[] sha256(byte[] bytes) throws Exception {
    return MessageDigest.getInstance("SHA-256").digest(bytes);
  }

  private static String base64Url(byte[] bytes) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  private static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder();
    for (byte value : bytes) out.append(String.format("%02x", value & 0xff));
    return out.toString();
  }

  private static <T> List<T> snapshot(List<T> list) {
    synchronized (list) {
      return new ArrayList<>(list);
    }
  }
}
