/*
 * Drives a Star mode through two shots and a save, then builds ShareActivity from the intent the
 * mode started. It checks that the shown bitmap is Glob.capturedBitmap, and that share opens a
 * chooser around an image/jpeg ACTION_SEND whose stream is Glob.url, naming an existing file. It
 * also checks that only Done closes the mode: back gives RESULT_CANCELED and leaves the mode open,
 * while Done gives RESULT_OK, which the mode returns as its own result while finishing.
 */
package quarozo.splitcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestCamera.class)
public class ShareActivityTest {

    @Test
    public void sharesTheSavedPictureAndOnlyDoneClosesTheMode() {
        TestCamera.install();
        StarActivity mode = TestCamera.open(StarActivity.class);
        TestCamera.shoot(mode, Color.RED);
        TestCamera.shoot(mode, Color.BLUE);
        mode.findViewById(R.id.iv_save).performClick();
        Intent opened = shadowOf(mode).getNextStartedActivity();

        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, opened).setup().get();
        ImageView shown = (ImageView) share.findViewById(R.id.iv_image);
        // assertSame checks for the very same bitmap object, not an equal copy.
        assertSame(Glob.capturedBitmap, ((BitmapDrawable) shown.getDrawable()).getBitmap());
        share.findViewById(R.id.iv_share).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse(Glob.url), picture);
        assertTrue(new File(picture.getPath()).isFile());

        share.findViewById(R.id.iv_Back).performClick();
        assertTrue(share.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(share).getResultCode());
        // The two activities are not linked under Robolectric, so receiveResult hands each result
        // to the mode by hand.
        shadowOf(mode).receiveResult(opened, Activity.RESULT_CANCELED, null);
        assertFalse(mode.isFinishing());

        // A new ShareActivity is built since the first one has finished.
        share = Robolectric.buildActivity(ShareActivity.class, opened).setup().get();
        share.findViewById(R.id.iv_done).performClick();
        assertTrue(share.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        shadowOf(mode).receiveResult(opened, Activity.RESULT_OK, null);
        assertTrue(mode.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mode).getResultCode());
    }
}
