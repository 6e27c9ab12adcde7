/*
 * Robolectric tests, with native graphics so pixels can be read back, that drive the shape modes
 * and the split CameraActivity through the TestCamera shadow installed before each test. SHAPES
 * lists the eight shape activities and ALL adds CameraActivity; CameraPreviewTest reuses ALL. The
 * tests shoot coloured JPEGs and check the two-shot save, the refusal of a third or undecodable
 * shot, the timer tab, camera switching, the circle mask and touch placement. touch sends
 * synthetic multi-pointer events, and assertColor compares colours with a tolerance for JPEG;
 * SplitScreenTest imports assertColor too.
 */
package quarozo.splitcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShapeScreensTest {
    static final List<Class<? extends Activity>> SHAPES = Arrays.asList(HeartActivity.class,
            ButterflyActivity.class, CircleActivity.class, DiamondActivity.class, DropActivity.class, FlowerActivity.class,
            LeafActivity.class, StarActivity.class);
    /**
     * A new ArrayList is needed because Arrays.asList is fixed-size; adding CameraActivity to ALL
     * leaves SHAPES unchanged.
     */
    static final List<Class<? extends Activity>> ALL = new ArrayList<>(SHAPES);

    static {
        ALL.add(CameraActivity.class);
    }

    @Before
    public void setUp() {
        TestCamera.install();
    }

    @Test
    public void twoShotsAreSavedAsTheFirstWithTheSecondInsideTheShape() {
        for (Class<? extends Activity> screen : SHAPES) {
            Activity activity = TestCamera.open(screen);
            // Saving before any shot must toast a message starting "Take" and start nothing.
            activity.findViewById(R.id.iv_save).performClick();
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Take"));
            assertNull(shadowOf(activity).getNextStartedActivity());

            // RED first, BLUE second: the saved picture must be blue at its centre, inside the
            // shape, and red at pixel 4, 4 near the corner, outside it.
            TestCamera.shoot(activity, Color.RED);
            ImageView first = (ImageView) activity.findViewById(R.id.iv_Image1);
            assertNotNull(screen.getSimpleName(), first.getDrawable());
            TestCamera.shoot(activity, Color.BLUE);
            assertNotNull(((ImageView) activity.findViewById(R.id.iv_Image2)).getDrawable());
            // After the second shot the live preview frame is expected to be hidden.
            assertEquals(View.GONE, activity.findViewById(R.id.frame_preview).getVisibility());
            // A third shot is refused with the capture failure toast.
            TestCamera.shoot(activity, Color.GREEN);
            assertEquals("Sorry Failed to capture Image", ShadowToast.getTextOfLatestToast());

            activity.findViewById(R.id.iv_save).performClick();
            Intent share = shadowOf(activity).getNextStartedActivity();
            assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
            String path = Uri.parse(Glob.url).getPath();
            assertTrue(path, path.contains("/" + Glob.Edit_Folder_name + "/"));
            List<Intent> scans = shadowOf(activity).getBroadcastIntents();
            assertEquals(path, scans.get(scans.size() - 1).getData().getPath());
            Bitmap saved = BitmapFactory.decodeFile(path);
            View frame = activity.findViewById(R.id.frame_final);
            // The saved picture is as wide as the frame_final view, so it is expected to be taken
            // at that view's size.
            assertEquals(frame.getWidth(), saved.getWidth());
            assertColor(Color.BLUE, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));
            assertColor(Color.RED, saved.getPixel(4, 4));
        }
    }

    @Test
    public void aSecondShotThatDoesNotDecodeIsNotCountedAndNothingIsSaved() {
        for (Class<? extends Activity> screen : ALL) {
            Activity activity = TestCamera.open(screen);
            TestCamera.shoot(activity, Color.RED);
            // An empty byte array cannot be decoded as an image, so the next capture must fail and
            // not count as a second shot.
            TestCamera.picture = new byte[0];
            activity.findViewById(R.id.capture).performClick();
            // Idles the main looper so that any work queued by the capture runs before the toast
            // is checked.
            ShadowLooper.idleMainLooper();
            assertEquals("Sorry Failed to capture Image", ShadowToast.getTextOfLatestToast());

            // CameraActivity saves through its blurr button and the shapes through iv_save; with
            // only one counted shot, both must start nothing and toast "Take".
            activity.findViewById(screen == CameraActivity.class ? R.id.blurr : R.id.iv_save).performClick();
            assertNull(screen.getSimpleName(), shadowOf(activity).getNextStartedActivity());
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Take"));
        }
    }

    @Test
    public void aTimerTabDelaysTheNextShotWhileTheCountdownShows() {
        for (Class<? extends Activity> screen : ALL) {
            Activity activity = TestCamera.open(screen);
            // A decodable red picture, so that the timed shot succeeds.
            TestCamera.picture = TestCamera.jpeg(Color.RED);
            TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
            activity.findViewById(R.id.ll_timer).performClick();
            assertEquals(View.VISIBLE, tabs.getVisibility());
            // Tab 2 is expected to mean a five-second delay: at 4.5 s nothing is taken and the
            // countdown shows 1, and the shot lands 500 ms later.
            tabs.getTabAt(2).select();
            // Choosing a tab hides the tab bar again.
            assertEquals(View.GONE, tabs.getVisibility());

            int shots = TestCamera.shots;
            activity.findViewById(R.id.capture).performClick();
            ShadowLooper.idleMainLooper(4500, TimeUnit.MILLISECONDS);
            assertEquals(screen.getSimpleName(), shots, TestCamera.shots);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.text_frame).getVisibility());
            assertEquals("1", ((TextView) activity.findViewById(R.id.text_timer)).getText().toString());
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            assertEquals(shots + 1, TestCamera.shots);
            assertEquals(View.GONE, activity.findViewById(R.id.text_frame).getVisibility());

            // The delay was for one shot: the next is taken at once.
            activity.findViewById(R.id.capture).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(shots + 2, TestCamera.shots);
        }
    }

    @Test
    public void switchTurnsToTheOtherCameraAndBackClosesTheScreen() {
        for (Class<? extends Activity> screen : ALL) {
            Activity activity = TestCamera.open(screen);
            CameraPreview before = TestCamera.preview(activity);
            // held, an int read from TestCamera before and after, must not change across the
            // switch, while a new CameraPreview replaces the old one.
            int held = TestCamera.held;
            activity.findViewById(R.id.front).performClick();
            // facing is static on CameraActivity and shared by every mode: the first switch
            // expects the back camera as id 1, the second the front camera as id 0.
            assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, CameraActivity.facing);
            CameraPreview after = TestCamera.surface(activity);
            assertNotSame(before, after);
            assertEquals(screen.getSimpleName(), held, TestCamera.held);
            assertEquals(1, ShadowCamera.getLastOpenedCameraId());
            activity.findViewById(R.id.front).performClick();
            TestCamera.surface(activity);
            assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, CameraActivity.facing);
            assertEquals(0, ShadowCamera.getLastOpenedCameraId());

            activity.findViewById(R.id.iv_Back).performClick();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void theShapeKeepsTheSecondShotInsideItAndDropsItOutside() {
        // The circle mode's second image view is filled with solid blue to see where the shape
        // lets it through.
        View shaped = TestCamera.open(CircleActivity.class).findViewById(R.id.iv_Image2);
        Bitmap shot = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLUE);
        ((ImageView) shaped).setImageBitmap(shot);
        Bitmap drawn = Bitmap.createBitmap(shaped.getWidth(), shaped.getHeight(), Bitmap.Config.ARGB_8888);
        shaped.draw(new Canvas(drawn));
        // The centre is opaque blue, while points two or three pixels in from opposite corners are
        // fully transparent, outside the circle.
        assertColor(Color.BLUE, drawn.getPixel(shaped.getWidth() / 2, shaped.getHeight() / 2));
        assertEquals(255, Color.alpha(drawn.getPixel(shaped.getWidth() / 2, shaped.getHeight() / 2)));
        assertEquals(0, Color.alpha(drawn.getPixel(2, 2)));
        assertEquals(0, Color.alpha(drawn.getPixel(shaped.getWidth() - 3, shaped.getHeight() - 3)));
    }

    @Test
    public void touchMovesScalesAndTurnsTheShapedShot() {
        Activity activity = TestCamera.open(HeartActivity.class);
        ViewGroup frame = (ViewGroup) activity.findViewById(R.id.frame_final);
        View shape = activity.findViewById(R.id.multitouch_frame);
        // Centre of multitouch_frame in its parent's coordinates, since getLeft and getTop are
        // relative to the parent.
        float x = shape.getLeft() + shape.getWidth() / 2f, y = shape.getTop() + shape.getHeight() / 2f;

        touch(frame, MotionEvent.ACTION_DOWN, x, y);
        // One finger dragged by 30, 20 must translate the view by the same amount.
        touch(frame, MotionEvent.ACTION_MOVE, x + 30, y + 20);
        touch(frame, MotionEvent.ACTION_UP, x + 30, y + 20);
        assertEquals(30, shape.getTranslationX(), 0.5);
        assertEquals(20, shape.getTranslationY(), 0.5);

        touch(frame, MotionEvent.ACTION_DOWN, x, y);
        // The second finger lands 40 pixels right of the first; its pointer index 1 is shifted
        // into the action bits.
        touch(frame, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, x + 40, y);
        // The span grows from 40 to 80, so both scales double from 1 to 2.
        touch(frame, MotionEvent.ACTION_MOVE, x, y, x + 80, y);
        assertEquals(2, shape.getScaleX(), 0.01);
        assertEquals(2, shape.getScaleY(), 0.01);
        // The second finger swings to 80 pixels below the first: the span is the same and the
        // angle goes from 0 to 90 degrees, so the rotation is 90 while scale and translation stay.
        touch(frame, MotionEvent.ACTION_MOVE, x, y, x, y + 80);
        assertEquals(90, shape.getRotation(), 0.5);
        assertEquals(2, shape.getScaleX(), 0.01);
        assertEquals(30, shape.getTranslationX(), 0.5);
    }

    /** Sends the frame a touch event with one pointer per x, y pair, at parent coordinates. */
    static void touch(ViewGroup frame, int action, float... xy) {
        // Pointers take ids equal to their index, all as fingers.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Both times are zero, meta and button state are empty, precision is 1 and the source is a
        // touchscreen, so dispatch treats it as a finger touch.
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /**
     * Compares only red, green and blue, each within 15, and ignores alpha, so JPEG rounding
     * passes; the actual colour in hex is the failure message.
     */
    static void assertColor(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 16
                && Math.abs(Color.green(expected) - Color.green(actual)) < 16
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 16);
    }
}
