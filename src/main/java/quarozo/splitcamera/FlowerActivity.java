/*
 * Runs a two-shot camera screen: the first capture fills one image view and restarts the preview,
 * the second fills a shaped image view and hides the preview, and the framed result is then drawn
 * to a bitmap, saved as a JPEG and handed to ShareActivity. Capture, flash, camera switch, timer
 * and save all go through onClick, and timer state is shared between the tab listener and the
 * capture runnables. Captures are decoded, sampled down, stretched and rotated to screen size by
 * decodeRotated. An interstitial ad is loaded at start, shown after sharing and reloaded whenever
 * it closes.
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

public class FlowerActivity extends AppCompatActivity implements View.OnClickListener {

    int screenHeight;
    int screenWidth;
    CameraPreview cameraPreview;
    /**
     * Handles each shot in turn using pictureCount, which only this callback advances: 0 moves to
     * 1, 1 moves to 2, and the Save button checks for exactly 2.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                if (pictureCount == 0) {
                    // The front camera's data is turned 90 degrees and the back camera's 270;
                    // screenHeight goes as w so the turned bitmap comes out screen width by screen
                    // height.
                    if (CameraActivity.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        firstBitmap = decodeRotated(data, screenHeight, screenWidth, 90);
                    } else {
                        firstBitmap = decodeRotated(data, screenHeight, screenWidth, 270);
                    }
                    firstImage.setImageBitmap(firstBitmap);
                    firstImage.invalidate();
                    // takePicture stops the camera preview, so it is restarted here so the second
                    // shot can be framed.
                    cameraPreview.camera.startPreview();

                    pictureCount++;
                } else if (pictureCount == 1) {
                    if (CameraActivity.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        secondBitmap = decodeRotated(data, screenHeight, screenWidth, 90);
                    } else {
                        secondBitmap = decodeRotated(data, screenHeight, screenWidth, 270);
                    }
                    pictureCount++;
                    firstImage.setAlpha(1.0f);
                    firstImage.invalidate();
                    secondImage.setImageBitmap(secondBitmap);
                    // The preview is hidden after the second shot, leaving only the two captured
                    // images on screen.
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
    ImageView firstImage;
    ImageView captureButton;
    FrameLayout previewFrame;
    PorterShapeImageView secondImage;
    PercentFrameLayout finalFrame;
    private boolean attachPreview = true;
    private int pictureCount = 0;
    private Bitmap firstBitmap;
    private Bitmap secondBitmap;
    private TextView timerText;
    private PercentFrameLayout multiTouchFrame;
    private FrameLayout timerFrame;
    private TabLayout timerTabs;
    private Handler captureHandler;
    private long timerDelay = 0;
    private InterstitialAd mInterstitialAdMob;
    /**
     * Static, so the countdown value outlives this instance; the tab listener, the timer button
     * and the capture runnables all write it.
     */
    static long countdownSeconds = 0;
    ImageView backButton;

    /**
     * Draws the view at its current laid-out size into a new ARGB_8888 bitmap; a view with zero
     * width or height makes createBitmap throw.
     */
    private Bitmap captureView(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        return b;
    }

    /**
     * Returns null if Camera.open throws, for example when the camera is busy, so callers get no
     * camera object instead of an exception.
     */
    private Camera openCamera(int facing) {
        Camera cam = null;
        try {
            cam = Camera.open(facing);
        } catch (Exception e) {
        }
        return cam;
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_Back);
        backButton.setOnClickListener(this);
        multiTouchFrame = (PercentFrameLayout) findViewById(R.id.multitouch_frame);

        previewFrame = (FrameLayout) findViewById(R.id.frame_preview);
        // Touch gestures go to the frame that holds the two images, not to the images themselves.
        multiTouchFrame.setOnTouchListener(new MultiTouchListener());
        captureButton = (ImageView) findViewById(R.id.capture);


        firstImage = (ImageView) findViewById(R.id.iv_Image1);
        secondImage = (PorterShapeImageView) findViewById(R.id.iv_Image2);

        // The camera preview is created here and added to the preview frame, so onClick can use
        // cameraPreview.camera after onCreate.
        cameraPreview = new CameraPreview(FlowerActivity.this);
        previewFrame.addView(cameraPreview);

        finalFrame = (PercentFrameLayout) findViewById(R.id.frame_final);

    }

    private void initTimerTabs() {

        timerFrame = (FrameLayout) findViewById(R.id.text_frame);

        timerText = (TextView) findViewById(R.id.text_timer);

        timerTabs = (TabLayout) findViewById(R.id.tab_layout);

        timerTabs.addTab(timerTabs.newTab().setText("Off"));
        timerTabs.addTab(timerTabs.newTab().setText("1s"));
        timerTabs.addTab(timerTabs.newTab().setText("5s"));
        timerTabs.addTab(timerTabs.newTab().setText("10s"));
        timerTabs.addTab(timerTabs.newTab().setText("30s"));

        timerTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // Tab positions follow the order of the addTab calls: 0 Off, 1 one second, 2 five
                // seconds, 3 ten seconds, 4 thirty seconds; timerDelay is in milliseconds and
                // countdownSeconds is the number shown first.
                if (tab.getPosition() == 0) {
                    timerDelay = 0;
                    countdownSeconds = 0;
                } else if (tab.getPosition() == 1) {
                    timerDelay = 1000L;
                    countdownSeconds = 1;
                } else if (tab.getPosition() == 2) {
                    timerDelay = 5000L;
                    countdownSeconds = 5;
                } else if (tab.getPosition() == 3) {
                    timerDelay = 10000L;
                    countdownSeconds = 10;
                } else if (tab.getPosition() == 4) {
                    timerDelay = 30000L;
                    countdownSeconds = 30;
                }
                // Choosing a timer closes the tab strip; reselecting the same tab applies it again.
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

    /**
     * The composed frame is saved before the share screen opens; if saving fails, the method
     * returns early and neither the share screen nor the ad is shown.
     */
    private void shareCapture() {

        Glob.capturedBitmap = captureView(finalFrame);
        if (!saveBitmap(Glob.capturedBitmap)) {
            return;
        }

        // Request code 11 is the one onActivityResult checks for.
        startActivityForResult(new Intent(FlowerActivity.this, ShareActivity.class), 11);

        showAdmobInterstitial();
    }

    /**
     * Decodes the JPEG twice: first for bounds only, then with a power-of-two inSampleSize, so the
     * decoded image is never more than twice w wide. Example: a 4000-wide image with w = 1920
     * halves once to 2000, scale becomes 2, and 1000 is not over 1920, so the loop stops.
     */
    public Bitmap decodeRotated(byte[] data, int w, int h, int rotation) {

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;

        BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, o);

        int scale = 1;

        while (o.outWidth / 2 > w) {
            o.outWidth /= 2;
            o.outHeight /= 2;
            scale *= 2;

        }
        o.inJustDecodeBounds = false;
        o.inDither = false;
        o.inSampleSize = scale;
        o.inScaled = false;
        o.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // After this decode, outWidth and outHeight hold the real decoded size, so the next lines
        // stretch that size exactly to w by h.
        Bitmap bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, o);

        Matrix m = new Matrix();
        m.postScale((float) w / o.outWidth, (float) h / o.outHeight);
        // Scaling comes before rotation, so the stretched w by h image is then turned; at 90 or
        // 270 degrees the result is h wide and w tall.
        m.postRotate(rotation);
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 into the app folder on external storage, named by
     * the current time to the second. It returns false after showing a toast if writing fails.
     */
    public boolean saveBitmap(Bitmap bitmap) {
        File fileBasePath = Environment.getExternalStorageDirectory();
        File filePath = new File(fileBasePath.getAbsolutePath() + "/" + Glob.Edit_Folder_name);
        filePath.mkdirs();
        SimpleDateFormat fm = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String strDate = fm.format(new Date());
        strDate += ".jpeg";

        File myfile = new File(filePath, strDate);
        myfile.renameTo(myfile);

        String savedFilePath = "file://" + fileBasePath.getAbsolutePath() + "/" + Glob.Edit_Folder_name + "/" + strDate;
        Glob.url = savedFilePath;
        Glob.filePath = fileBasePath.getAbsolutePath() + "/" + Glob.folderName + strDate;
        Log.d("cache uri=", savedFilePath);
        try (OutputStream fOut = new FileOutputStream(myfile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();

            // The media scanner broadcast makes the new file show up in gallery apps.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(myfile)));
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
        // Only an OK result from the share screen closes this screen, passing RESULT_OK up to the
        // screen that opened it; any other result leaves the user here.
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

            // Either branch flips the static flash flag, releases the current camera and replaces
            // the preview with a new CameraPreview, so the change applies through a rebuilt
            // preview. The camera is released first because an open Camera cannot be opened again.
            case R.id.flash:
                if (CameraActivity.flashOn) {
                    CameraActivity.flashOn = false;
                    cameraPreview.camera.setPreviewCallback(null);
                    cameraPreview.camera.release();
                    cameraPreview.camera = null;
                    cameraPreview = new CameraPreview(FlowerActivity.this);
                    previewFrame.removeAllViews();
                    previewFrame.addView(cameraPreview);
                } else if (!CameraActivity.flashOn) {
                    CameraActivity.flashOn = true;
                    cameraPreview.camera.setPreviewCallback(null);
                    cameraPreview.camera.release();
                    cameraPreview.camera = null;
                    cameraPreview = new CameraPreview(FlowerActivity.this);
                    previewFrame.removeAllViews();
                    previewFrame.addView(cameraPreview);
                }
                break;

            // Looks through the cameras for one facing the same way as the current one, then
            // switches to the other side. The break inside the if leaves the for loop after the
            // first switch, so only one swap happens per tap.
            case R.id.front:
                Camera.CameraInfo info = new Camera.CameraInfo();
                for (int j = 0, cameraCount = Camera.getNumberOfCameras(); j < cameraCount; j++) {
                    Camera.getCameraInfo(j, info);
                    if (CameraActivity.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            cameraPreview.camera.setPreviewCallback(null);
                            cameraPreview.camera.release();
                            cameraPreview.camera = null;
                            cameraPreview = new CameraPreview(FlowerActivity.this);
                            // openCamera may return null here, leaving the new preview without a
                            // camera.
                            cameraPreview.camera = openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
                            Log.e("HeartActivity", "Front Camera to Back");
                            CameraActivity.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
                            if (attachPreview) {
                                previewFrame.removeAllViews();
                                previewFrame.addView(cameraPreview);
                            } else {
                                previewFrame.removeAllViews();
                                previewFrame.addView(cameraPreview);
                            }
                            break;
                        }
                    } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        cameraPreview.camera.setPreviewCallback(null);
                        cameraPreview.camera.release();
                        cameraPreview.camera = null;
                        cameraPreview = new CameraPreview(FlowerActivity.this);
                        cameraPreview.camera = openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
                        CameraActivity.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                        Log.e("HeartActivity", "Back Camera to Front");
                        if (attachPreview) {
                            previewFrame.removeAllViews();
                            previewFrame.addView(cameraPreview);
                        } else {
                            previewFrame.removeAllViews();
                            previewFrame.addView(cameraPreview);
                        }
                        break;
                    }
                }
                break;

            case R.id.capture:
                // Two handlers run at once: one updates the countdown text every second, and the
                // other takes the picture after timerDelay and stops the first. Example: with the
                // 5s tab, 5 shows at once, 4 at one second and so on, and the shot is taken at
                // 5000 ms.
                timerFrame.setVisibility(View.VISIBLE);

                final Handler handler = new Handler();

                final Runnable runnable = new Runnable() {

                    @Override
                    public void run() {
                        timerText.setText("" + countdownSeconds);
                        countdownSeconds--;
                        // The countdown re-posts itself every second until the capture runnable
                        // removes it.
                        handler.postDelayed(this, 1000);
                    }
                };

                handler.postDelayed(runnable, 1);
                try {
                    captureHandler = new Handler();
                    captureHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                cameraPreview.camera.takePicture(null, null, pictureCallback);
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "Sorry Failed to capture Image", Toast.LENGTH_SHORT).show();
                            }
                            timerFrame.setVisibility(View.GONE);
                            // Delay and count return to 0 after every shot, so a chosen timer
                            // applies to one capture only; it is set again by picking or
                            // reselecting a tab.
                            timerDelay = 0;
                            countdownSeconds = 0;
                            handler.removeCallbacks(runnable);
                            captureHandler.removeCallbacks(this);
                        }
                    }, timerDelay);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Sorry Failed to capture Image", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.ll_timer:
                // Opening the timer menu sets the count back to the chosen delay.
                countdownSeconds = timerDelay / 1000;
                if (timerTabs.getVisibility() == View.VISIBLE) {
                    timerTabs.setVisibility(View.GONE);
                } else
                    timerTabs.setVisibility(View.VISIBLE);
                break;

            case R.id.iv_save:
                // Saving is only allowed with exactly two captures; with 0 or 1 a toast is shown
                // instead.
                if (pictureCount == 0 || pictureCount == 1) {
                    Toast.makeText(getApplicationContext(), "Take Only Two Pictures", Toast.LENGTH_SHORT).show();
                } else if (pictureCount == 2) {
                    shareCapture();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flower);

        // The ad object must exist before loadAdmobAd, which uses mInterstitialAdMob without a
        // null check.
        mInterstitialAdMob = showAdmobFullAd();
        loadAdmobAd();

        // Screen size is read once here and used later by the picture callback as the target size
        // for decodeRotated.
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;

        initViews();
        initTimerTabs();
    }

    /**
     * Builds the interstitial but does not show it. The close listener loads a new ad, so one can
     * be ready for the next share.
     */
    private InterstitialAd showAdmobFullAd() {
        final InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        interstitialAd.setAdListener(new AdListener() {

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
        return interstitialAd;
    }

    private void loadAdmobAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAdMob.loadAd(adRequest);
    }

    /**
     * Shows the ad only if one has finished loading; otherwise nothing happens, and sharing goes
     * on without it.
     */
    private void showAdmobInterstitial() {
        if (mInterstitialAdMob != null && mInterstitialAdMob.isLoaded()) {
            mInterstitialAdMob.show();
        }
    }

}
