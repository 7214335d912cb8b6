package io.jalneren.app.host;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaRecorder;
import android.os.Handler;
import android.view.Surface;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Collection;
import javax.imageio.ImageIO;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plays the camera hardware's part of a still capture and a video recording, which Robolectric
 * lacks: shadows that deliver the frame a capture targets to its image reader, holding a JPEG, and
 * write a recording into the recorder's output file. Used by the start command's host (AppHost)
 * and the tests, through their @Config shadows.
 */
public final class CameraHardware {
  /** The camera's still picture, a JPEG as the hardware encodes it. */
  public static final byte[] JPEG = jpeg();

  private CameraHardware() { }

  /** The camera hardware's part of a still capture: the frame reaches the image reader it targets. */
  @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
  public static class StillCapture extends ShadowCameraCaptureSessionImpl {
    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
        throws CameraAccessException {
      int id = super.capture(request, callback, handler);
      for (Surface target : ReflectionHelpers.<Collection<Surface>>getField(request, "mSurfaceSet")) {
        target.unlockCanvasAndPost(target.lockCanvas(null));
      }
      return id;
    }
  }

  /** The image reader's frame holds the JPEG. */
  @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
  public static class StillImage extends ShadowImageReader.ShadowSurfaceImage {
    @RealObject Object image;

    @Implementation
    protected Object nativeCreatePlanes(int count, int format, long usage) throws Exception {
      Class<?> type = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
      Object planes = Array.newInstance(type, 1);
      Array.set(planes, 0, ReflectionHelpers.callConstructor(type,
          ClassParameter.from(image.getClass(), image),
          ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
          ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(JPEG))));
      return planes;
    }
  }

  /**
   * The encoder's part of a video recording: the recorded video (plain bytes, the camera's picture)
   * lands in the output file. A real recorder keeps its own copy of the file descriptor it is
   * given; here it is written at prepare, while the caller's descriptor is still open.
   */
  @Implements(MediaRecorder.class)
  public static class VideoRecording extends ShadowMediaRecorder {
    @Implementation
    @Override
    protected void prepare() {
      super.prepare();
      try {
        new FileOutputStream(getOutputFileDescriptor()).write(JPEG);
      } catch (IOException error) {
        throw new IllegalStateException(error);
      }
    }
  }

  private static byte[] jpeg() {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
      return out.toByteArray();
    } catch (IOException error) {
      throw new AssertionError(error);
    }
  }
}
