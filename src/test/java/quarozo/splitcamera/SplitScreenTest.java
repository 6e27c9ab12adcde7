/*
 * Robolectric tests of the split mode, CameraActivity, with native graphics so shown and saved
 * pixels can be read; setUp installs TestCamera and opens the screen before each test. They check
 * that two shots fill the two halves and a third is refused, and that blending needs two shots and
 * cuts where the slider was dragged. They check that two gallery picks served by the Gallery
 * provider fill the halves, and that the blend is previewed, saved and shared, with Done closing
 * every screen. The last test checks that back deletes the temporary blends.
 */
package quarozo.splitcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quarozo.splitcamera.ShapeScreensTest.assertColor;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplitScreenTest {
    CameraActivity split;

    @Before
    public void setUp() {
        TestCamera.install();
        split = TestCamera.open(CameraActivity.class);
    }

    /** What the split view shows. */
    Bitmap screen() {
        // Drawn at the seekbar's own size, so pixel x positions line up with touch x positions on
        // it.
        View seekBar = split.findViewById(R.id.seekbar);
        Bitmap shown = Bitmap.createBitmap(seekBar.getWidth(), seekBar.getHeight(), Bitmap.Config.ARGB_8888);
        seekBar.draw(new Canvas(shown));
        return shown;
    }

    @Test
    public void twoShotsFillTheSplitViewAndAThirdIsRefused() {
        TestCamera.shoot(split, Color.RED);
        TestCamera.shoot(split, Color.BLUE);
        Bitmap shown = screen();
        // The first shot fills the left half and the second the right, checked at a quarter and at
        // three quarters of the width.
        assertColor(Color.RED, shown.getPixel(shown.getWidth() / 4, shown.getHeight() / 2));
        assertColor(Color.BLUE, shown.getPixel(shown.getWidth() * 3 / 4, shown.getHeight() / 2));
        TestCamera.shoot(split, Color.GREEN);
        assertEquals("Sorry Failed to capture Image", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blendNeedsTwoShots() {
        split.findViewById(R.id.blurr).performClick();
        // With no shot, and again after one, blurr toasts "Take Pictures" instead of opening
        // MaskActivity.
        assertEquals("Take Pictures", ShadowToast.getTextOfLatestToast());
        TestCamera.shoot(split, Color.RED);
        // Cleared so that the next check sees a fresh toast, not the one left over.
        ShadowToast.reset();
        split.findViewById(R.id.blurr).performClick();
        assertEquals("Take Pictures", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(split).getNextStartedActivity());
    }

    @Test
    public void blendCutsWhereTheSliderWasDragged() {
        TestCamera.shoot(split, Color.RED);
        TestCamera.shoot(split, Color.BLUE);
        View seekBar = split.findViewById(R.id.seekbar);
        float y = seekBar.getHeight() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Down at x 200, then move and up at 100, drags the cut to 100; midProgress is
            // expected within 2 of it.
            float x = action == MotionEvent.ACTION_DOWN ? 200 : 100;
            seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        assertEquals(100, split.midProgress, 2);
        Bitmap shown = screen();
        // 60 lies left of the cut at 100, and 140 lies right of it.
        assertColor(Color.RED, shown.getPixel(60, shown.getHeight() / 2));
        assertColor(Color.BLUE, shown.getPixel(140, shown.getHeight() / 2));

        split.findViewById(R.id.blurr).performClick();
        Intent preview = shadowOf(split).getNextStartedActivity();
        assertEquals(MaskActivity.class.getName(), preview.getComponent().getClassName());
        // The blend is cropped by 30 pixels at the left, so the cut is at 70.
        Bitmap blended = BitmapFactory.decodeFile(preview.getStringExtra("bitmappath"));
        // With the 30-pixel crop, blend x 20 is screen x 50, left of the cut at 70, and blend x
        // 130 is screen x 160, right of it.
        assertColor(Color.RED, blended.getPixel(20, blended.getHeight() / 2));
        assertColor(Color.BLUE, blended.getPixel(130, blended.getHeight() / 2));
    }

    /** Serves the gallery's picks: the path of each picked image, by its id. */
    public static class Gallery extends ContentProvider {
        /**
         * Filled by the test before the provider is registered; the picked URI's last path segment
         * indexes it.
         */
        static String[] paths;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The row holds one value, so the caller's projection must name exactly one column or
            // addRow throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{paths[Integer.parseInt(uri.getLastPathSegment())]});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * Only query and getType serve the test; insert, delete and update change nothing.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void twoGalleryPicksFillTheTwoHalves() throws Exception {
        Gallery.paths = new String[2];
        for (int i = 0; i < 2; i++) {
            // A red and a blue JPEG, written as 0.jpg and 1.jpg in the cache directory.
            File image = new File(split.getCacheDir(), i + ".jpg");
            FileOutputStream out = new FileOutputStream(image);
            out.write(TestCamera.jpeg(i == 0 ? Color.RED : Color.BLUE));
            out.close();
            Gallery.paths[i] = image.getPath();
        }
        // Registered under MediaStore.AUTHORITY so that queries on the external images URI reach
        // Gallery.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);

        for (int i = 0; i < 2; i++) {
            split.findViewById(R.id.gallery).performClick();
            Intent pick = shadowOf(split).getNextStartedActivity();
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
            // The picked URI ends in i, so Gallery returns path i: red first, blue second.
            Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + i);
            // Delivers the pick to the split screen's onActivityResult as the gallery's OK result.
            shadowOf(split).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        }
        Bitmap shown = screen();
        assertColor(Color.RED, shown.getPixel(shown.getWidth() / 4, shown.getHeight() / 2));
        assertColor(Color.BLUE, shown.getPixel(shown.getWidth() * 3 / 4, shown.getHeight() / 2));
    }

    @Test
    public void theBlendIsPreviewedSavedAndSharedAndDoneClosesBothScreens() {
        TestCamera.shoot(split, Color.RED);
        TestCamera.shoot(split, Color.BLUE);
        split.findViewById(R.id.blurr).performClick();
        Intent maskIntent = shadowOf(split).getNextStartedActivity();
        MaskActivity mask = Robolectric.buildActivity(MaskActivity.class, maskIntent).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) mask.findViewById(R.id.iv_image)).getDrawable()).getBitmap();
        // The previewed blend is red near its left edge.
        assertColor(Color.RED, shown.getPixel(10, shown.getHeight() / 2));

        mask.findViewById(R.id.iv_save).performClick();
        Intent shareIntent = shadowOf(mask).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), shareIntent.getComponent().getClassName());
        File saved = new File(Uri.parse(Glob.url).getPath());
        // MaskActivity saves straight into Glob.Edit_Folder_name under external storage, and the
        // saved file is as wide as the previewed blend.
        assertEquals(new File(Environment.getExternalStorageDirectory(), Glob.Edit_Folder_name), saved.getParentFile());
        assertEquals(shown.getWidth(), BitmapFactory.decodeFile(saved.getPath()).getWidth());

        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shareIntent).setup().get();
        share.findViewById(R.id.iv_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        // Each OK is handed back by hand, one screen up at a time: share to mask, then mask to
        // split, and each of them then finishes with OK.
        shadowOf(mask).receiveResult(shareIntent, Activity.RESULT_OK, null);
        assertTrue(mask.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mask).getResultCode());
        shadowOf(split).receiveResult(maskIntent, Activity.RESULT_OK, null);
        assertTrue(split.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(split).getResultCode());
    }

    @Test
    public void backingOutRemovesTheTemporaryBlends() {
        TestCamera.shoot(split, Color.RED);
        TestCamera.shoot(split, Color.BLUE);
        split.findViewById(R.id.blurr).performClick();
        // The parent folder of bitmappath is the temporary folder holding the blend.
        File temp = new File(shadowOf(split).getNextStartedActivity().getStringExtra("bitmappath")).getParentFile();
        assertTrue(temp.exists());
        // Pressing back must delete that folder and finish the screen.
        split.onBackPressed();
        assertFalse(temp.exists());
        assertTrue(split.isFinishing());
    }
}
