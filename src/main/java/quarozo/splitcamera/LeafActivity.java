/*
 * Builds a two-shot photo collage: each tap on the capture button, after an optional countdown,
 * takes a picture through the embedded CameraPreview, and pictureCallback decodes and rotates it
 * into one of two image views inside finalFrame. The instance counter pictureCount drives this:
 * the first shot fills firstImageView and restarts the preview, the second fills the shaped
 * secondImageView and hides the preview. Saving is allowed only once both shots exist; it renders
 * finalFrame to a JPEG, records its paths in Glob, opens ShareActivity and shows an interstitial
 * ad. The timer tabs, camera switch and flash toggle share state through static fields on
 * StarActivity and CameraActivity.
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
 * Implements View.OnClickListener so that onClick can handle every button by view id, including
 * ids such as iv_save, front, flash and ll_timer whose listeners are not set in initViews.
 */
public class LeafActivity extends AppCompatActivity implements View.OnClickListener {

    static long timerSeconds = 0;
    ImageView backButton, captureButton, firstImageView;
    PorterShapeImageView secondImageView;
    private PercentFrameLayout multiTouchFrame;
    PercentFrameLayout finalFrame;
    CameraPreview preview;
    FrameLayout previewFrame;
    private Bitmap firstBitmap;
    private Bitmap secondBitmap;
    private boolean previewFlag = true;
    int screenWidth, screenHeight;
    /**
     * Counts the shots taken so far: 0 before any shot, 1 after the first, 2 when the collage is
     * complete; it is only ever incremented, so reaching 2 ends capturing for this activity.
     */
    private int pictureCount = 0;
    /**
     * Runs after Camera.takePicture with the JPEG bytes; which image slot it fills depends on
     * pictureCount, and the rotation depends on the static CameraActivity.facing.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                if (pictureCount == 0) {

                    // Front camera frames are turned 90 degrees and back camera frames 270;
                    // screenHeight is passed as the long target side and screenWidth as the short
                    // one.
                    if (CameraActivity.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        firstBitmap = decodeRotated(data, screenHeight, screenWidth, 90);
                    } else {
                        firstBitmap = decodeRotated(data, screenHeight, screenWidth, 270);
                    }
                    firstImageView.setImageBitmap(firstBitmap);
                    firstImageView.invalidate();
                    // takePicture stops the camera preview, so it is restarted here so the user
                    // can frame the second shot.
                    preview.camera.startPreview();
                    pictureCount++;
                } else if (pictureCount == 1) {
                    if (CameraActivity.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        secondBitmap = decodeRotated(data, screenHeight, screenWidth, 90);
                    } else {
                        secondBitmap = decodeRotated(data, screenHeight, screenWidth, 270);
                    }
                    pictureCount++;
                    // Sets firstImageView fully opaque now that both shots are in place, then
                    // hides the live preview so the finished collage is what remains on screen.
                    firstImageView.setAlpha(1.0f);
                    firstImageView.invalidate();
                    secondImageView.setImageBitmap(secondBitmap);
                    previewFrame.setVisibility(View.GONE);
                } else if (pictureCount > 1) {
                    Toast.makeText(getApplicationContext(), "Max Two Pictures", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                Toast.makeText(getApplicationContext(), "Sorry Failed to capture Image", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Draws the view into a new ARGB_8888 bitmap the same size as the view, so the view must
     * already be laid out; a zero width or height makes Bitmap.createBitmap throw.
     */
    private Bitmap viewToBitmap(View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        view.draw(canvas);
        return returnedBitmap;
    }

    /**
     * Returns null instead of throwing when Camera.open fails, for example if the camera is busy,
     * so callers receive a null camera.
     */
    private Camera openCamera(int id) {
        Camera camera = null;
        try {
            camera = Camera.open(id);
        } catch (Exception e) {

        }
        return camera;
    }

