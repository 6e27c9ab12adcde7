/*
 * Runs a two-shot camera screen. After an optional countdown, each shutter press captures one
 * frame: the first goes into a plain image view and the second into a shape-masked image view, and
 * the preview frame is then hidden. onClick routes the back, save, camera-switch, flash, timer and
 * capture actions, and pictureCallback uses photoCount to decide which slot a frame fills. Saving
 * draws finalFrame into a bitmap, writes it as a JPEG under external storage, records its paths in
 * Glob and opens ShareActivity with request code 11. An OK result from that request finishes this
 * activity as well. An interstitial ad is built and loaded in onCreate, offered after sharing
 * starts, and reloaded whenever it closes.
 */
package quarozo.splitcamera;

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
 * Acts as its own click listener: initViews registers it only on the back button, yet onClick also
 * handles the save, front, flash, timer and capture ids.
 */
public class CircleActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView backButton;
    ImageView captureButton;
    FrameLayout previewFrame;
    PercentFrameLayout finalFrame;
    CameraPreview preview;
    ImageView firstImage;
    PorterShapeImageView secondImage;
    /**
     * Display size in pixels, read in onCreate and passed to decodeRotatedBitmap height first;
     * after the 90 or 270 degree turn, the result comes out screenWidth wide and screenHeight
     * tall.
     */
    int screenWidth;
    int screenHeight;
    private TabLayout timerTabs;
    private InterstitialAd mInterstitialAdMob;
    private Bitmap firstPhoto, secondPhoto;
    private FrameLayout textFrame;
    private TextView timerText;
    private Handler captureHandler;
    private PercentFrameLayout multiTouchFrame;
    private boolean keepPreview = true;
    /**
     * Counts captured frames: 0 before any, 1 once firstImage is filled, 2 once secondImage is
     * filled. Save proceeds only at 2, and nothing in this class lowers the count.
     */
    private int photoCount = 0;
    /**
     * Delay in milliseconds chosen from the timer tabs. The capture runnable resets it to 0 after
     * each shot, so the next press fires at once unless a tab is applied again.
     */
    private long captureDelay = 0;
    /**
     * Static, so the value is shared by every instance of this activity and outlives recreation
     * while the process lives.
     */
    static long countdownSeconds = 0;
    /**
     * Receives the JPEG bytes from takePicture. The photoCount branch decides where the frame
     * goes, and the current facing decides the rotation.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {

                /**
                 * Takes two photos one after another: the first goes to the first image view,
                 * the second to the shaped image view, after which the preview is hidden.
                 */

                if (photoCount == 0) {
                    // Front-facing frames are turned 90 degrees and any other facing 270.
                    if (CameraActivity.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                        firstPhoto = decodeRotatedBitmap(data, screenHeight, screenWidth, 90);
                    else
                        firstPhoto = decodeRotatedBitmap(data, screenHeight, screenWidth, 270);
                    firstImage.setImageBitmap(firstPhoto);
                    firstImage.invalidate();
                    // The camera stops its preview after takePicture, so it is restarted here to
                    // frame the second shot.
                    preview.camera.startPreview();
                    // The count rises only after decoding succeeds. A failed decode jumps to the
                    // catch, and the same slot is filled on the next shot.
                    photoCount++;
                } else if (photoCount == 1) {
                    if (CameraActivity.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                        secondPhoto = decodeRotatedBitmap(data, screenHeight, screenWidth, 90);
                    else
                        secondPhoto = decodeRotatedBitmap(data, screenHeight, screenWidth, 270);
                    photoCount++;
                    // Full opacity before the composition in finalFrame is later drawn by
                    // captureView.
                    firstImage.setAlpha(1.0f);
                    firstImage.invalidate();
                    secondImage.setImageBitmap(secondPhoto);
                    previewFrame.setVisibility(View.GONE);
                } else if (photoCount > 1) {
                    Toast.makeText(getApplicationContext(), "Max Two Pictures", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Sorry Failed to capture Image", Toast.LENGTH_SHORT).show();

            }

        }
    };

    //this draws the given view into a new bitmap.
    private Bitmap captureView(View v) {
        Bitmap screenshot;
        // The bitmap takes the view's current laid-out size. A view with zero width or height
        // makes createBitmap throw.
        screenshot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screenshot);
        v.draw(canvas);
        return screenshot;
    }

    /**
     * Returns null instead of throwing when Camera.open fails, for example if the id is absent or
     * in use, so callers receive null rather than an exception.
     */
    private Camera openCamera(int id) {
        Camera cam = null;
        try {
            cam = Camera.open(id);
        } catch (Exception e) {
        }
        return cam;
    }

    //on this function, all of our views are getting initialized.
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_Back);
        backButton.setOnClickListener(this);
        multiTouchFrame = (PercentFrameLayout) findViewById(R.id.multitouch_frame);
        previewFrame = (FrameLayout) findViewById(R.id.frame_preview);
        // Touch gestures are handled on the whole multiTouchFrame, not on each image separately.
        multiTouchFrame.setOnTouchListener(new MultiTouchListener());
        captureButton = (ImageView) findViewById(R.id.capture);
        firstImage = (ImageView) findViewById(R.id.iv_Image1);
        secondImage = (PorterShapeImageView) findViewById(R.id.iv_Image2);
        // The preview becomes previewFrame's child here; the camera-switch and flash actions later
        // replace that child with a new preview.
        preview = new CameraPreview(this);
        previewFrame.addView(preview);
        finalFrame = (PercentFrameLayout) findViewById(R.id.frame_final);
    }


    /*
    following function initializes our tablayout(contains off,1,5,10,30 sec)

     */
    private void initTimerTabs() {
        textFrame = (FrameLayout) findViewById(R.id.text_frame);
        timerText = (TextView) findViewById(R.id.text_timer);
        timerTabs = (TabLayout) findViewById(R.id.tab_layout);
        // Tab positions 0 to 4 match the branches of the listener below, so adding or reordering
        // tabs needs the same change there.
        timerTabs.addTab(timerTabs.newTab().setText("Off"));
        timerTabs.addTab(timerTabs.newTab().setText("1s"));
        timerTabs.addTab(timerTabs.newTab().setText("5s"));
        timerTabs.addTab(timerTabs.newTab().setText("10s"));
        timerTabs.addTab(timerTabs.newTab().setText("30s"));
        timerTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Example: position 2 ("5s") sets 5000 ms and a countdown starting at 5.
                if (tab.getPosition() == 0) {
                    captureDelay = 0;
                    countdownSeconds = 0;
                } else if (tab.getPosition() == 1) {
                    captureDelay = 1000;
                    countdownSeconds = 1;
                } else if (tab.getPosition() == 2) {
                    captureDelay = 5000;
                    countdownSeconds = 5;
                } else if (tab.getPosition() == 3) {
                    captureDelay = 10000;
                    countdownSeconds = 10;
                } else if (tab.getPosition() == 4) {
                    captureDelay = 30000;
                    countdownSeconds = 30;
                }
                // Choosing a tab hides the row. Reselecting the same tab applies it again, so a
                // timer can be reused after a capture resets the values.
                timerTabs.setVisibility(View.GONE);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                onTabSelected(tab);
            }
        });
    }


    //this function saves the final combined bitmap and opens the share screen.
    private void saveAndShare() {
        // Stored in Glob before saving, so it stays set even when saveBitmap fails and the method
        // returns early.
        Glob.capturedBitmap = captureView(finalFrame);
        if (!saveBitmap(Glob.capturedBitmap)) {
            return;
        }
        // Request code 11 is the value onActivityResult checks to close this screen after a
        // successful share.
        startActivityForResult(new Intent(this, ShareActivity.class), 11);
        // Called after ShareActivity is started; the ad appears only if one has finished loading.
        showAdmobInterstitial();
    }

    //Decodes the camera data, downsamples it, scales it to the given size and rotates it by the given angle.
    public Bitmap decodeRotatedBitmap(byte[] data, int width, int height, int rotation) {

        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight, without allocating any pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, o);

        int scale = 1;
        int widthTemp = o.outWidth;
        int heightTemp = o.outHeight;

        // Halves while the halved width still exceeds the target. Example: a 4000-wide frame with
        // target 1920 goes to 2000 (scale 2), then stops because 1000 is not above 1920.
        while (widthTemp / 2 > width) {
            widthTemp /= 2;
            heightTemp /= 2;
            scale *= 2;
        }

        // Decode with inSampleSize
        o.inJustDecodeBounds = false;
        o.inDither = false;
        // A power-of-two sample size makes the decoder keep every scale-th pixel in each
        // direction, so scale 2 cuts memory about fourfold.
        o.inSampleSize = scale;
        o.inScaled = false;
        o.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap originalBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, o);

        Matrix matrix = new Matrix();
        // widthTemp and heightTemp estimate the sampled size, so this factor brings the bitmap to
        // about width by height. Example: 2000 down to 1920 gives 0.96.
        matrix.postScale((float) width / widthTemp, (float) height / heightTemp);
        // Rotation follows the scaling, so at 90 or 270 degrees the result is height wide and
        // width tall.
        matrix.postRotate(rotation);

        // Filtering is on, so the scaled and rotated pixels are smoothed rather than
        // nearest-picked.
        Bitmap rotatedBmp = Bitmap.createBitmap(originalBitmap, 0, 0,
                originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);

        return rotatedBmp;
    }

    /**
     * Returns true after writing and announcing the file. On any exception it shows a toast and
     * returns false, which makes saveAndShare stop.
     */
    public boolean saveBitmap(Bitmap bitmap) {
        File storage = Environment.getExternalStorageDirectory();
        File dir = new File(storage.getAbsolutePath() + "/" + Glob.Edit_Folder_name);
        // The result of mkdirs is ignored; if the folder is missing, the FileOutputStream below
        // throws and the catch reports it.
        dir.mkdirs();
        // Names resolve to the second, so two saves in the same second share a name and the later
        // write replaces the earlier file.
        String mediaFile = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpeg";
        File file = new File(dir, mediaFile);
        file.renameTo(file);
        // Glob.url holds a file: URI for the saved JPEG, built from the same folder and name as
        // the file object.
        String url = "file://" + storage.getAbsolutePath() + "/" + Glob.Edit_Folder_name + "/" + mediaFile;
        Glob.url = url;
        Glob.filePath = storage.getAbsolutePath() + "/" + Glob.folderName + mediaFile;
        Log.d("cache uri=", url);
        // Try-with-resources closes the stream on both success and failure.
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps JPEG loss at its minimum. Failures are logged and shown, and the
            // Glob paths are set before writing starts.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            //To notify media gallery
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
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
        // Only an OK result for request 11 passes OK to this activity's caller and closes the
        // screen; any other result leaves it open.
        if (resultCode == RESULT_OK) {
            if (requestCode == 11) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_Back:
                finish();
                break;
            case R.id.iv_save:
                // Exactly two photos are needed; counts 0 and 1 only show a warning.
                if (photoCount == 0 || photoCount == 1)
                    Toast.makeText(getApplicationContext(), "Take Only Two Pictures", Toast.LENGTH_SHORT).show();
                else if (photoCount == 2)
                    saveAndShare();
                break;
            case R.id.front:
                Camera.CameraInfo info = new Camera.CameraInfo();
                int cameraCount = Camera.getNumberOfCameras();
                // Looks for a camera whose facing matches the current one, then switches to the
                // opposite facing and stops at the first match. If no camera matches, the loop
                // ends with nothing changed.
                for (int i = 0; i < cameraCount; i++) {
                    Camera.getCameraInfo(i, info);
                    if (CameraActivity.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            // The old camera is released before another is opened, since
                            // Camera.open fails while the device is still held.
                            preview.camera.setPreviewCallback(null);
                            preview.camera.release();
                            preview.camera = null;
                            // The new preview holds the camera opened here, null if opening
                            // fails, and releases it when its surface is created.
                            preview = new CameraPreview(this);
                            preview.camera = openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
                            Log.e("HeartActivity", "Front Camera to Back");
                            // Updating the shared facing keeps pictureCallback choosing the
                            // rotation that matches the new camera.
                            CameraActivity.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
                            if (keepPreview) {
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
                            if (keepPreview) {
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
                // Flips the shared flashOn flag and rebuilds the preview the same way as the
                // camera switch; the two branches differ only in the value written.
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
            case R.id.ll_timer:
                // The countdown goes back to the seconds of captureDelay, which keeps the last
                // chosen tab's delay.
                countdownSeconds = captureDelay / 1000;
                if (timerTabs.getVisibility() == View.VISIBLE) {
                    timerTabs.setVisibility(View.GONE);
                } else {
                    timerTabs.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.capture:
                textFrame.setVisibility(View.VISIBLE);
                // The tick runs first after 1 ms and then every second, each time showing and
                // decrementing countdownSeconds. With "5s" it shows 5, 4, 3, 2 and 1, and the shot
                // at 5000 ms cancels the tick due at 5001.
                final Handler handler = new Handler();
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        timerText.setText("" + countdownSeconds);
                        countdownSeconds--;
                        handler.postDelayed(this, 1000);
                    }
                };
                // With the delay at 0, the shot posted below at 0 ms runs before this 1 ms tick
                // and cancels it, so no number appears.
                handler.postDelayed(runnable, 1);
                try {

                    captureHandler = new Handler();

                    // The shot fires after captureDelay. Afterwards it hides the countdown, resets
                    // the delay and seconds to 0, and stops the tick.
                    captureHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                preview.camera.takePicture(null, null, pictureCallback);
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "Sorry Failed to capture Image", Toast.LENGTH_SHORT).show();
                            }
                            textFrame.setVisibility(View.GONE);
                            captureDelay = 0;
                            countdownSeconds = 0;
                            // Without this removal the tick would keep reposting itself every
                            // second after the shot.
                            handler.removeCallbacks(runnable);
                            captureHandler.removeCallbacks(this);
                        }
                    }, captureDelay);

                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Sorry Failed to capture Image", Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle);
        // The ad must exist before loadAdmobAd, which calls loadAd on mInterstitialAdMob.
        mInterstitialAdMob = showAdmobFullAd();
        loadAdmobAd();
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        screenWidth = displaymetrics.widthPixels;
        // Read before initViews so that screenWidth and screenHeight are set before any capture is
        // possible.
        screenHeight = displaymetrics.heightPixels;
        initViews();
        initTimerTabs();
    }

    /**
     * Builds and configures the interstitial without loading or showing it. The close handler
     * requests a new ad so one can be ready for the next save.
     */
    private InterstitialAd showAdmobFullAd() {
        InterstitialAd mAd = new InterstitialAd(this);;
        mAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        mAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                loadAdmobAd();
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened() {
            }

        });

        return mAd;
    }

    private void loadAdmobAd() {
        AdRequest.Builder addBuilder = new AdRequest.Builder();
        mInterstitialAdMob.loadAd(addBuilder.build());
    }

    private void showAdmobInterstitial() {
        if (mInterstitialAdMob != null && mInterstitialAdMob.isLoaded()) {
            mInterstitialAdMob.show();
        }
    }
}
