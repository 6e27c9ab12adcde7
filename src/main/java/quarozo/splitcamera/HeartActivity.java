/*
 * Runs a two-shot camera screen: a CameraPreview inside previewFrame, an optional self-timer
 * chosen from tabs, and two captures that are decoded, scaled to the screen size and rotated, the
 * first into firstImageView and the second into the PorterShapeImageView. pictureCount goes from 0
 * to 2 as pictureCallback receives pictures, and the save control acts only at 2, rendering
 * finalFrame to a bitmap, writing it as JPEG and opening ShareActivity. Camera facing and flash
 * state sit in static fields of CameraActivity, and changing either releases the camera and builds
 * a new CameraPreview. An interstitial ad is loaded in onCreate, reloaded on each close and shown
 * after a successful save.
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

public class HeartActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Holds the live CameraPreview; each camera switch or flash toggle empties it and adds the new
     * preview, and the second capture hides it.
     */
    FrameLayout previewFrame;
    /**
     * The frame rendered into the saved image, so whatever it shows at save time is exactly what
     * the JPEG contains.
     */
    PercentFrameLayout finalFrame;
    private PercentFrameLayout multiTouchFrame;
    CameraPreview cameraPreview;
    private Handler captureHandler;
    private Bitmap firstBitmap, secondBitmap;
    private FrameLayout timerFrame;
    private TextView timerText;
    private TabLayout timerTabs;
    /**
     * Static, so the value is shared across instances; the countdown task prints and then
     * decrements it, and the capture task resets it to 0.
     */
    static long countdownSeconds = 0;
    /**
     * Display size in pixels, read once in onCreate; pictureCallback passes them to
     * decodeScaledBitmap with height as width because the decoded frame is turned 90 or 270
     * degrees afterwards.
     */
    int screenWidth, screenHeight;
    ImageView backButton, flashButton, captureButton;
    ImageView firstImageView;
    PorterShapeImageView secondImageView;



    private InterstitialAd mInterstitialAdMob;

    //Bitmap Generating from the view
    private Bitmap viewToBitmap(View view)
    {
        // The view must already be laid out, since a zero width or height makes
        // Bitmap.createBitmap throw IllegalArgumentException.
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),Bitmap.Config.ARGB_8888);
        // draw the view on a canvas bound to the bitmap
        view.draw(new Canvas(returnedBitmap));
        //return the bitmap
        return returnedBitmap;
    }

    /**
     * Receives every JPEG from takePicture and routes it by pictureCount: the first fills
     * firstImageView, the second fills secondImageView, and later ones only show a toast.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {

                if (pictureCount == 0) {
                    // Front-camera frames are rotated 90 degrees and all others 270, applied
                    // inside decodeScaledBitmap after scaling.
                    if (CameraActivity.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        firstBitmap = decodeScaledBitmap(data, screenHeight, screenWidth, 90);
                    } else {
                        firstBitmap = decodeScaledBitmap(data, screenHeight, screenWidth, 270);
                    }
                    firstImageView.setImageBitmap(firstBitmap);
                    firstImageView.invalidate();
                    // The legacy Camera stops its preview after takePicture, so restarting it here
                    // lets the user frame the second shot.
                    cameraPreview.camera.startPreview();
                    pictureCount++;
                } else if (pictureCount == 1) {
                    if (CameraActivity.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        secondBitmap = decodeScaledBitmap(data, screenHeight, screenWidth, 90);
                    } else {
                        secondBitmap = decodeScaledBitmap(data, screenHeight, screenWidth, 270);
                    }
                    // Reaching 2 is what unlocks saving in onClick; the preview is not restarted
                    // after this shot.
                    pictureCount++;
                    firstImageView.setAlpha(1f);
                    firstImageView.invalidate();
                    secondImageView.setImageBitmap(secondBitmap);
                    // Hiding the preview after the second shot leaves the two captured images
                    // visible in its place.
                    previewFrame.setVisibility(View.GONE);
                } else if (pictureCount > 1) {
                    Toast.makeText(getApplicationContext(), "Max Two Pictures", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Sorry Failed to capture Image", Toast.LENGTH_SHORT).show();
            }
        }
    };

    private boolean retainPreview = true;

    /**
     * Number of accepted captures, 0 to 2; the save branch in onClick acts only when it equals 2.
     */
    private int pictureCount = 0;

    /**
     * Returns null instead of throwing when Camera.open fails, so callers receive a null camera
     * rather than an exception.
     */
    private Camera openCamera(int type) {
        Camera camera = null;
        try {
            camera = Camera.open(type);
        } catch (Exception e) {
            //do nothing
        }
        return camera;
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_Back);
        backButton.setOnClickListener(this);
        flashButton = (ImageView) findViewById(R.id.flash);
        flashButton.setOnClickListener(this);
        multiTouchFrame = (PercentFrameLayout) findViewById(R.id.multitouch_frame);
        previewFrame = (FrameLayout) findViewById(R.id.frame_preview);
        multiTouchFrame.setOnTouchListener(new MultiTouchListener());
        captureButton = (ImageView) findViewById(R.id.capture);
        firstImageView = (ImageView) findViewById(R.id.iv_Image1);
        secondImageView = (PorterShapeImageView) findViewById(R.id.iv_Image2);

        // Built once here; the camera switch and flash cases later replace this object with a
        // fresh CameraPreview.
        cameraPreview = new CameraPreview(this);
        previewFrame.addView(cameraPreview);
        finalFrame = (PercentFrameLayout) findViewById(R.id.frame_final);

    }

    /**
     * Delay in milliseconds before takePicture runs, kept in step with countdownSeconds, which
     * holds the same value in whole seconds.
     */
    private long timerDelay = 0;

    /**
     * setup the different timer options for the camera
     */

    private void setupTimerTabs() {
        timerFrame = (FrameLayout) findViewById(R.id.text_frame);
        timerText = (TextView) findViewById(R.id.text_timer);
        timerTabs = (TabLayout) findViewById(R.id.tab_layout);
        timerTabs.addTab(timerTabs.newTab().setText("Off"));
        timerTabs.addTab(timerTabs.newTab().setText("1s"));
        timerTabs.addTab(timerTabs.newTab().setText("5s"));
        timerTabs.addTab(timerTabs.newTab().setText("10s"));
        timerTabs.addTab(timerTabs.newTab().setText("30s"));
        // Tab positions 0 to 4 map to 0, 1, 5, 10 and 30 seconds; e.g. position 2 sets timerDelay
        // 5000 and countdownSeconds 5.
        timerTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    timerDelay = 0;
                    countdownSeconds = 0;
                } else if (tab.getPosition() == 1) {
                    timerDelay = 1000;
                    countdownSeconds = 1;
                } else if (tab.getPosition() == 2) {
                    timerDelay = 5000;
                    countdownSeconds = 5;
                } else if (tab.getPosition() == 3) {
                    timerDelay = 10000;
                    countdownSeconds = 10;
                } else if (tab.getPosition() == 4) {
                    timerDelay = 30000;
                    countdownSeconds = 30;
                }
                timerTabs.setVisibility(View.GONE);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Tapping the tab that is already selected reapplies its values and hides the
                // list, which matters after a capture has reset both values to 0 while the tab
                // still looks selected.
                onTabSelected(tab);
            }
        });
    }

    // make to final combination and share

    private void shareCapturedImage() {
        // The rendered bitmap is kept in Glob.capturedBitmap even when the save below fails.
        Glob.capturedBitmap = viewToBitmap(finalFrame);
        if (!saveBitmap(Glob.capturedBitmap)) {
            return;
        }
        Intent share = new Intent(this, ShareActivity.class);
        // Request code 11 is the one onActivityResult checks before finishing this screen.
        startActivityForResult(share, 11);
        showAdmobInterstitial();
    }


    /**
     * decoding captured image into a bitmap
     */

    public Bitmap decodeScaledBitmap(byte[] data, int width, int height, int cameraOrientationDegree) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Get bounds first
        options.inJustDecodeBounds = true; // the decoder will return null (no bitmap)
        BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, options);

        int inputWidth = options.outWidth; // original dimensions
        int inputHeigth = options.outHeight;
        // Example: a 4000x3000 JPEG with requested width 1920 halves once to 2000x1500 and stops
        // because 1000 is not above 1920, giving inSampleSize 2.
        int inSampleSize = 1;
        // Double inSampleSize while half of the remaining width is still larger than the requested width.
        while (inputWidth / 2 > width) {
            inputWidth /= 2;
            inputHeigth /= 2;
            inSampleSize *= 2;
        }

        // Decode with inSampleSize
        options.inJustDecodeBounds = false;
        options.inDither = false;  // not wanted
        options.inSampleSize = inSampleSize;
        // Turning off density scaling keeps the decoded size set only by inSampleSize, so the
        // matrix below can finish the resize precisely.
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888; // much better quality
        Bitmap resultBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, options);


        Matrix matrix = new Matrix();
        // Continuing the example, the scale is 1920/2000 = 0.96 by 1080/1500 = 0.72, giving
        // 1920x1080, which the 90 or 270 degree rotation turns into 1080x1920; an image already
        // smaller than the request is scaled up instead.
        matrix.postScale(width / (float) inputWidth, height / (float) inputHeigth);
        matrix.postRotate(cameraOrientationDegree);


        // If the second decode returned null, this call throws, and the caller's catch reports the
        // failure.
        Bitmap scaledBitmap = Bitmap.createBitmap(resultBitmap, 0, 0,
                resultBitmap.getWidth(), resultBitmap.getHeight(), matrix, true); // filtered scaling

        return scaledBitmap;
    }

    public boolean saveBitmap(Bitmap bitmap) {

        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File(sdCard.getAbsolutePath() + "/" + Glob.Edit_Folder_name);
        // The mkdirs result is not checked; an existing folder is fine, and a missing one shows up
        // as the write failure below.
        dir.mkdirs();

        // Names follow the yyyyMMdd_HHmmss pattern, so two saves within the same second produce
        // the same file name in this folder.
        String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date()) + ".jpeg";
        File outFile = new File(dir, fileName);
        outFile.renameTo(outFile);


        // The file URI and path are stored in shared Glob fields so they remain available after
        // this method returns.
        Glob.url = "file://" + sdCard.getAbsolutePath() + "/"
                + Glob.Edit_Folder_name + "/" + fileName;

        Glob.filePath = sdCard.getAbsolutePath() + "/" + Glob.folderName
                + fileName;


        Log.d("cache uri=", Glob.url);

        try (OutputStream outStream = new FileOutputStream(outFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.flush();
            outStream.close();
            Uri contentUri = Uri.fromFile(outFile);
            // Asking the media scanner to index the file makes the new JPEG visible to gallery
            // apps without waiting for a rescan.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
            this.sendBroadcast(mediaScanIntent);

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
        // Finishes this screen with RESULT_OK only when ShareActivity, launched with code 11,
        // itself returned OK, passing the success back up the chain.
        if (resultCode == RESULT_OK && requestCode == 11) {
            setResult(RESULT_OK);
            finish();

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_Back:
                finish();
                break;

            case R.id.iv_save:
                // Saving needs both pictures; with 0 or 1 taken the same toast appears, and any
                // other count does nothing.
                if (pictureCount == 0) {
                    Toast.makeText(getApplicationContext(), "Take Only Two Pictures", Toast.LENGTH_SHORT).show();
                } else if (pictureCount == 1) {
                    Toast.makeText(getApplicationContext(), "Take Only Two Pictures", Toast.LENGTH_SHORT).show();
                } else if (pictureCount == 2) {
                    shareCapturedImage();
                }
                break;
            case R.id.front:
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                int cameraCount = Camera.getNumberOfCameras();
                // Walks the camera list until it finds a camera whose facing matches the current
                // CameraActivity.facing, then swaps to the opposite one; the loop runs only while
                // such a camera exists.
                for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
                    Camera.getCameraInfo(camIdx, cameraInfo);
                    if (CameraActivity.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            //release the old camera instance
                            //switch camera, from the front and the back and vice versa
                            cameraPreview.camera.setPreviewCallback(null);
                            // The old camera is released before the new preview is built, because
                            // the legacy Camera API lets only one client hold a camera at a time.
                            cameraPreview.camera.release();
                            cameraPreview.camera = null;
                            cameraPreview = new CameraPreview(this);
                            cameraPreview.camera = openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
                            Log.e("HeartActivity", "Front Camera to Back");
                            CameraActivity.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
                            if (retainPreview) {
                                previewFrame.removeAllViews();
                                previewFrame.addView(cameraPreview);
                            } else {
                                previewFrame.removeAllViews();
                                previewFrame.addView(cameraPreview);
                            }
                            // This break leaves only the for loop; the break after the loop ends
                            // the switch case.
                            break;
                        }
                    } else {
                        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                            cameraPreview.camera.setPreviewCallback(null);
                            cameraPreview.camera.release();
                            cameraPreview.camera = null;
                            cameraPreview = new CameraPreview(this);
                            cameraPreview.camera = openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
                            CameraActivity.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                            Log.e("HeartActivity", "Back Camera to Front");
                            if (retainPreview) {
                                previewFrame.removeAllViews();
                                previewFrame.addView(cameraPreview);
                            } else {
                                previewFrame.removeAllViews();
                                previewFrame.addView(cameraPreview);
                            }
                            break;
                        }
                    }

                }
                break;

            case R.id.flash:
                if (CameraActivity.flashOn) {
                    // Flash changes are applied by rebuilding the preview, which reads
                    // CameraActivity.flashOn when its surface changes. The flag is flipped only
                    // after the rebuild, before that happens.
                    cameraPreview.camera.setPreviewCallback(null);
                    cameraPreview.camera.release();
                    cameraPreview.camera = null;
                    cameraPreview = new CameraPreview(this);
                    previewFrame.removeAllViews();
                    previewFrame.addView(cameraPreview);
                    CameraActivity.flashOn = false;
                } else {
                    cameraPreview.camera.setPreviewCallback(null);
                    cameraPreview.camera.release();
                    cameraPreview.camera = null;
                    cameraPreview = new CameraPreview(this);
                    previewFrame.removeAllViews();
                    previewFrame.addView(cameraPreview);
                    CameraActivity.flashOn = true;
                }
                break;

            case R.id.capture:
                // The timer overlay is shown on every capture, including with the timer Off, and
                // the capture task hides it again.
                timerFrame.setVisibility(View.VISIBLE);
                final Handler countdownHandler = new Handler();
                // With the 5s tab the task shows 5 at about 1 ms, then 4, 3, 2 and 1 at one-second
                // steps, and the capture runs at 5000 ms.
                final Runnable countdownTask = new Runnable() {
                    @Override
                    public void run() {
                        // Update UI.
                        timerText.setText(countdownSeconds + "");
                        countdownSeconds--;

                        // Repeat this the same runnable code block again another 1 second
                        countdownHandler.postDelayed(this, 1000);
                    }
                };

