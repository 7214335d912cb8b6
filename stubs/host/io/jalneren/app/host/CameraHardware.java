package io.jalneren.app.host;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.view.Surface;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plays the camera hardware's part of a still capture, which Robolectric lacks: shadows that
 * deliver the frame a capture targets to its image reader, holding a JPEG. Used by the start
 * command's host (AppHost) and the tests, through their @Config shadows.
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
