package quarozo.splitcamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;

/**
 * Plays the device for the tests: a back and a front camera, each shot being the JPEG that the
 * test set in picture, and the window system's surface callbacks.
 */
@Implements(Camera.class)
public class TestCamera extends ShadowCamera {
    /**
     * Bytes handed to every shot; empty after install() until shoot() sets them.
     */
    static byte[] picture;
    static int shots;
    /** Cameras opened and not yet released. */
    static int held;

    static void install() {
        ShadowCamera.clearCameraInfo();
        // Id 0 is the back camera and id 1 the front.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
        }
        picture = new byte[0];
        shots = 0;
        held = 0;
        // These fields persist between tests, so each run starts on the front camera with the
        // flash off.
        CameraActivity.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        CameraActivity.flashOn = false;
    }

    /** A device's camera hands out a copy of its parameters. */
    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters copy = Camera.getEmptyParameters();
        copy.unflatten(super.getParameters().flatten());
        return copy;
    }

    @Implementation
    protected static Camera open(int id) {
        held++;
        return ShadowCamera.open(id);
    }

    @Implementation
    protected void release() {
        // Releasing the same camera twice lowers the count only once.
        if (!isReleased()) {
            held--;
        }
        super.release();
    }

    /** As on a device, a shot needs a running preview, and stops it. */
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback jpeg) {
        if (!isPreviewing()) {
            throw new RuntimeException("takePicture failed");
        }
        // Stopped before the callback, so a second shot throws unless the screen restarts the
        // preview.
        stopPreview();
        shots++;
        // Delivered at once with a null camera; a null jpeg callback throws here.
        jpeg.onPictureTaken(picture, null);
    }

    /** Starts a screen and its preview, as the window system would. */
    static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        surface(activity);
        return activity;
    }

    /** Takes a shot of one colour with the screen's capture control. */
    static void shoot(Activity activity, int color) {
        // Set before the click because the shot hands over whatever picture holds at that moment.
        picture = jpeg(color);
        activity.findViewById(R.id.capture).performClick();
        // Runs the work the click posted, so the shot has finished when this returns.
        ShadowLooper.idleMainLooper();
    }

    /** Creates and sizes the activity's preview surface, as the window system would. */
    static CameraPreview surface(Activity activity) {
        CameraPreview preview = preview(activity);
        preview.surfaceCreated(preview.getHolder());
        // A portrait 320 by 470 surface, while shots are 640 by 480 landscape.
        preview.surfaceChanged(preview.getHolder(), PixelFormat.RGBA_8888, 320, 470);
        return preview;
    }

    static CameraPreview preview(Activity activity) {
        return find(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first; the first preview found wins. Gives null when there is none, so surface() then
     * throws.
     */
    private static CameraPreview find(View view) {
        if (view instanceof CameraPreview) {
            return (CameraPreview) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CameraPreview found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A landscape JPEG of one colour, as a sensor gives it. */
    static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }
}
