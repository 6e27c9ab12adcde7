/*
 * Takes two photos in turn with a CameraPreview, shows them in two stacked image views, then
 * renders the combined frame to a bitmap, saves it as a JPEG and opens ShareActivity. The
 * pictureCount field drives the flow: the first picture goes to image1View, the second goes to the
 * shaped view and hides the preview, and saving is allowed only when the count is two. Switching
 * cameras or toggling flash releases the current camera and puts a new CameraPreview into
 * previewFrame, whose surface callbacks open the camera again. A timer tab sets a delay before
 * takePicture, with a countdown shown each second. An interstitial ad is loaded at creation, shown
 * after sharing starts, and reloaded when closed.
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

public class StarActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Seconds shown in the timer text; static, so its value is shared across instances. It is set
     * by the timer tabs and the timer button, decremented by the capture ticker, and reset to 0
     * after each shot.
     */
    static long countdown = 0;
    /**
     * Screen size in pixels at creation, used as the target size of decoded photos.
     */
    int screenWidth;
    int screenHeight;
    private Bitmap firstBitmap, secondBitmap;
    private TabLayout tabLayout;
    private TextView timerText;
    private FrameLayout textFrame;
    private Handler handler;
    private InterstitialAd mInterstitialAdMob;
    /**
     * Each takePicture call lands here; the pictureCount value picks whether the bytes become the
     * first image, the second image or only a toast.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] bytes, Camera camera) {
            try {
                if (pictureCount == 0) {

                    if (CameraActivity.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        // Width and height are passed swapped because the photo is scaled first
                        // and then turned a quarter turn. Example: on a 1080x1920 screen it is
                        // scaled to 1920x1080, then rotated to 1080x1920.
                        firstBitmap = decodeSampledRotated(bytes, screenHeight, screenWidth, 90);

                    } else {

                        firstBitmap = decodeSampledRotated(bytes, screenHeight, screenWidth, 270);
                    }
                    image1View.setImageBitmap(firstBitmap);
                    image1View.invalidate();
                    // The camera stops its preview after takePicture, so it is restarted here to
                    // allow the second shot.
                    cameraPreview.camera.startPreview();
                    pictureCount = pictureCount + 1;
                } else if (pictureCount == 1) {
                    if (CameraActivity.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        secondBitmap = decodeSampledRotated(bytes, screenHeight, screenWidth, 90);
                    } else {
                        secondBitmap = decodeSampledRotated(bytes, screenHeight, screenWidth, 270);
                    }
                    pictureCount = pictureCount + 1;
                    // The first image is made fully opaque once the second is taken.
                    image1View.setAlpha(1.0f);
                    image1View.invalidate();
                    shapeImage2.setImageBitmap(secondBitmap);
                    previewFrame.setVisibility(View.GONE);
                } else if (pictureCount > 1) {
                    // A third or later callback changes nothing and only shows a toast.
                    Toast.makeText(getApplicationContext(), "Max Two Pictures", Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Sorry Failed to capture Image", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Draws the view into a new ARGB bitmap of its current size; a view not yet laid out has zero
     * size, and createBitmap rejects that.
     */
    private Bitmap getViewBitmap(View v) {
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(),
                v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        v.draw(canvas);
        return bitmap;
    }

    FrameLayout previewFrame;
    CameraPreview cameraPreview;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_Back:
                this.finish();
                break;
            case R.id.iv_save:
                // Saving needs exactly two pictures; fewer shows a reminder.
                if (pictureCount == 0 || pictureCount == 1) {
                    Toast.makeText(getApplicationContext(), "Take Only Two Pictures", Toast.LENGTH_SHORT).show();
                } else if (pictureCount == 2) {
                    shareCapturedPhotos();
                }
                break;
            case R.id.front:

                // Walks the camera list until a camera with the current facing is found, then
                // swaps in a preview for the other facing; the break leaves only the for loop. If
                // no camera matches, nothing changes. The new preview gets a camera from
                // openCamera, but its surfaceCreated later releases that and opens one by the
                // updated CameraActivity.facing.
                Camera.CameraInfo info = new Camera.CameraInfo();
                int numCameras = Camera.getNumberOfCameras();
                for (int i = 0; i < numCameras; i++) {
                    Camera.getCameraInfo(i, info);
                    if (CameraActivity.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            // The old camera is released before another is opened, since a held
                            // camera cannot be opened again.
                            cameraPreview.camera.setPreviewCallback(null);
                            cameraPreview.camera.release();
                            cameraPreview.camera = null;
                            cameraPreview = new CameraPreview(StarActivity.this);
                            cameraPreview.camera = openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
                            Log.e("HeartActivity", "Front Camera to Back");
                            CameraActivity.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
                            if (keepPreview) {
                                previewFrame.removeAllViews();
                                previewFrame.addView(cameraPreview);
                            } else {
                                previewFrame.removeAllViews();
                                previewFrame.addView(cameraPreview);
                            }
                            break;


                        }


                    } else {
                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                            cameraPreview.camera.setPreviewCallback(null);
                            cameraPreview.camera.release();
                            cameraPreview.camera = null;
                            cameraPreview = new CameraPreview(StarActivity.this);
                            cameraPreview.camera = openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
                            CameraActivity.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                            Log.e("HeartActivity", "Back Camera to Front");
                            if (keepPreview) {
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
                // Both branches flip the static flag and rebuild the preview, because flash mode
                // is applied only in CameraPreview.surfaceChanged.
                if (CameraActivity.flashOn) {
                    CameraActivity.flashOn = false;
                    cameraPreview.camera.setPreviewCallback(null);
                    cameraPreview.camera.release();
                    cameraPreview.camera = null;
                    cameraPreview = new CameraPreview(StarActivity.this);
                    previewFrame.removeAllViews();
                    previewFrame.addView(cameraPreview);
                } else {
                    CameraActivity.flashOn = true;
                    cameraPreview.camera.setPreviewCallback(null);
                    cameraPreview.camera.release();
                    cameraPreview.camera = null;
                    cameraPreview = new CameraPreview(StarActivity.this);
                    previewFrame.removeAllViews();
                    previewFrame.addView(cameraPreview);
                }
                break;
            case R.id.capture:
                // Shows the countdown and starts a ticker that writes countdown once a second,
                // while a second handler takes the shot after timerDelay ms. Example on the 5s
                // tab: ticks at 1, 1001, 2001, 3001 and 4001 ms show 5, 4, 3, 2, 1, and the shot
                // at 5000 ms removes the 5001 tick.
                textFrame.setVisibility(View.VISIBLE);
                final Handler delayHandler = new Handler();
                final Runnable countdownTask = new Runnable() {
                    @Override
                    public void run() {
                        timerText.setText(countdown + "");
                        countdown--;

                        // The ticker reposts itself with no end of its own; only the shot task
                        // below removes it.
                        delayHandler.postDelayed(this, 1000);

                    }
                };
                delayHandler.postDelayed(countdownTask, 1);


                try {
                    handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                cameraPreview.camera.takePicture(null, null, pictureCallback);
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "Sorry Failed to capture Image", Toast.LENGTH_SHORT).show();
                            }
                            textFrame.setVisibility(View.GONE);
                            // After each shot, delay and countdown return to 0, so the next
                            // capture is immediate until a tab is chosen again.
                            timerDelay = 0;
                            countdown = 0;
                            delayHandler.removeCallbacks(countdownTask);
                            handler.removeCallbacks(this);
                        }
                    }, timerDelay);
                } catch (Exception e) {


                    Toast.makeText(getApplicationContext(), "Sorry Failed to capture Image", Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.ll_timer:
                // Recomputes countdown in whole seconds from timerDelay and toggles the tab strip;
                // right after a shot this gives 0.
                countdown = timerDelay / 1000;
                if (tabLayout.getVisibility() == View.VISIBLE)
                    tabLayout.setVisibility(View.GONE);
                else
                    tabLayout.setVisibility(View.VISIBLE);
                break;

        }
    }

    ImageView captureButton, backButton;
    ImageView image1View;
    PorterShapeImageView shapeImage2;
    private boolean keepPreview = true;
    private PercentFrameLayout multiTouchFrame;
    /**
     * 0 before any shot, 1 after the first, 2 after the second; it is not reset in this class.
     */
    private int pictureCount = 0;
    /**
     * Delay in milliseconds before takePicture, set by the timer tabs.
     */
    private long timerDelay = 0;
    PercentFrameLayout finalFrame;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_star);
        // The ad is created before it is loaded, because loadAdmobAd reads the field this line
        // sets.
        mInterstitialAdMob = showAdmobFullAd();
        loadAdmobAd();
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        bindViews();

        initTimerTabs();

    }
    /**
     * Builds the interstitial without showing it; closing one starts loading the next so a later
     * show has an ad ready.
     */
    private InterstitialAd showAdmobFullAd() {
        InterstitialAd interstitialAd = new InterstitialAd(this);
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

    // load admob interstitial ad
    private void loadAdmobAd() {
        AdRequest interstitialRequest = new AdRequest.Builder().build();
        mInterstitialAdMob.loadAd(interstitialRequest);
    }

    private void showAdmobInterstitial() {
        // Shows the ad only once it has loaded; otherwise this does nothing.
        if (mInterstitialAdMob != null && mInterstitialAdMob.isLoaded()) {
            mInterstitialAdMob.show();
        }
    }
    private void bindViews() {
        backButton = (ImageView) findViewById(R.id.iv_Back);
        backButton.setOnClickListener(this);
        multiTouchFrame = (PercentFrameLayout) findViewById(R.id.multitouch_frame);
        previewFrame = (FrameLayout) findViewById(R.id.frame_preview);
        multiTouchFrame.setOnTouchListener(new MultiTouchListener());
        captureButton = (ImageView) findViewById(R.id.capture);
        image1View = (ImageView) findViewById(R.id.iv_Image1);
        shapeImage2 = (PorterShapeImageView) findViewById(R.id.iv_Image2);
        // Adding the preview to the frame is what creates its surface and, through the callbacks,
        // opens the camera.
        cameraPreview = new CameraPreview(this);
        previewFrame.addView(cameraPreview);
        finalFrame = (PercentFrameLayout) findViewById(R.id.frame_final);
    }

    private void shareCapturedPhotos() {
        // The rendered frame is stored in Glob.capturedBitmap before saving; if saving fails,
        // ShareActivity is not started and no ad is shown.
        Glob.capturedBitmap = getViewBitmap(finalFrame);
        if (!saveBitmap(Glob.capturedBitmap)) {
            return;
        }
        Intent i = new Intent(this, ShareActivity.class);
        startActivityForResult(i, 11);
        showAdmobInterstitial();
    }

    /**
     * Tab positions 0 to 4 map to delays of 0, 1, 5, 10 and 30 seconds, with countdown equal to
     * the delay in seconds; any choice hides the strip again.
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
                    timerDelay = 0;
                    countdown = 0;
                } else if (tab.getPosition() == 1) {
                    timerDelay = 1000;
                    countdown = 1;
                } else if (tab.getPosition() == 2) {
                    timerDelay = 5000;
                    countdown = 5;
                } else if (tab.getPosition() == 3) {
                    timerDelay = 10000;
                    countdown = 10;
                } else if (tab.getPosition() == 4) {
                    timerDelay = 30000;
                    countdown = 30;
                }
                tabLayout.setVisibility(View.GONE);


            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting reapplies the values, which matters because a shot resets them to 0
                // while the same tab stays selected.
                onTabSelected(tab);
            }
        });

    }

    /**
     * Decodes JPEG bytes at a power-of-two sample size, scales to the requested size and rotates.
     * Example: a 4000x3000 photo with reqWidth 1920 halves once to 2000x1500 with inSampleSize 2,
     * since 1000 is not above 1920; with reqHeight 1080 the scales are 0.96 and 0.72.
     */
    public Bitmap decodeSampledRotated(byte[] data, int reqWidth, int reqHeight, int rotation) {


        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image bounds, so no pixels are allocated to choose the
        // sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, options);
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        while (width / 2 > reqWidth) {
            width /= 2;
            height /= 2;
            inSampleSize *= 2;
        }


        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inSampleSize = inSampleSize;
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap dstBitmap;
        Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, options);
        Matrix matrix = new Matrix();


        // Width and height are scaled separately, so the output aspect ratio comes from the
        // requested size, not from the photo.
        float scaleWidth = ((float) reqWidth) / width;
        float scaleHeight = ((float) reqHeight) / height;
        matrix.postScale(scaleWidth, scaleHeight);
        matrix.postRotate(rotation);
        // Filtering is on, so the scaled and rotated bitmap is smoothed.
        dstBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        return dstBitmap;
    }

    /**
     * Saves the bitmap as a quality-100 JPEG named by the current second in a folder under
     * external storage, records its paths in Glob, and returns false with a toast on failure. Two
     * saves in the same second share a name.
     */
    public boolean saveBitmap(Bitmap bitmap) {
        File Root = Environment.getExternalStorageDirectory();
        String imgSaved = "";
        File file = new File(Root.getAbsolutePath() + "/" + Glob.Edit_Folder_name);
        file.mkdirs();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        imgSaved = simpleDateFormat.format(new Date()) + ".jpeg";

        file = new File(file, imgSaved);
        file.renameTo(file);
        String uri = "file://" + Root.getAbsolutePath() + "/" + Glob.Edit_Folder_name + "/" + imgSaved;
        Glob.url = uri;
        Glob.filePath = Root.getAbsolutePath() + "/" + Glob.folderName + imgSaved;
        Log.d("cache uri=", uri);
        try (OutputStream outStream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.flush();
            outStream.close();
            // The media scan broadcast makes the new file visible to gallery apps.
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
        // When ShareActivity returns RESULT_OK for request 11, this activity also finishes with
        // RESULT_OK, passing the result to its caller.
        if (resultCode == RESULT_OK && requestCode == 11) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Returns null when the camera cannot be opened, because the exception is swallowed.
     */
    private Camera openCamera(int cameraId) {
        Camera camera = null;
        try {
            camera = Camera.open(cameraId);
        } catch (Exception e) {
        }
        return camera;
    }
}