    /**
     * Looks up the layout views and adds a new CameraPreview to previewFrame; the multi-touch
     * listener on multiTouchFrame lets the user move the overlay.
     */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_Back);
        backButton.setOnClickListener(this);
        multiTouchFrame = (PercentFrameLayout) findViewById(R.id.multitouch_frame);
        previewFrame = (FrameLayout) findViewById(R.id.frame_preview);
        multiTouchFrame.setOnTouchListener(new MultiTouchListener());
        captureButton = (ImageView) findViewById(R.id.capture);
        firstImageView = (ImageView) findViewById(R.id.iv_Image1);
        secondImageView = (PorterShapeImageView) findViewById(R.id.iv_Image2);
        preview = new CameraPreview(LeafActivity.this);
        previewFrame.addView(preview);
        finalFrame = (PercentFrameLayout)findViewById(R.id.frame_final);
    }

    private long timerDelay = 0;
    private FrameLayout textFrame;
    private TextView timerText;
    private TabLayout tabLayout;

    /**
     * Fills the timer tab row and maps each tab position to a delay in milliseconds plus a
     * matching starting value for the shared countdown in seconds, e.g. tab 2 gives 5000 ms and 5.
     */
    private void setupTimerTabs() {
        textFrame = (FrameLayout) findViewById(R.id.text_frame);
        timerText = (TextView) findViewById(R.id.text_timer);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText("Off"));
        tabLayout.addTab(tabLayout.newTab().setText("1s"));
        tabLayout.addTab(tabLayout.newTab().setText("5s"));
        tabLayout.addTab(tabLayout.newTab().setText("10s"));
        tabLayout.addTab(tabLayout.newTab().setText("30s"));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    timerDelay = 0;
                    StarActivity.countdown = 0;
                } else if (tab.getPosition() == 1) {
                    timerDelay = 1000;
                    StarActivity.countdown = 1;
                } else if (tab.getPosition() == 2) {
                    timerDelay = 5000;
                    StarActivity.countdown = 5;
                } else if (tab.getPosition() == 3) {
                    timerDelay = 10000;
                    StarActivity.countdown = 10;
                } else if (tab.getPosition() == 4) {
                    timerDelay = 30000;
                    StarActivity.countdown = 30;
                }
                // Hides the tab row once a choice is made; ll_timer shows it again.
                tabLayout.setVisibility(View.GONE);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting the same tab applies its delay again and hides the row, since
                // onTabSelected does not fire for a tab that is already selected.
                onTabSelected(tab);
            }
        });
    }

    /**
     * Renders the on-screen collage, saves it, and only when the save succeeds launches
     * ShareActivity with request code 11, which onActivityResult watches for.
     */
    private void shareCapturedImage() {
        Glob.capturedBitmap = viewToBitmap(finalFrame);
        if (!saveBitmap(Glob.capturedBitmap)) {
            return;
        }
        startActivityForResult(new Intent(this, ShareActivity.class), 11);
        showAdmobInterstitial();
    }

    /**
     * Decodes the JPEG in two passes: bounds first, then pixels at a power-of-two sample size,
     * then one matrix pass that scales to reqSize by currSize and rotates.
     */
    public Bitmap decodeRotated(byte[] data, int reqSize, int currSize, int rotation) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;

        // In this step calculating required Sample Size based on saved photo.
        BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, opt);
        int imageWidth = opt.outWidth;
        int imageHeight = opt.outHeight;
        int imageSize = imageWidth;
        int inSampleSize = 1;
        // Halves while half the width still exceeds reqSize: with width 4032 and reqSize 1920,
        // 2016 > 1920 gives a sample size of 2, then 1008 is not above 1920, so decoding uses 2.
        while (true) {
            if (imageSize / 2 > reqSize) {
                imageSize /= 2;
                imageWidth /= 2;
                imageHeight /= 2;
                inSampleSize *= 2;
            } else {
                break;
            }
        }

        // Now decodeStream again for scale down in case Bitmap size is larger
        // than the view size requirement.
        opt.inJustDecodeBounds = false;
        opt.inDither = false;
        opt.inSampleSize = inSampleSize;
        opt.inScaled = false;
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, opt);

        // Now scaling to the requested size and rotating the bitmap
        Matrix matrix = new Matrix();
        // Scales from the halved dimensions the loop tracked: a 4032 by 3024 image decoded at 2016
        // by 1512, with reqSize 1920 and currSize 1080, is scaled to 1920 by 1080; rotating 90 or
        // 270 degrees then gives 1080 by 1920, a portrait bitmap the size of the screen.
        matrix.postScale((float) reqSize / imageWidth, (float) currSize / imageHeight);
        matrix.postRotate(rotation);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        return bitmap;
    }

    /**
     * Writes the bitmap as a quality-100 JPEG into the Glob.Edit_Folder_name folder on external
     * storage, returning false and showing a toast if writing throws.
     */
    public boolean saveBitmap(Bitmap bitmap) {
        File folder = Environment.getExternalStorageDirectory();
        File editFolder = new File(folder.getAbsolutePath() + "/" + Glob.Edit_Folder_name);
        editFolder.mkdirs();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // Names the file after the current time to the second, e.g. 20240101_120000.jpeg, so two
        // saves within the same second produce the same name.
        String fileName = dateFormat.format(new Date()) + ".jpeg";

        File outFile = new File(editFolder, fileName);
        outFile.renameTo(outFile);
        String imageUrl = "file://" + folder.getAbsolutePath() + "/" + Glob.Edit_Folder_name + "/" + fileName;
        Glob.url = imageUrl;
        Glob.filePath = folder.getAbsolutePath() + "/" + Glob.folderName + fileName;
        Log.d("cache uri=", imageUrl);
        try (OutputStream fOut = new FileOutputStream(outFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
            // Asks the media scanner to index the new file so it shows up in gallery apps.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(outFile));
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Sorry Failed to save Image", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When ShareActivity, opened with request code 11, returns RESULT_OK, this activity passes
        // RESULT_OK to its own caller and closes.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 11) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_Back:
                finish();
                break;
            case R.id.iv_save:
                // Saving requires both shots; with only zero or one taken the user is told to take
                // two pictures.
                if (pictureCount == 0 || pictureCount == 1) {
                    Toast.makeText(getApplicationContext(), "Take Only Two Pictures", Toast.LENGTH_SHORT).show();
                } else if (pictureCount == 2) {
                    shareCapturedImage();
                }
                break;
            case R.id.front:
                Camera.CameraInfo info = new Camera.CameraInfo();
                int total = Camera.getNumberOfCameras();
                // Scans the cameras for one whose facing equals the current CameraActivity.facing;
                // on the first match it releases the current camera, builds a new CameraPreview,
                // opens the opposite-facing camera, flips the static facing value and swaps the
                // preview view, then stops the loop.
                for (int i = 0; i < total; i++) {
                    Camera.getCameraInfo(i, info);
                    if (CameraActivity.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            // Clearing the preview callback before release stops frames arriving
                            // for a camera that is being closed.
                            preview.camera.setPreviewCallback(null);
                            preview.camera.release();
                            preview.camera = null;
                            preview = new CameraPreview(LeafActivity.this);
                            // The facing constant is passed as the camera id, and a failed open
                            // leaves preview.camera null.
                            preview.camera = openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
                            Log.e("HeartActivity", "Front Camera to Back");
                            CameraActivity.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
                            if (previewFlag) {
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
                            preview = new CameraPreview(LeafActivity.this);
                            preview.camera = openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
                            CameraActivity.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                            Log.e("HeartActivity", "Back Camera to Front");
                            if (previewFlag) {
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
                // Flash changes flip the static CameraActivity.flashOn before the camera is
                // released and a new CameraPreview is built, so the new preview is created after
                // the flag has changed.
                if (CameraActivity.flashOn) {
                    CameraActivity.flashOn = false;
                    preview.camera.setPreviewCallback(null);
                    preview.camera.release();
                    preview.camera = null;
                    preview = new CameraPreview(LeafActivity.this);
                    previewFrame.removeAllViews();
                    previewFrame.addView(preview);
                } else {
                    CameraActivity.flashOn = true;
                    preview.camera.setPreviewCallback(null);
                    preview.camera.release();
                    preview.camera = null;
                    preview = new CameraPreview(LeafActivity.this);
                    previewFrame.removeAllViews();
                    previewFrame.addView(preview);
                }
                break;
            case R.id.capture:
                // Shows the countdown text and starts a ticker that, every second, displays the
                // shared countdown and decreases it by one, e.g. 5, 4, 3, 2, 1 for the 5s tab.
                textFrame.setVisibility(View.VISIBLE);
                final Handler timerHandler = new Handler();
                final Runnable timerRunnable = new Runnable() {
                    @Override
                    public void run() {
                        timerText.setText(StarActivity.countdown + "");
                        StarActivity.countdown -= 1;
                        timerHandler.postDelayed(this, 1000);
                    }
                };
                timerHandler.postDelayed(timerRunnable, 1);
                try {
                    handler = new Handler();
                    // After timerDelay milliseconds, or at once when the timer is off, takes the
                    // picture, hides the countdown, resets the delay and countdown to 0 so the
                    // next tap fires immediately unless a timer is chosen again, and stops the
                    // ticker.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                preview.camera.takePicture(null, null, pictureCallback);
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "Sorry Failed to capture Image", Toast.LENGTH_SHORT).show();
                            }
                            textFrame.setVisibility(View.GONE);
                            timerDelay = 0;
                            StarActivity.countdown = 0;
                            timerHandler.removeCallbacks(timerRunnable);
                            handler.removeCallbacks(this);
                        }
                    }, timerDelay);

                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Sorry Failed to capture Image", Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.ll_timer:
                // Resets the shared countdown to match the current delay in seconds, then toggles
                // the timer tab row.
                StarActivity.countdown = timerDelay / 1000;
                if (tabLayout.getVisibility() == View.VISIBLE) {
                    tabLayout.setVisibility(View.GONE);
                } else {
                    tabLayout.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Holds the handler of the most recent delayed capture, so the delayed runnable can remove
     * itself.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leaf);
        // The interstitial ad must be assigned before loadAdmobAd runs, since that method loads
        // into this field; screen dimensions are read before any capture because pictureCallback
        // uses them as decode targets.
        mInterstitialAdMob = showAdmobFullAd();
        loadAdmobAd();
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        initViews();
        setupTimerTabs();
    }

    private InterstitialAd mInterstitialAdMob;

    /**
     * Creates an interstitial ad and does not show it; its listener loads a new ad each time one
     * is closed, so another is ready for the next save.
     */
    private InterstitialAd showAdmobFullAd() {
        InterstitialAd ad = new InterstitialAd(LeafActivity.this);
        ad.setAdUnitId(getString(R.string.interstitial_full_screen));
        ad.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdClosed() {
                loadAdmobAd();
            }
        });
        return ad;
    }

    private void loadAdmobAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mInterstitialAdMob.loadAd(adRequest);
    }

    /**
     * Shows the ad only if it has finished loading; otherwise the save flow continues without an
     * ad.
     */
    private void showAdmobInterstitial() {
        if (mInterstitialAdMob != null && mInterstitialAdMob.isLoaded()) {
            mInterstitialAdMob.show();
        }
    }
}
