/*
 * Robolectric tests of the camera preview, with TestCamera installed as a shadow before each test.
 * They check that the flash button switches between torch and off on every mode in
 * ShapeScreensTest.ALL. They also check that surfaceChanged picks a preview size that fits the
 * surface, and that a mode built without TestCamera.open toasts a camera problem and finishes.
 */
package quarozo.splitcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestCamera.class)
public class CameraPreviewTest {

    @Before
    public void setUp() {
        TestCamera.install();
    }

    @Test
    public void flashTurnsTheTorchOnAndOffOnEveryScreen() {
        for (Class<? extends Activity> screen : ShapeScreensTest.ALL) {
            Activity activity = TestCamera.open(screen);
            activity.findViewById(R.id.flash).performClick();
            // The screen's simple name is the failure message, so a failing mode is named.
            assertEquals(screen.getSimpleName(), Camera.Parameters.FLASH_MODE_TORCH,
                    TestCamera.surface(activity).camera.getParameters().getFlashMode());
            activity.findViewById(R.id.flash).performClick();
            assertEquals(Camera.Parameters.FLASH_MODE_OFF,
                    TestCamera.surface(activity).camera.getParameters().getFlashMode());
        }
    }

    @Test
    public void thePreviewTakesTheLargestSupportedSizeThatFitsTheSurface() {
        CameraPreview preview = TestCamera.preview(TestCamera.open(StarActivity.class));
        // A 700 by 500 surface expects 640 by 480; a 320 by 470 surface then expects width 320, so
        // the size is picked again on each change.
        preview.surfaceChanged(preview.getHolder(), PixelFormat.RGBA_8888, 700, 500);
        Camera.Size size = preview.camera.getParameters().getPreviewSize();
        assertEquals(640, size.width);
        assertEquals(480, size.height);
        preview.surfaceChanged(preview.getHolder(), PixelFormat.RGBA_8888, 320, 470);
        assertEquals(320, preview.camera.getParameters().getPreviewSize().width);
    }

    @Test
    public void aScreenWhoseCameraIsMissingSaysSoAndCloses() {
        // Built directly with Robolectric rather than through TestCamera.open, so the surface
        // change that follows is expected to find no camera.
        Activity activity = Robolectric.buildActivity(HeartActivity.class).setup().get();
        CameraPreview preview = TestCamera.preview(activity);
        preview.surfaceChanged(preview.getHolder(), PixelFormat.RGBA_8888, 320, 470);
        assertEquals("Problem Opening the camera,Please reboot the system", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
