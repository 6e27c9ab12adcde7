/*
 * Runs a two-shot capture screen. The first photo is decoded, rotated and shown in one image view
 * while the preview restarts. The second photo goes into a shaped image view, and then the preview
 * is hidden. Timer tabs set a delay that two main-thread handlers use to show a countdown and then
 * fire the shot. Saving renders the combined frame to a JPEG, publishes it through Glob fields and
 * opens ShareActivity, whose OK result closes this screen with OK too. Camera facing, flash and
 * the countdown live in static fields of other activities.
 */
package quarozo.splitcamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.percent.PercentFrameLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import quarozo.splitcamera.MyTouch.MultiTouchListener;
import quarozo.splitcamera.Porter.PorterShapeImageView;

/**
 * Acts as its own click listener, so every button is dispatched by view id in onClick.
 */
public class DropActivity extends AppCompatActivity implements View.OnClickListener {

    PercentFrameLayout finalFrame;
    private PercentFrameLayout multiTouchFrame;
    FrameLayout previewFrame;
    CameraPreview preview;
    ImageView backButton;
    ImageView captureButton;
    ImageView firstImage;
    PorterShapeImageView secondImage;
    private FrameLayout timerTextFrame;
    private Bitmap firstBitmap;
    private Bitmap secondBitmap;
    private TextView timerText;
    private boolean keepPreviewOnSwitch = true;
    int screenWidth, screenHeight;
    private InterstitialAd mInterstitialAdMob;
    private TabLayout timerTabLayout;
    static long timerCountdown = 0;
    private Handler captureHandler;
    /**
     * Counts the shots taken so far: 0 before any, 1 after the first, 2 when both slots are
     * filled; onClick and the picture callback both branch on it.
     */
    private int pictureCount = 0;
    /**
     * Runs after takePicture; data holds the compressed image bytes, decoded with screenHeight as
     * the target width and screenWidth as the target height before the turn, with 90 degrees for
     * the front camera and 270 otherwise.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                if (pictureCount == 0) {
                    if (CameraActivity.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {

                        firstBitmap = decodeScaledBitmap(data, screenHeight, screenWidth, 90);
                    }
                    else {
                        firstBitmap = decodeScaledBitmap(data, screenHeight, screenWidth, 270);
                    }


                    firstImage.setImageBitmap(firstBitmap);
                    firstImage.invalidate();

                    // takePicture stops the camera preview, so it is restarted here to frame the
                    // second shot.
                    preview.camera.startPreview();
                    pictureCount++;


                } else if (pictureCount == 1) {
                    if (CameraActivity.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        secondBitmap = decodeScaledBitmap(data, screenHeight, screenWidth, 90);
                    }
                    else {
                        secondBitmap = decodeScaledBitmap(data, screenHeight, screenWidth, 270);
                    }
                    pictureCount++;


                    // Once both shots exist the first image is drawn fully opaque.
                    firstImage.setAlpha(1.0f);
                    firstImage.invalidate();

                    secondImage.setImageBitmap(secondBitmap);

                    // No startPreview here: with two shots taken the live preview is hidden and
                    // the composed frame shows.
                    previewFrame.setVisibility(View.GONE);


                } else if (pictureCount > 1) {
                    // A third shot decodes nothing; the toast is the only effect.
                    Toast.makeText(getApplicationContext(), "Max Two Pictures", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {

                ex.printStackTrace();
                Toast.makeText(getApplicationContext(), "Sorry Failed to capture Image", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drop);

        // The ad object must exist before loadAdmobAd, which calls loadAd on this field.
        mInterstitialAdMob = showAdmobFullAd();
        loadAdmobAd();

        // Pixel sizes of the display, used as the target size when decoding each shot.
        DisplayMetrics display = this.getResources().getDisplayMetrics();
        screenWidth = display.widthPixels;
        screenHeight = display.heightPixels;


        initViews();
        initTimerViews();
    }

    private void initViews() {


        backButton = (ImageView) findViewById(R.id.iv_Back);
        backButton.setOnClickListener(this);
        multiTouchFrame = (PercentFrameLayout) findViewById(R.id.multitouch_frame);
        previewFrame = (FrameLayout) findViewById(R.id.frame_preview);
        // Touches on this frame are handled by MultiTouchListener rather than by this activity.
        multiTouchFrame.setOnTouchListener(new MultiTouchListener());
        captureButton = (ImageView) findViewById(R.id.capture);
        firstImage = (ImageView) findViewById(R.id.iv_Image1);
        secondImage = (PorterShapeImageView) findViewById(R.id.iv_Image2);

        // The preview is built in code and placed inside the layout's preview frame, which onClick
        // empties and refills whenever the camera is rebuilt.
        preview = new CameraPreview(this);
        previewFrame.addView(preview);
        finalFrame = (PercentFrameLayout) findViewById(R.id.frame_final);

    }

    private void initTimerViews() {

        timerTextFrame = (FrameLayout) findViewById(R.id.text_frame);
        timerText = (TextView) findViewById(R.id.text_timer);


        timerTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        timerTabLayout.addTab(timerTabLayout.newTab().setText("Off"));
        timerTabLayout.addTab(timerTabLayout.newTab().setText("1s"));
        timerTabLayout.addTab(timerTabLayout.newTab().setText("5s"));
        timerTabLayout.addTab(timerTabLayout.newTab().setText("10s"));
        timerTabLayout.addTab(timerTabLayout.newTab().setText("30s"));

        timerTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    captureDelayMillis = 0;
                    StarActivity.countdown = 0;

                } else if (tab.getPosition() == 1) {
                    captureDelayMillis = 1000;
                    StarActivity.countdown = 1;

                } else if (tab.getPosition() == 2) {
                    captureDelayMillis = 5000;
                    StarActivity.countdown = 5;


                } else if (tab.getPosition() == 3) {
                    captureDelayMillis = 10000;
                    StarActivity.countdown = 10;


                } else if (tab.getPosition() == 4) {
                    captureDelayMillis = 30000;
                    StarActivity.countdown = 30;

                }
                timerTabLayout.setVisibility(View.GONE);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Re-applies the values so picking the tab already selected still hides the row
                // and restores its delay after a capture has reset it to zero.
                onTabSelected(tab);
            }
        });
    }

    /**
     * Draws the view at its laid-out size into a new ARGB_8888 bitmap; the view must already be
     * measured, since a zero width or height cannot make a bitmap.
     */
    private Bitmap viewToBitmap(View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);

