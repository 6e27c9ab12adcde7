/*
 * Takes two camera pictures in turn and layers them: the first goes into a plain image view and
 * the second into a shape-masked view above it, while a live preview fills a frame until both are
 * taken. A tap on capture starts an optional countdown and then requests a JPEG, which
 * pictureCallback decodes, scales and rotates through decodeRotatedBitmap while advancing
 * pictureCount. Saving needs exactly two pictures; it draws the final frame to a bitmap, writes it
 * to external storage, records paths in Glob and opens the share screen, whose OK result closes
 * this activity. The timer tabs set timerDelay and countdownSeconds, and each shot sets both back
 * to zero.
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
import java.text.SimpleDateFormat;
import java.util.Date;

import quarozo.splitcamera.MyTouch.MultiTouchListener;
import quarozo.splitcamera.Porter.PorterShapeImageView;

public class DiamondActivity extends AppCompatActivity implements View.OnClickListener {
    ImageView captureButton, backButton;
    FrameLayout previewFrame;
    PercentFrameLayout multiTouchFrame, finalFrame;
    /**
     * Screen size in pixels, read in onCreate; the capture callback passes it to
     * decodeRotatedBitmap with height and width swapped, because the camera frame is landscape and
     * is turned into portrait.
     */
    int screenWidth, screenHeight;
    ImageView firstImage;
    PorterShapeImageView maskedImageView;
    CameraPreview preview;
    private TextView timerText;
    private boolean keepViews = true;
    /**
     * Static, so it is shared by every instance of this class; it holds the number the countdown
     * label shows next and is decremented once per second while a timed capture runs.
     */
    static long countdownSeconds = 0;

    /**
     * 0 before any shot, 1 after the first, 2 after the second; the save button acts only at 2,
     * and further shots only show a toast.
     */
    private int pictureCount = 0;
    private Bitmap firstBitmap, secondBitmap;
    private InterstitialAd mInterstitialAdMob;
    private Handler handler;

    /**
     * Draws the view at its current laid-out size into a new ARGB_8888 bitmap; a view with zero
     * width or height makes createBitmap throw.
     */
    private Bitmap viewToBitmap(View view) {
        Bitmap image = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        view.draw(canvas);
        return image;
    }

    /**
     * Returns null instead of throwing when the camera cannot be opened, for example when another
     * client holds it.
     */
    private Camera openCamera(int cameraFacing) {
        Camera c = null;
        try {
            c = Camera.open(cameraFacing);
        } catch (Exception e) {

        }
        return c;
    }

	/**
	 * Must run after setContentView, since every lookup reads the inflated layout; it also puts a
	 * fresh CameraPreview into previewFrame.
	 */
	private void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_Back);
        backButton.setOnClickListener(this);
        multiTouchFrame = (PercentFrameLayout) findViewById(R.id.multitouch_frame);
        previewFrame = (FrameLayout) findViewById(R.id.frame_preview);
        multiTouchFrame.setOnTouchListener(new MultiTouchListener());
        captureButton = (ImageView) findViewById(R.id.capture);
        firstImage = (ImageView) findViewById(R.id.iv_Image1);
        maskedImageView = (PorterShapeImageView) findViewById(R.id.iv_Image2);
        preview = new CameraPreview(this);
        previewFrame.addView(preview);
        finalFrame = (PercentFrameLayout) findViewById(R.id.frame_final);
    }

    private FrameLayout textFrame;
    private TabLayout timerTabs;
    /**
     * Builds five tabs whose positions 0 to 4 the listener below maps to delays; choosing a tab
     * hides the tab strip again.
     */
    private void setupTimerTabs() {
        textFrame = (FrameLayout) findViewById(R.id.text_frame);
        timerText = (TextView) findViewById(R.id.text_timer);
        timerTabs = (TabLayout) findViewById(R.id.tab_layout);
        timerTabs.addTab(timerTabs.newTab().setText("Off"));
        timerTabs.addTab(timerTabs.newTab().setText("1s"));
        timerTabs.addTab(timerTabs.newTab().setText("5s"));
        timerTabs.addTab(timerTabs.newTab().setText("10s"));
        timerTabs.addTab(timerTabs.newTab().setText("30s"));

        // Tab position maps to the delay in milliseconds and the countdown start in seconds; each
        // pair must agree. Tapping the tab that is already selected applies it again.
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
                onTabSelected(tab);
            }
        });
    }

    /**
     * Snapshots finalFrame, then stops if the write fails so the share screen never opens without
     * a file; request code 11 is the one onActivityResult checks.
     */
    private void goToShare() {
        Glob.capturedBitmap = viewToBitmap(finalFrame);
        if (!saveBitmap(Glob.capturedBitmap)) {
            return;
        }
        startActivityForResult(new Intent(DiamondActivity.this, ShareActivity.class), 11);
        showAdmobInterstitial();
    }

	/**
	 * Called once per takePicture; a front-facing shot is rotated 90 degrees and any other 270. If
	 * decoding throws, pictureCount is left unchanged, so the same slot is filled by the next try.
	 */
	Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			try {
                if (pictureCount == 0) {
                    if (CameraActivity.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        firstBitmap = decodeRotatedBitmap(data, screenHeight, screenWidth, 90);
                    } else {
                        firstBitmap = decodeRotatedBitmap(data, screenHeight, screenWidth, 270);
                    }
                    firstImage.setImageBitmap(firstBitmap);
                    firstImage.invalidate();
                    // The camera stops its preview after takePicture, so it is restarted here for
                    // the second shot.
                    preview.camera.startPreview();
                    pictureCount++;
                }
                else if (pictureCount == 1) {
                    if (CameraActivity.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        secondBitmap = decodeRotatedBitmap(data, screenHeight, screenWidth, 90);
                    } else {
                        secondBitmap = decodeRotatedBitmap(data, screenHeight, screenWidth, 270);
                    }
                    pictureCount++;
                    // Makes the first picture fully opaque once both pictures are in place.
                    firstImage.setAlpha(1.0f);
                    firstImage.invalidate();
                    // After the second shot the live preview is hidden, leaving only the two
                    // layered pictures.
                    maskedImageView.setImageBitmap(secondBitmap);
                    previewFrame.setVisibility(View.GONE);
                }
                else if (pictureCount > 1) {
                    Toast.makeText(getApplicationContext(), "Max Two Pictures", Toast.LENGTH_SHORT).show();
                }
			} catch (Exception ex) {
				ex.printStackTrace();
				Toast.makeText(getApplicationContext(), "Sorry Failed to capture Image", Toast.LENGTH_SHORT).show();
			}
		}
	};

    /**
     * A bounds-only pass reads the JPEG size, then the sample size doubles while half the width
     * still exceeds reqWidth. For example, a 4000-wide frame with reqWidth 1920: 2000 > 1920 gives
     * sample 2, 1000 > 1920 stops, so about 2000 pixels are decoded and scaled by 1920/2000 =
     * 0.96. Scaling then rotating by 90 or 270 yields reqHeight by reqWidth. If data is not a
     * decodable image the decode returns null and createBitmap throws, which the capture callback
     * catches.
     */
    public Bitmap decodeRotatedBitmap(byte[] data, int reqWidth, int reqHeight, int rotation) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, options);

        int originalWidth = options.outWidth;
        int originalHeight = options.outHeight;
        int sampleSize = 1;
        while (originalWidth / 2 > reqWidth) {
            originalWidth /= 2;
            originalHeight /= 2;
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inSampleSize = sampleSize;
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap sampledSrcBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, options);
        Matrix matrix = new Matrix();
        // Scale factors come from the halved sizes tracked in the loop, not from the decoded
        // bitmap's own size.
        float scaleWidth = ((float) reqWidth) / originalWidth;
        float scaleHeight = ((float) reqHeight) / originalHeight;
        matrix.postScale(scaleWidth, scaleHeight);
        matrix.postRotate(rotation);

        Bitmap rotatedBitmap = Bitmap.createBitmap(sampledSrcBitmap, 0, 0, sampledSrcBitmap.getWidth(), sampledSrcBitmap.getHeight(), matrix, true);
        return rotatedBitmap;
    }

    public boolean saveBitmap(Bitmap bitmap) {
        File exportDir = Environment.getExternalStorageDirectory();
        exportDir = new File(exportDir.getAbsolutePath() + "/" + Glob.Edit_Folder_name);
        exportDir.mkdirs();

        Date curDate = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String date = format.format(curDate);
        String fileName = date + ".jpeg";

        File file = new File(exportDir, fileName);
        file.renameTo(file);

        String url = "file://" + Environment.getExternalStorageDirectory().getAbsolutePath();
        url = url + "/" + Glob.Edit_Folder_name + "/" + fileName;
        Glob.url = url;
        Glob.filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Glob.folderName + fileName;

        Log.d("cache uri=", url);
        try (FileOutputStream fOut = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
            // Asks the media scanner to index the new file so gallery apps list it.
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
		// When the share screen reports OK, this activity passes OK on to its own caller and
		// closes.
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
            case R.id.capture:
                // Shows the countdown label, ticks it about once per second from roughly 1 ms on,
                // and takes the picture after timerDelay. With 5 s the label shows 5, 4, 3, 2, 1
                // at about 0, 1, 2, 3 and 4 s, and the shot at 5000 ms comes before the next tick.
                textFrame.setVisibility(View.VISIBLE);
                final Handler timerHandler = new Handler();
                final Runnable timerRunnable = new Runnable() {
                    @Override
                    public void run() {
                        timerText.setText("" + countdownSeconds);
                        countdownSeconds--;
                        timerHandler.postDelayed(this, 1000);
                    }
                };
                timerHandler.postDelayed(timerRunnable, 1);
                try {
                    handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                preview.camera.takePicture(null, null, pictureCallback);
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "Sorry Failed to capture Image", Toast.LENGTH_SHORT).show();
                            }
                            textFrame.setVisibility(View.GONE);
                            // Each shot turns the timer off again; tapping the still-selected tab
                            // reapplies its delay through onTabReselected.
                            timerDelay = 0;
                            countdownSeconds = 0;
                            // Without this removal the countdown runnable would keep reposting
                            // itself after the shot.
                            timerHandler.removeCallbacks(timerRunnable);
                            handler.removeCallbacks(this);
                        }
                    }, timerDelay);
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), "Sorry Failed to capture Image", Toast.LENGTH_SHORT).show();
                }

                break;
            // Releases the current camera, builds a new preview and opens the opposite facing,
            // then updates CameraActivity.facing so the capture callback picks the matching
            // rotation. The loop only looks for a camera of the current facing, and break leaves
            // it after the first switch, so the switch happens once per tap.
            case R.id.front:
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                int cameraCount = Camera.getNumberOfCameras();
                for (int cameraId = 0; cameraId < cameraCount; cameraId++) {
                    Camera.getCameraInfo(cameraId, cameraInfo);
                    if (CameraActivity.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            preview.camera.setPreviewCallback(null);
                            preview.camera.release();
                            preview.camera = null;
                            preview = new CameraPreview(this);
                            preview.camera = openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
                            Log.e("HeartActivity", "Front Camera to Back");
                            CameraActivity.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
                            if (keepViews) {
                                previewFrame.removeAllViews();
                                previewFrame.addView(preview);
                            } else {
                                previewFrame.removeAllViews();
                                previewFrame.addView(preview);
                            }
                            break;
                        }
                    } else {
                        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                            preview.camera.setPreviewCallback(null);
                            preview.camera.release();
                            preview.camera = null;
                            preview = new CameraPreview(this);
                            preview.camera = openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
                            CameraActivity.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                            Log.e("HeartActivity", "Back Camera to Front");
                            if (keepViews) {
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
            // Toggles the shared flash flag; both branches then release the camera and put a new
            // preview into the frame.
            case R.id.flash:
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
                // Opening or closing the timer tabs sets the countdown back to the seconds of
                // timerDelay, so the label starts from the chosen delay.
                countdownSeconds = timerDelay / 1000;
                if (timerTabs.getVisibility() == View.VISIBLE) {
                    timerTabs.setVisibility(View.GONE);
                } else {
                    timerTabs.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.iv_save:
                // Saving needs exactly two pictures; with fewer only a hint is shown.
                if (pictureCount == 0 || pictureCount == 1) {
                    Toast.makeText(getApplicationContext(), "Take Only Two Pictures", Toast.LENGTH_SHORT).show();
                } else if (pictureCount == 2) {
                    goToShare();
                }
                break;
        }
    }

    /**
     * Milliseconds before the capture runs; 0 posts it to run on the next pass of the message
     * loop.
     */
    private long timerDelay = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diamond);
        // The ad object must be assigned before loadAdmobAd, which calls loadAd on this field.
        mInterstitialAdMob = showAdmobFullAd();
        loadAdmobAd();
        // Read before any capture, since pictureCallback sizes both pictures from these values.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        initViews();
        setupTimerTabs();
    }

    /**
     * Only builds and configures the interstitial; reloading on close keeps an ad ready for the
     * next share.
     */
    private InterstitialAd showAdmobFullAd() {
        InterstitialAd admob = new InterstitialAd(quarozo.splitcamera.DiamondActivity.this);
        admob.setAdUnitId(getString(R.string.interstitial_full_screen));
        admob.setAdListener(new AdListener() {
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
        return admob;
    }

    private void loadAdmobAd() {
        mInterstitialAdMob.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Shows the ad only when one has finished loading; otherwise the call does nothing.
     */
    private void showAdmobInterstitial() {
        if (mInterstitialAdMob != null) {
            if (mInterstitialAdMob.isLoaded()) {
                mInterstitialAdMob.show();
            }
        }
    }
}