// Start the initial runnable task by posting through the handler
                countdownHandler.postDelayed(countdownTask, 1);
                try {

                    // Kept in a field so the posted runnable can remove itself from this handler
                    // once it has run.
                    captureHandler = new Handler();
                    captureHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                cameraPreview.camera.takePicture(null, null, pictureCallback);
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "Sorry Failed to capture Image", Toast.LENGTH_SHORT).show();
                            }
                            // Resetting timerDelay and countdownSeconds to 0 makes the next
                            // capture immediate unless a timer tab is chosen again, and removing
                            // the countdown task stops the repeated posts.
                            timerFrame.setVisibility(View.GONE);
                            timerDelay = 0;
                            countdownSeconds = 0;
                            countdownHandler.removeCallbacks(countdownTask);
                            captureHandler.removeCallbacks(this);
                        }
                    }, timerDelay);

                } catch (Exception e) {
                    // Catches failures while scheduling the capture; failures inside takePicture
                    // are reported by the runnable's own catch.
                    Toast.makeText(getApplicationContext(), "Sorry Failed to capture Image", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.ll_timer:
                // Opening or closing the tab list sets the countdown back to the seconds of
                // timerDelay, which stays as it was.
                countdownSeconds = timerDelay / 1000;
                // Toggles the timer tab list; choosing a tab also hides it.
                if (timerTabs.getVisibility() == View.VISIBLE) {
                    timerTabs.setVisibility(View.GONE);
                } else {
                    timerTabs.setVisibility(View.VISIBLE);

                }
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heart);

        // The ad object must exist before loadAdmobAd, which calls loadAd on this field.
        mInterstitialAdMob = showAdmobFullAd();
        loadAdmobAd();

        // Screen size is read before any capture can happen, since pictureCallback passes these
        // values to decodeScaledBitmap.
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        initViews();
        setupTimerTabs();
    }


    /**
     * Only builds and configures the interstitial; showing happens in showAdmobInterstitial.
     */
    private InterstitialAd showAdmobFullAd() {
        InterstitialAd fullScreenAd = new InterstitialAd(this);
        fullScreenAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        fullScreenAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClosed() {
                // Loading a new ad as soon as one closes means a later save can show another.
                loadAdmobAd();
            }
        });
        return fullScreenAd;
    }

    private void loadAdmobAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Each call sends a fresh request to the ad service for the single interstitial kept in
        // mInterstitialAdMob.
        mInterstitialAdMob.loadAd(adRequest);
    }

    private void showAdmobInterstitial() {
        // Shows the ad only when one has finished loading, so a save right after launch may show
        // nothing.
        if (mInterstitialAdMob != null && mInterstitialAdMob.isLoaded()) {
            mInterstitialAdMob.show();
        }
    }
}
