/*
 * Runs a two-shot camera screen that overlays the second photo, drawn in a shaped image view, on
 * the first and then saves and shares the combined view. Each JPEG from the camera goes through
 * pictureCallback, which decodes it with decodeScaledRotated and advances photoCount from 0 to 1
 * to 2. The save button works only once photoCount is 2. saveAndShare then renders finalFrame to a
 * bitmap, writes it with saveBitmap and opens ShareActivity for a result. An optional self-timer
 * chosen from the tabs sets delayMillis and StarActivity.countdown, which the capture click reads
 * and then resets. An interstitial ad is loaded in onCreate, shown after sharing starts, and
 * reloaded whenever it closes.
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
 * The android.hardware.Camera API used throughout the class is deprecated, so its warnings are
 * suppressed.
 */
@SuppressWarnings("deprecation")
public class ButterflyActivity extends AppCompatActivity implements View.OnClickListener {
    ImageView backButton, firstImageView;
    PorterShapeImageView secondImageView;
    FrameLayout previewFrame;
    private FrameLayout textFrame;
    private TextView timerText;
    private PercentFrameLayout multiTouchFrame;
    PercentFrameLayout finalFrame;
    CameraPreview cameraPreview;
    private TabLayout tabLayout;
    ImageView captureButton;
    /**
     * Decoded, scaled and rotated photos; firstBitmap is set on the first capture and secondBitmap
     * on the second.
     */
    private Bitmap firstBitmap, secondBitmap;
    /**
     * Filled from display metrics in onCreate and passed to decodeScaledRotated with height as
     * width, because the 90 or 270 degree rotation swaps them back to screen orientation.
     */
    int screenHeight, screenWidth;
    private boolean previewFlag = true;
    /**
     * Counts captured photos: 0 before any, 1 after the first, 2 when both exist, which enables
     * saving.
     */
    private int photoCount = 0;
    /**
     * Capture delay in milliseconds from the selected timer tab; it is reset to 0 after every
     * capture.
     */
    private long delayMillis = 0;
    private Handler delayHandler;
    static long timerSeconds = 0;
    private InterstitialAd mInterstitialAdMob;//Admob Ad

    /**
     * Handles the JPEG bytes from takePicture, using photoCount to decide which slot the photo
     * fills.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {

                if (photoCount == 0) {

                    // The front camera's image is rotated 90 degrees and the back camera's 270,
                    // both decoded to screenHeight by screenWidth before rotation.
                    if (CameraActivity.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        firstBitmap = decodeScaledRotated(data, screenHeight, screenWidth, 90);
                    } else firstBitmap = decodeScaledRotated(data, screenHeight, screenWidth, 270);

                    firstImageView.setImageBitmap(firstBitmap);
                    firstImageView.invalidate();
                    // The camera stops its preview after takePicture, so it is restarted here for
                    // the second shot.
                    cameraPreview.camera.startPreview();
                    photoCount++;

                } else if (photoCount == 1) {
                    if (CameraActivity.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        secondBitmap = decodeScaledRotated(data, screenHeight, screenWidth, 90);
                    } else
                        secondBitmap = decodeScaledRotated(data, screenHeight, screenWidth, 270);
                    photoCount++;

                    firstImageView.setAlpha(1.0f);
                    firstImageView.invalidate();

                    secondImageView.setImageBitmap(secondBitmap);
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

    /**
     * Draws the view as it currently looks into a new ARGB bitmap; the view must already be laid
     * out, since a zero width or height makes createBitmap throw.
     */
    private Bitmap createBitmapFromView(View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(returnedBitmap);
        view.draw(canvas);

        return returnedBitmap;
    }

    @SuppressWarnings("deprecation")
    private Camera openCamera(int facing) {
        Camera camera = null;
        try {
            camera = Camera.open(facing);
        } catch (Exception e) {
        }
        return camera;
    }