        view.draw(canvas);
        return returnedBitmap;
    }


    private void shareResult() {


        // The rendered composite is kept in a shared Glob field as well as written to disk.
        Glob.capturedBitmap = viewToBitmap(finalFrame);

        // On a failed save no share screen opens and no ad is shown.
        if (!saveBitmap(Glob.capturedBitmap)) {
            return;
        }
        // Request code 11 is the one onActivityResult checks.
        startActivityForResult(new Intent(DropActivity.this, ShareActivity.class), 11);
        showAdmobInterstitial();


    }

    /**
     * Returns null instead of throwing when the camera cannot be opened.
     */
    private Camera openCamera(int id) {
        Camera cam = null;
        try {
            cam = Camera.open(id);
        } catch (Exception ex) {

        }
        return cam;
    }

    /**
     * Does two decodes. The first reads only the bounds. Then the sample size doubles while half
     * the width is still above the target. For a 4000-pixel-wide image and a 1920 target,
     * 4000/2=2000 > 1920 gives sample 2 and width 2000, and 2000/2=1000 stops the loop. The second
     * decode samples at that size. Finally a matrix scales the computed size to exactly width by
     * height (1920/2000=0.96) and then rotates by degrees.
     */
    public Bitmap decodeScaledBitmap(byte[] bytes, int width, int height, int degrees) {
        int inSampleSize = 1;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(new ByteArrayInputStream(bytes), null, options);
        int outWidth = options.outWidth;
        int outHeight = options.outHeight;
        while (outWidth / 2 > width) {
            outWidth /= 2;
            outHeight /= 2;
            inSampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inSampleSize = inSampleSize;
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap sampledSrcBitmap = BitmapFactory.decodeStream(
                new ByteArrayInputStream(bytes), null, options);
        Matrix matrix = new Matrix();
        float scaleX = (float) width / outWidth;
        float scaleY = (float) height / outHeight;
        matrix.postScale(scaleX, scaleY);
        // postRotate runs after postScale, so the scale targets apply to the unrotated axes; a 90
        // or 270 turn swaps them in the result.
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(sampledSrcBitmap, 0, 0, sampledSrcBitmap.getWidth(), sampledSrcBitmap.getHeight(), matrix,
                true);

    }

    public boolean saveBitmap(Bitmap bmp) {
        // Writes into a folder under external storage named by Glob.Edit_Folder_name, creating it
        // if absent.
        File file = Environment.getExternalStorageDirectory();
        File folder = new File(file.getAbsolutePath() + "/" + Glob.Edit_Folder_name);
        folder.mkdirs();
        // The name has one-second resolution, so two saves within the same second resolve to the
        // same file and the later write replaces the earlier one.
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        name = name + ".jpeg";
        File save = new File(folder, name);
        save.renameTo(save);
        // Save the screenshot to the file system
        String imageUrl = "file://" + file.getAbsolutePath() + "/"
                + Glob.Edit_Folder_name + "/" + name;
        // Other screens read the saved image's location from these Glob fields.
        Glob.url = imageUrl;

        Glob.filePath = file.getAbsolutePath() + "/" + Glob.folderName + name;
        Log.d("cache uri=", imageUrl);
        try (OutputStream fos = new FileOutputStream(save)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            // Asks the media scanner to index the new file so it appears in gallery apps.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(save)));
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(getApplicationContext(), "Sorry Failed to save Image", Toast.LENGTH_SHORT).show();
            // Any write failure is reported by a toast and a false return, which makes shareResult
            // stop.
            return false;
        }
        return true;

    }

    /**
     * Self-timer delay in milliseconds set by the timer tabs; each capture resets it to zero, so a
     * chosen delay applies to one shot only.
     */
    private long captureDelayMillis = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the share screen started with code 11 passes OK back to this
        // screen's caller and closes it.
        if (resultCode == Activity.RESULT_OK && requestCode == 11) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.iv_Back:
                finish();
                break;
            case R.id.iv_save:
                // Saving requires exactly two shots; with fewer, only a toast shows.
                if (pictureCount == 0 || pictureCount == 1) {
                    Toast.makeText(getApplicationContext(), "Take Only Two Pictures", Toast.LENGTH_SHORT).show();
                } else if (pictureCount == 2) {
                    shareResult();
                }
                break;

            case R.id.front:
                Camera.CameraInfo info = new Camera.CameraInfo();
                int cameraCount = Camera.getNumberOfCameras();
                // Scans the cameras for one facing the current direction; on the first match the
                // current camera is released and the camera for the other direction is opened. If
                // no camera matches, nothing changes.
                for (int i = 0; i < cameraCount; i++) {
                    Camera.getCameraInfo(i, info);
                    if (CameraActivity.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            // The preview callback is cleared and the camera released before
                            // another is opened, since a camera held open by this client is not
                            // available to a new open call.
                            preview.camera.setPreviewCallback(null);
                            preview.camera.release();
                            preview.camera = null;
                            preview = new CameraPreview(this);
                            // The facing constant itself is passed as the camera id here.
                            preview.camera = openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
                            Log.e("HeartActivity", "Front Camera to Back");
                            CameraActivity.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
                            if (keepPreviewOnSwitch) {
                                previewFrame.removeAllViews();
                                previewFrame.addView(preview);
                            } else {
                                previewFrame.removeAllViews();
                                previewFrame.addView(preview);
                            }
                            break;
                        }
                    } else {
                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                            preview.camera.setPreviewCallback(null);
                            preview.camera.release();
                            preview.camera = null;
                            preview = new CameraPreview(this);
                            preview.camera = openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
                            CameraActivity.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                            Log.e("HeartActivity", "Back Camera to Front");
                            if (keepPreviewOnSwitch) {
                                previewFrame.removeAllViews();
                                previewFrame.addView(preview);
                            } else {
                                previewFrame.removeAllViews();
                                previewFrame.addView(preview);
                            }
                            break;
                        }
                    }
                }
                break;
            case R.id.flash:

                // Both branches only flip CameraActivity.flashOn and rebuild the preview the same
                // way, so a fresh CameraPreview is created after the flag has changed.
                if (CameraActivity.flashOn) {
                    CameraActivity.flashOn = false;
                    preview.camera.setPreviewCallback(null);
                    preview.camera.release();
                    preview.camera = null;
                    preview = new CameraPreview(this);
                    previewFrame.removeAllViews();
                    previewFrame.addView(preview);

                } else {
                    CameraActivity.flashOn = true;
                    preview.camera.setPreviewCallback(null);
                    preview.camera.release();
                    preview.camera = null;
                    preview = new CameraPreview(this);
                    previewFrame.removeAllViews();
                    previewFrame.addView(preview);
                }
                break;

            case R.id.capture:
                timerTextFrame.setVisibility(View.VISIBLE);
                // Both handlers are created on the main thread, so the countdown and the capture
                // run on its message queue in time order.
                final Handler handler = new Handler();
                // Shows the remaining seconds every second until the picture is taken
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {

                        timerText.setText("" + StarActivity.countdown);
                        StarActivity.countdown--;
                        handler.postDelayed(this, 1000);
                    }
                };
                // With the timer off, the capture is posted at 0 ms and runs before this 1 ms
                // tick, removing it, so no countdown text is shown.
                handler.postDelayed(runnable, 1);
                try {
                    captureHandler = new Handler();
                    captureHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                preview.camera.takePicture(null, null, pictureCallback);
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "Sorry Failed to capture Image", Toast.LENGTH_SHORT).show();
                            }
                            // After each shot the text is hidden and the delay and countdown are
                            // zeroed, so the next shot fires at once unless a timer tab is picked
                            // again.
                            timerTextFrame.setVisibility(View.GONE);
                            captureDelayMillis = 0;
                            StarActivity.countdown = 0;
                            handler.removeCallbacks(runnable);
                            captureHandler.removeCallbacks(this);
                        }
                    }, captureDelayMillis);
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), "Sorry Failed to capture Image", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.ll_timer:
                // Restores the countdown seconds from the stored delay, for example 10000 ms gives
                // 10, then toggles the tab row's visibility.
                StarActivity.countdown = captureDelayMillis / 1000;
                if (timerTabLayout.getVisibility() == View.VISIBLE) {
                    timerTabLayout.setVisibility(View.GONE);
                } else {
                    timerTabLayout.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    //////// <-- admob --> /////////////////////////////////////////////////////
    private InterstitialAd showAdmobFullAd() {
        // Builds the interstitial and its listener without showing it; loading and showing are
        // done by the two methods below.
        InterstitialAd ad = new InterstitialAd(this);
        ad.setAdUnitId(getString(R.string.interstitial_full_screen));

        ad.setAdListener(new AdListener() {
            public void onAdLoaded() {
            }

            public void onAdOpened() {
            }

            public void onAdClosed() {
                // Closing an ad starts loading the next one, so a later share can show an ad
                // again.
                loadAdmobAd();
            }
        });
        return ad;
    }

    private void loadAdmobAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAdMob.loadAd(adRequest);
    }

    private void showAdmobInterstitial() {
        // An ad that has not finished loading is skipped; sharing goes on without it.
        if (mInterstitialAdMob != null && mInterstitialAdMob.isLoaded()) {
            mInterstitialAdMob.show();
        }
    }


}
