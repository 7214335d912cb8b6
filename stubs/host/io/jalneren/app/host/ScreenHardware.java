package io.jalneren.app.host;

import android.content.Intent;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.audiopolicy.AudioPolicy;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.Surface;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plays the screen's part of a screen recording, which Robolectric lacks: the system's screen
 * projection that the consent screen hands the app when the user starts (its result data), virtual
 * displays that mirror the screen, a plain frame at each refresh of the main looper's clock, and
 * the encoder's input surface, whose frames become the encoder's input, and the audio policy service
 * that lets the app capture what the phone plays (whose record hears the phone's tone, see
 * AssistantPlatform.hearTone). Robolectric's own MediaCodec
 * (with the AVC and AAC encoders registered here) and MediaMuxer shadows encode and write the file.
 * Used by the start command's host (AppHost) through its @Config shadows.
 */
public final class ScreenHardware {
  /** A plain (black) frame, as the pass-through encoder gives it out. */
  private static final byte[] FRAME = new byte[4096];
  private static final Map<Surface, MediaCodec> ENCODERS = Collections.synchronizedMap(new WeakHashMap<>());

  private ScreenHardware() { }

  /** The encoders a screen recording asks for, passing input through, a frame or audio chunk fitting. */
  public static void registerEncoders() {
    for (String type : new String[] {MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC}) {
      ShadowMediaCodec.addEncoder(type, new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
    }
  }

  /** The consent screen's result data when the user starts: the system's projection of the screen. */
  public static Intent consent() {
    Binder token = new Binder();
    IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
        new Class<?>[] {IMediaProjection.class}, (proxy, method, args) ->
            method.getName().equals("asBinder") ? token
            : method.getName().equals("applyVirtualDisplayFlags") ? args[0]
            : method.getReturnType() == boolean.class ? true
            : method.getReturnType() == int.class ? -1 : null);
    token.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR);
    return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
  }

  /** The encoder's input surface: a frame drawn into it is the encoder's next input. */
  @Implements(MediaCodec.class)
  public static class EncoderSurface extends ShadowMediaCodec {
    @RealObject MediaCodec codec;

    @Implementation
    protected Surface createInputSurface() {
      Surface surface = new Surface();
      ENCODERS.put(surface, codec);
      return surface;
    }

    @Implementation
    protected void signalEndOfInputStream() {
      queue(codec, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM, -1);
    }
  }

  /** A virtual display mirrors the screen: at each refresh it draws a plain frame into its surface. */
  @Implements(VirtualDisplay.class)
  public static class Mirror {
    @RealObject VirtualDisplay display;

    @Implementation
    protected void __constructor__(DisplayManagerGlobal global, Display shown, IVirtualDisplayCallback token, Surface surface) {
      Shadow.invokeConstructor(VirtualDisplay.class, display, ClassParameter.from(DisplayManagerGlobal.class, global),
          ClassParameter.from(Display.class, shown), ClassParameter.from(IVirtualDisplayCallback.class, token),
          ClassParameter.from(Surface.class, surface));
      refresh();
    }

    private void refresh() {
      if (display.getToken() == null) return; // released
      MediaCodec encoder = ENCODERS.get(display.getSurface());
      // An encoder still busy after 10 ms misses the frame, as a real one would.
      if (encoder != null) queue(encoder, FRAME.length, 0, 10_000);
      new Handler(Looper.getMainLooper()).postDelayed(this::refresh, (long) (1000 / display.getDisplay().getRefreshRate()));
    }
  }

  /**
   * Android's audio policy service, as far as a capture of the phone's playback needs it: the
   * capture's policy is registered, so the app's AudioRecord.Builder makes its record, which
   * Robolectric's AudioRecord shadow reads.
   */
  @Implements(AudioManager.class)
  public static class PlaybackCapture extends ShadowAudioManager {
    @Implementation
    protected static int registerAudioPolicyStatic(AudioPolicy policy) {
      policy.setRegistration("playback-capture-" + System.identityHashCode(policy));
      return AudioManager.SUCCESS;
    }
  }

  private static void queue(MediaCodec encoder, int size, int flags, long timeoutUs) {
    int index = encoder.dequeueInputBuffer(timeoutUs);
    if (index < 0) return;
    encoder.getInputBuffer(index).put(FRAME, 0, size);
    encoder.queueInputBuffer(index, 0, size, SystemClock.uptimeMillis() * 1000, flags);
  }
}