    /**
     * Looks up the views, attaches the touch listener to the overlay frame and puts the first
     * CameraPreview into the preview frame.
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

        cameraPreview = new CameraPreview(ButterflyActivity.this);
        previewFrame.addView(cameraPreview);

        finalFrame = (PercentFrameLayout) findViewById(R.id.frame_final);
    }

    /**
     * Tab positions map to delays in the if chain below, so the tab order and that chain must stay
     * in step; for example, position 2 ("5s") gives 5000 ms and a countdown of 5.
     */
    private void initTimerTabs() {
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
                    delayMillis = 00;
                    StarActivity.countdown = 0;
                } else if (tab.getPosition() == 1) {
                    delayMillis = 1000;
                    StarActivity.countdown = 1;
                } else if (tab.getPosition() == 2) {
                    delayMillis = 5000;
                    StarActivity.countdown = 5;
                } else if (tab.getPosition() == 3) {
                    delayMillis = 10000;
                    StarActivity.countdown = 10;
                } else if (tab.getPosition() == 4) {
                    delayMillis = 30000;
                    StarActivity.countdown = 30;
                }
                // Choosing any tab also hides the tab bar.
                tabLayout.setVisibility(View.GONE);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting applies the delay again, which matters because each capture resets
                // delayMillis and countdown to 0 while the tab stays selected.
                onTabSelected(tab);
            }
        });

    }

    /**
     * Stores the rendered frame in Glob.capturedBitmap, and if saving fails it returns before the
     * share screen or the ad is opened.
     */
    private void saveAndShare() {
        Glob.capturedBitmap=createBitmapFromView(finalFrame);
        if (!saveBitmap(Glob.capturedBitmap)) {
            return;
        }
        // Request code 11 is the one onActivityResult checks.
        startActivityForResult(new Intent(ButterflyActivity.this, ShareActivity.class), 11);
        showAdmobInterstitial();
    }
    /**
     * Decodes in two passes: the first reads only the dimensions, the second decodes with a
     * power-of-two inSampleSize, and a matrix then scales to width by height and rotates.
     */
    public Bitmap decodeScaledRotated(byte[] input, int width, int height, int rotation) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(new ByteArrayInputStream(input), null, options);
        int bitmapWidth = options.outWidth;
        int bitmapHeight = options.outHeight;
        int inSampleSize = 1;

        // Halves until one more halving would go below the target width; for example, a
        // 4000-pixel-wide image with width 1920 stops at 2000 with inSampleSize 2.
        while (bitmapWidth / 2 > width) {
            bitmapWidth /= 2;
            bitmapHeight /= 2;
            inSampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inSampleSize = inSampleSize;
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap preScaledBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(input), null, options);
        Matrix m = new Matrix();
        // Scales each axis separately against the estimated sampled size, so the aspect ratio can
        // change; with the example above, x scales by 1920/2000 = 0.96.
        m.postScale((float) width / bitmapWidth, (float) height / bitmapHeight);
        m.postRotate(rotation);
        // The real decoded size is read back for the source rectangle, since the loop's halved
        // values are only an estimate.
        bitmapWidth = preScaledBitmap.getWidth();
        bitmapHeight = preScaledBitmap.getHeight();
        return Bitmap.createBitmap(preScaledBitmap, 0, 0, bitmapWidth, bitmapHeight, m, true);
    }


    /**
     * Writes the bitmap as a quality-100 JPEG under the Edit_Folder_name folder and returns false
     * after a toast if writing throws.
     */
    public boolean saveBitmap(Bitmap bitmap) {
        File mediaStorageDir = Environment.getExternalStorageDirectory();
        File filesDir = new File(mediaStorageDir.getAbsolutePath() + "/" + Glob.Edit_Folder_name);
        filesDir.mkdirs();
        // The name has one-second resolution, so two saves in the same second get the same file
        // name.
        String imageName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpeg";
        File file = new File(filesDir, imageName);
        file.renameTo(file);
        String imageUrl = "file://" + mediaStorageDir.getAbsolutePath() + "/" + Glob.Edit_Folder_name + "/" + imageName;
        Glob.url = imageUrl;
        Glob.filePath = mediaStorageDir.getAbsolutePath() + "/" + Glob.folderName + imageName;
        Log.d("cache uri=", imageUrl);

        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            // Asks the media scanner to index the file after the stream closes. A failure is
            // logged and shown, and the share screen is not opened.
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
        if (resultCode == RESULT_OK && requestCode == 11) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.iv_Back:
                finish();
                break;

            // Saving requires both photos; with fewer, only a prompt is shown.
            case R.id.iv_save:
                if (photoCount == 0 || photoCount == 1) {
                    Toast.makeText(getApplicationContext(), "Take Pictures", Toast.LENGTH_SHORT).show();
                } else if (photoCount == 2) {
                    saveAndShare();
                }
                break;

            // Starts two timers: a one-second ticker for the countdown text and a single delayed
            // runnable that takes the picture after delayMillis.
            case R.id.capture:
                textFrame.setVisibility(View.VISIBLE);
                // Shows the remaining seconds once per second until the picture is taken
                final Handler timerHandler = new Handler();
                final Runnable timerRunnable = new Runnable() {
                    @Override
                    public void run() {
                        timerText.setText(StarActivity.countdown + "");
                        StarActivity.countdown--;
                        timerHandler.postDelayed(this, 1000);
                    }
                };
                // The ticker first runs after 1 ms and then every 1000 ms; with a 5 s delay it
                // shows 5, 4, 3, 2, 1 at 1, 1001, 2001, 3001 and 4001 ms, and the shot fires at
                // 5000 ms.
                timerHandler.postDelayed(timerRunnable, 1);

                try {
                    delayHandler = new Handler();
                    // With delayMillis 0 this runnable is due before the 1 ms tick, so the picture
                    // is taken and the ticker removed before any number is shown.
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                cameraPreview.camera.takePicture(null, null, pictureCallback);
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "Sorry Failed to capture Image", Toast.LENGTH_SHORT).show();
                            }
                            textFrame.setVisibility(View.GONE);
                            // Resetting delay and countdown makes the next capture immediate
                            // unless a timer tab is chosen again.
                            delayMillis = 0;
                            StarActivity.countdown = 0;
                            // Stops the countdown ticker, which would otherwise repost itself
                            // forever.
                            timerHandler.removeCallbacks(timerRunnable);
                            delayHandler.removeCallbacks(this);
                        }
                    }, delayMillis);

                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Sorry Failed to capture Image", Toast.LENGTH_SHORT).show();
                }

                break;

            // Looks for a camera whose facing matches the current one, releases the open camera,
            // opens the opposite facing into a new preview and records the new facing in
            // CameraActivity.facing.
            case R.id.front:
                Camera.CameraInfo info = new Camera.CameraInfo();
                for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                    Camera.getCameraInfo(i, info);
                    if (CameraActivity.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {

                            cameraPreview.camera.setPreviewCallback(null);
                            cameraPreview.camera.release();
                            cameraPreview.camera = null;
                            cameraPreview = new CameraPreview(ButterflyActivity.this);
                            cameraPreview.camera = openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
                            Log.e("HeartActivity", "Front Camera to Back");
                            CameraActivity.facing = Camera.CameraInfo.CAMERA_FACING_BACK;

                            if (previewFlag) {
                                previewFrame.removeAllViews();
                                previewFrame.addView(cameraPreview);
                                // This break leaves the for loop, not the switch; without it, the
                                // flipped facing would match on a later index and switch back.
                                break;
                            } else {
                                previewFrame.removeAllViews();
                                previewFrame.addView(cameraPreview);
                                break;
                            }
                        }
                    } else {
                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                            cameraPreview.camera.setPreviewCallback(null);
                            cameraPreview.camera.release();
                            cameraPreview.camera = null;

                            cameraPreview = new CameraPreview(ButterflyActivity.this);
                            cameraPreview.camera = openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
                            CameraActivity.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                            Log.e("HeartActivity", "Back Camera to Front");
                            if (previewFlag) {
                                previewFrame.removeAllViews();
                                previewFrame.addView(cameraPreview);
                                break;
                            } else {
                                previewFrame.removeAllViews();
                                previewFrame.addView(cameraPreview);
                                break;
                            }
                        }
                    }

                }
                break;

            // Both branches flip the shared flashOn flag, then release the camera and put a fresh
            // CameraPreview into the frame; this class reads the flag only here.
            case R.id.flash:

                if (CameraActivity.flashOn) {
                    CameraActivity.flashOn = false;

                    cameraPreview.camera.setPreviewCallback(null);
                    cameraPreview.camera.release();
                    cameraPreview.camera = null;
                    cameraPreview = new CameraPreview(ButterflyActivity.this);
                    previewFrame.removeAllViews();
                    previewFrame.addView(cameraPreview);
                } else {
                    CameraActivity.flashOn = true;

                    cameraPreview.camera.setPreviewCallback(null);
                    cameraPreview.camera.release();
                    cameraPreview.camera = null;
                    cameraPreview = new CameraPreview(ButterflyActivity.this);
                    previewFrame.removeAllViews();
                    previewFrame.addView(cameraPreview);
                }
                break;

            case R.id.ll_timer:
                // Syncs the countdown with the current delay, for example 10000 ms gives 10,
                // before the tab bar is toggled.
                StarActivity.countdown = delayMillis / 1000;
                if (tabLayout.getVisibility() == View.VISIBLE) {
                    tabLayout.setVisibility(View.GONE);
                } else tabLayout.setVisibility(View.VISIBLE);
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_butterfly);

        // Google Admob Initialize
        mInterstitialAdMob = showAdmobFullAd();

        loadAdmobAd();//Load Full Length Ad

        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;

        initViews();
        initTimerTabs();
    }

    /**
     * Only builds and configures the interstitial without showing it; the listener reloads an ad
     * after each close, so a later show can find one loaded.
     */
    private InterstitialAd showAdmobFullAd() {

        InterstitialAd interstitialAd = new InterstitialAd(ButterflyActivity.this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdClosed() {

                loadAdmobAd();// Reload Full Length Ad
            }

            @Override
            public void onAdOpened() {

            }
        });
        return interstitialAd;
    }

    private void loadAdmobAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAdMob.loadAd(adRequest);
    }

    /**
     * Shows the ad only if one has finished loading; otherwise it does nothing.
     */
    private void showAdmobInterstitial() {
        if (mInterstitialAdMob != null && mInterstitialAdMob.isLoaded()) {
            mInterstitialAdMob.show();
        }
    }
}
