package io.jalneren.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Looper;
import android.service.voice.VoiceInteractionService;
import android.service.voice.VoiceInteractionSession;
import io.jalneren.app.AssistantActivity;
import io.jalneren.app.AssistantUnlockActivity;
import io.jalneren.app.OzzzVoiceInteractionService;
import io.jalneren.app.OzzzVoiceInteractionSessionService;
import io.jalneren.app.RealtimeCallService;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowVoiceInteractionService;
import org.robolectric.shadows.ShadowVoiceInteractionSession;

/**
 * Stand-in for Android's part of the system assistant, which Robolectric doesn't play (used by the
 * tests and the start command's host). It binds the selected voice interaction service once and
 * calls onReady; on the assist gesture, and on the service's showSession, it shows the active
 * session again or makes a new one through the session service and shows it (Robolectric's voice
 * interaction shadows carry the session's calls); it starts the activities the assistant asks for
 * and runs the RealtimeCallService intents the app starts. The keyguard is ShadowKeyguardManager's;
 * the microphone hears a tone.
 */
public final class AssistantPlatform {
  private static final int GESTURE_FLAGS =
      VoiceInteractionSession.SHOW_WITH_ASSIST | VoiceInteractionSession.SHOW_SOURCE_ASSIST_GESTURE;
  private final Application app = RuntimeEnvironment.getApplication();
  private final ServiceController<OzzzVoiceInteractionService> assistant;
  private final Runnable runServices;
  private ServiceController<RealtimeCallService> realtime;
  private VoiceInteractionSession session;
  private boolean hidden;
  private int launched;
  private Bundle lastRequested;
  private int startId;
  /** The assistant activity last started, and the unlock panel. */
  public ActivityController<AssistantActivity> overlay;
  public ActivityController<AssistantUnlockActivity> unlockPanel;

  public AssistantPlatform() {
    this(null);
  }

  /**
   * The user chose this app as the assistant: Android binds its service once and calls onReady.
   * With runServices, that runs the services the app starts, in place of this class.
   */
  public AssistantPlatform(Runnable runServices) {
    this.runServices = runServices != null ? runServices : this::runRealtimeService;
    // Services of the app are bound for real (onBind's binder, or onNullBinding), and unbinding
    // disconnects nothing, as on Android.
    System.setProperty("robolectric.bindRealServices", "true");
    shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    hearTone();
    ShadowVoiceInteractionService.setActiveService(new ComponentName(app, OzzzVoiceInteractionService.class));
    assistant = Robolectric.buildService(OzzzVoiceInteractionService.class,
        new Intent(VoiceInteractionService.SERVICE_INTERFACE)).create();
    assistant.bind();
    assistant.get().onReady();
    // The binding comes long before any gesture: what onReady started has run by then.
    pump();
  }

  public static ShadowVoiceInteractionSession shadow(VoiceInteractionSession session) {
    return Shadow.extract(session);
  }

  /** Secures and locks the keyguard, or unlocks it (which ends a pending dismiss request). */
  public void setLocked(boolean locked) {
    ShadowKeyguardManager keyguard = shadowOf(app.getSystemService(KeyguardManager.class));
    keyguard.setIsDeviceSecure(true);
    keyguard.setIsDeviceLocked(locked);
    keyguard.setKeyguardLocked(locked);
  }

  /** The assist gesture: the active session is shown again, else a new one is made and shown. */
  public VoiceInteractionSession gesture() {
    return show(new Bundle(), GESTURE_FLAGS);
  }

  private VoiceInteractionSession show(Bundle args, int flags) {
    if (session == null || shadow(session).isFinishing()) {
      session = Robolectric.buildService(OzzzVoiceInteractionSessionService.class)
          .create().get().onNewSession(args);
      shadow(session).create();
      hidden = false;
      launched = 0;
    }
    session.show(args, flags);
    pump();
    return session;
  }

  /**
   * One turn of the platform: the main looper runs; RealtimeCallService gets the intents started
   * for it; the service's showSession requests are shown; the assistant activity is started (or
   * handed the new intent while it runs) and the unlock panel too; finished activities are
   * destroyed; a session that finished is hidden.
   */
  public void pump() {
    shadowOf(Looper.getMainLooper()).idle();
    runServices.run();
    ShadowVoiceInteractionService service = shadowOf(assistant.get());
    if (service.getLastSessionBundle() != lastRequested) {
      lastRequested = service.getLastSessionBundle();
      show(lastRequested, 0);
    }
    if (session != null && shadow(session).getAssistantActivityIntents().size() > launched) {
      Intent intent = shadow(session).getAssistantActivityIntents().get(launched++);
      if (overlay != null && !overlay.get().isFinishing()) overlay.newIntent(intent);
      else overlay = Robolectric.buildActivity(AssistantActivity.class, intent).setup();
    }
    Intent next = shadowOf(app).peekNextStartedActivity();
    if (next != null && next.getComponent() != null
        && AssistantUnlockActivity.class.getName().equals(next.getComponent().getClassName())) {
      unlockPanel = Robolectric.buildActivity(AssistantUnlockActivity.class,
          shadowOf(app).getNextStartedActivity()).setup();
    }
    if (overlay != null && overlay.get().isFinishing() && !overlay.get().isDestroyed()) {
      overlay.pause().stop().destroy();
    }
    if (session != null && shadow(session).isFinishing() && !hidden) {
      // Android hides a session as it finishes it; Robolectric's session only destroys it.
      hidden = true;
      session.hide();
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void runRealtimeService() {
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      if (!RealtimeCallService.class.getName().equals(intent.getComponent().getClassName())) continue;
      if (realtime == null) realtime = Robolectric.buildService(RealtimeCallService.class).create();
      realtime.get().onStartCommand(intent, 0, ++startId);
    }
  }

  /**
   * The microphone hears a tone, in real time; a capture of the phone's playback (a remote submix,
   * see ScreenHardware.PlaybackCapture) hears the higher tone the phone plays.
   */
  static void hearTone() {
    ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
      final double period = record.getAudioSource() == MediaRecorder.AudioSource.REMOTE_SUBMIX ? 3.0 : 8.0;

      @Override
      public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        for (int i = 0; i < size; i++) data[offset + i] = (short) (3000 * Math.sin(i / period));
        try { Thread.sleep(size / 48); } catch (InterruptedException e) { return 0; }
        return size;
      }
    });
  }

  /** Pumps until the condition holds, at most the given time; returns whether it held. */
  public boolean pumpUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
    for (long deadline = System.currentTimeMillis() + timeoutMs; ; Thread.sleep(50)) {
      pump();
      if (condition.getAsBoolean()) return true;
      if (System.currentTimeMillis() > deadline) return false;
    }
  }

  /** Android ends what it runs for the assistant. */
  public void stop() {
    if (overlay != null && !overlay.get().isDestroyed()) overlay.pause().stop().destroy();
    if (realtime != null) realtime.destroy();
    assistant.destroy();
    System.clearProperty("robolectric.bindRealServices");
  }
}
