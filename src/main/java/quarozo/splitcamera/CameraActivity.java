/*
 * Builds a split photo from two pictures, each taken with the camera or picked from the gallery,
 * and lets the user slide the seam between them. pictureCount tracks how many pictures are held.
 * The callback for a shot and the gallery result each decode one image into firstBitmap or
 * secondBitmap. Both images are stacked in the seekbar's progress drawable, so the bar's level
 * clips the first image and shows the second to its right. Once two are held, the blur button
 * blends them at midProgress, saves the JPEG to a temp folder and opens MaskActivity with its
 * path. A RESULT_OK from MaskActivity closes this screen, and the timer, flash and camera-switch
 * controls change how the next shot is taken.
 */
package quarozo.splitcamera;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class CameraActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static and public; read when a shot is decoded to pick its rotation, and changed by the
     * camera-switch button.
     */
    public static int facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    int screenHeight;
    int screenWidth;
    /**
     * Number of pictures held, from 0 to 2; the shot callback, the gallery result and the blur
     * button all branch on it.
     */
    int pictureCount = 0;
    Bitmap firstBitmap,secondBitmap;
    Bitmap scaledBitmap,blendedBitmap,pickedBitmap;
    Drawable firstDrawable,secondDrawable;
    ClipDrawable clipDrawable;
    /**
     * Split position in pixels from the left edge; the seekbar's max is screenWidth, so its
     * progress maps one-to-one to a pixel column used by blendBitmaps.
     */
    int midProgress=0;//seekbar mid point
    CameraPreview preview;
    FrameLayout previewContainer;
    private boolean layoutFlag = true;
    SeekBar seekBar;
    ImageView captureButton;
    ImageView flashButton;
    ImageView frontButton;
    ImageView blurButton,backButton;
    public static boolean flashOn=false;
    int sdkVersion;
    /**
     * Timer length in milliseconds before the shutter fires; reset to 0 after every shot, so a
     * timer covers one picture only.
     */
    private long delay=0;
    /**
     * Seconds left shown by the countdown; it is decremented once per second while a timed shot is
     * pending.
     */
    static long timerdelay=0;
    private FrameLayout textframe;
    private LinearLayout mTimerlayout;
    private TextView mTimer;
    private TabLayout tabLayout;
    private Handler handler;
    /**
     * Request code for the gallery pick; onActivityResult tells it apart from SPLITPREVIEW.
     */
    private int REQ=0;
    String imageName;
    private static final int SPLITPREVIEW=11;
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback(){
        @Override
        public void onPictureTaken(byte[] data, Camera camera){
            try{
                if (pictureCount == 0) {
                    if (CameraActivity.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
                        // Width and height are passed swapped because the 90 or 270 degree turn
                        // swaps them back; for example, a 1080x1920 screen is scaled to 1920x1080
                        // and then turned to 1080 wide and 1920 tall.
                        firstBitmap = decodeRotated(data,screenHeight,screenWidth,90);
                    }else {
                        firstBitmap = decodeRotated(data,screenHeight,screenWidth,270);
                    }
                            // The camera stops its preview after takePicture, so it is restarted
                            // for the second shot.
                            preview.camera.startPreview();
                            firstDrawable = new BitmapDrawable(getResources(), firstBitmap);
                            clipDrawable = new ClipDrawable(firstDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
                            // The second layer is still the transparent placeholder at this point,
                            // so only the first image shows, left of the split.
                            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{secondDrawable, clipDrawable});
                            pictureCount++;
                            Rect bounds = seekBar.getProgressDrawable().getBounds();
                            seekBar.setProgressDrawable(layerDrawable);
                            seekBar.getProgressDrawable().setBounds(bounds);
                            seekBar.setMax(0);
                            seekBar.setMax(screenWidth);
                            // Progress comes from midProgress, the last split the user released,
                            // rather than the centre.
                            seekBar.setProgress(midProgress);

                      } else if (pictureCount == 1) {
                    if (CameraActivity.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        // Uses the same rotation rule as the first shot: 90 degrees for the front
                        // camera, else 270.
                        secondBitmap = decodeRotated(data, screenHeight, screenWidth, 90);
                    } else {
                        secondBitmap = decodeRotated(data, screenHeight, screenWidth, 270);
                    }
                    pictureCount++;
                    secondDrawable = new BitmapDrawable(getResources(), secondBitmap);
                    // Reuses the clipDrawable built for the first picture, so the first image
                    // stays on top, clipped, over the new second image.
                    LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{secondDrawable, clipDrawable});
                    Rect bounds = seekBar.getProgressDrawable().getBounds();
                    seekBar.setProgressDrawable(layerDrawable);
                    seekBar.getProgressDrawable().setBounds(bounds);
                    seekBar.setMax(0);
                    seekBar.setMax(screenWidth);
                    seekBar.setProgress(midProgress);
                }
                else if (pictureCount > 1){
                    // Holds at most two pictures; a third shot is decoded by nothing and only
                    // shows a message.
                    Toast.makeText(getApplicationContext(), "Max Two Pictures", Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Sorry Failed to capture Image", Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Returns null when the camera cannot be opened, since the exception is swallowed; callers
     * store that null in preview.camera.
     */
    private Camera openCamera(int faceType){
        Camera camera = null;
        try{
            camera = Camera.open(faceType);
        }
        catch (Exception e){
        }
        return camera;
    }
    /**
     * Wires the back icon and the timer views and fills the timer tabs; the tab order must match
     * the position checks in the listener below.
     */
    private void initViews(){

        backButton  =(ImageView)findViewById(R.id.iv_Back);
        backButton.setOnClickListener(this);
        textframe = (FrameLayout)findViewById(R.id.text_frame);
        mTimer = (TextView)findViewById(R.id.text_timer);
        mTimerlayout = (LinearLayout)findViewById(R.id.ll_timer);
        tabLayout = (TabLayout)findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText("Off"));
        tabLayout.addTab(tabLayout.newTab().setText("1s"));
        tabLayout.addTab(tabLayout.newTab().setText("5s"));
        tabLayout.addTab(tabLayout.newTab().setText("10s"));
        tabLayout.addTab(tabLayout.newTab().setText("30s"));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Maps tab position to delay in milliseconds and countdown seconds; for example,
                // position 2 gives 5000 ms and 5 s.
                if(tab.getPosition() == 0){
                    delay = 0;
                    timerdelay = 0;
                }
                else if(tab.getPosition() == 1){
                    delay = 1000;
                    timerdelay = 1;
                }
                else if(tab.getPosition() == 2){
                    delay = 5000;
                    timerdelay = 5;
                }
                else if(tab.getPosition() == 3){
                    delay = 10000;
                    timerdelay = 10;
                }
                else if(tab.getPosition() == 4){
                    delay = 30000;
                    timerdelay = 30;
                }
                // The tab strip hides as soon as a choice is made.
                tabLayout.setVisibility(View.GONE);
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // A tab that is already selected fires no select event, so reselecting it must
                // re-apply its delay; this matters because each shot resets delay to 0 while the
                // tab still looks selected.
                onTabSelected(tab);
            }
        });

    }
    /**
     * Walks the view tree depth-first, detaching each background drawable's callback and then
     * emptying every ViewGroup.
     */
    private void recycleView(View view){
        if(view.getBackground() != null)
            view.getBackground().setCallback(null); {
            if(view instanceof ViewGroup){
                for(int i =0;i<((ViewGroup)view).getChildCount();i++){
                    recycleView(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup)view).removeAllViews();
            }
        }
    }
    /**
     * Stretches bmp to exactly the requested size, without keeping its aspect ratio; for example,
     * 3000x4000 to 1080x1920 scales x by 0.36 and y by 0.48.
     */
    public Bitmap scaleBitmap(Bitmap bmp, int desiredWidth, int desiredHeight) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(((float) desiredWidth / width), ((float) desiredHeight / height));
        bmp = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, false);
        return bmp;
    }
    public Bitmap blendBitmaps(Bitmap firstImage, Bitmap secondImage)
    {
        // The canvas is screen-sized, so both inputs are expected to be screenWidth by
        // screenHeight, as decodeRotated and scaleBitmap produce.
        Bitmap mBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas(mBitmap);
        Paint grayPaint = new Paint();
        grayPaint.setAlpha(10);
        Paint blurPaint = new Paint();
        blurPaint.setMaskFilter(new BlurMaskFilter (30, BlurMaskFilter.Blur.NORMAL));

        // second image is drawn blurred over the first, from the seekbar position to the right
        Rect firstSize = new Rect();
        // The source and destination rects are the same, so the part of the second image right of
        // midProgress lands at the same pixels. The rect runs 30 px past the top, bottom and right
        // edges, so the blur mask's soft edge falls there rather than inside the picture; only the
        // left side, at the seam, stays feathered.
        firstSize.set(midProgress,-30, screenWidth+30, screenHeight+30);
        canvas.drawBitmap(firstImage, 0, 0, null);
        canvas.drawBitmap(secondImage, firstSize, firstSize, blurPaint);
        int outWidth = screenWidth -50;
        int outHeight = screenHeight -30;
        // Crops away the outer margin; on a 1080x1920 screen the result is 1030x1890, taken from x
        // 30 and y 30.
        mBitmap = Bitmap.createBitmap(mBitmap, 30, 30, outWidth, outHeight);
        return mBitmap;
    }
    /**
     * Decodes JPEG bytes at a reduced sample size, then scales them to width by height and rotates
     * them.
     */
    public Bitmap decodeRotated(byte[] data,int width,int height,int rotation) {

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // The bounds-only pass fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeStream(new ByteArrayInputStream(data), null,o);

        int scale = 1;
        int origwidth = o.outWidth;
        int origheight = o.outHeight;
        // Halves the sample size while the image stays over twice the target width; for example,
        // 4000 wide with target 1920 stops at scale 2 and origwidth 2000.
        while (origwidth / 2 > width) {
            origwidth /= 2;
            origheight /= 2;
            scale *= 2;
        }
        o.inJustDecodeBounds = false;
        o.inDither = false;
        o.inSampleSize = scale;
        o.inScaled = false;
        o.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap b = BitmapFactory.decodeStream(new ByteArrayInputStream(data), null,o);

        // The scale factors use the halved original size, not b's measured size; with the example
        // above, sx is 1920 / 2000 = 0.96.
        float sx = (float) width / origwidth;
        float sy = (float) height / origheight;
        Matrix m = new Matrix();
        m.postScale(sx, sy);
        m.postRotate(rotation);
        // The scale is applied before the rotation, so width and height refer to the unrotated
        // image.
        b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        return b;
    }
    /**
     * Deletes every file in path and then the folder itself, telling the media scanner so gallery
     * entries for the deleted files go away.
     */
    public void clearTempFiles(String path){
        sdkVersion = Build.VERSION.SDK_INT;
        File f = new File( path );

        if(f.exists()){
            // list() returns null when path is not a directory, so path must name a folder.
            String [] fileNames = f.list();

            for (String fileName : fileNames) {
                File temp = new File(f, fileName);
                temp.delete();
                // JELLY_BEAN_MR2 is API 18; above it, each deleted file is rescanned one by one,
                // while older versions get a single media-mounted broadcast for the whole storage
                // root after the loop.
                if (sdkVersion > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    MediaScannerConnection.scanFile(this, new String[]{temp.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {

                        }
                    });
                    Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    scanFileIntent.setData(Uri.fromFile(temp));
                    this.sendBroadcast(scanFileIntent);
                }
            }
            // The folder can only be removed once the loop has emptied it.
            f.delete();
            if (sdkVersion <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
            } else {
                Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                scanFileIntent.setData(Uri.fromFile(new File(f.toString())));
                this.sendBroadcast(scanFileIntent);
            }

        }
    }
    String savedPath;
    File savedFile;
    /**
     * Writes bmp as a JPEG under TwinPictemp and records the path in savedPath and savedFile for
     * the caller; returns false, after saying so, when writing fails.
     */
    public boolean saveBitmap(String name,int quality,Bitmap bmp){
        // mkdirs' result is not checked; if the folder cannot be made, FileOutputStream throws and
        // the catch returns false.
        String sdCard = Environment.getExternalStorageDirectory().toString()+"/TwinPictemp/";
        File folder = new File(sdCard);
        folder.mkdirs();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 5;
        String path = sdCard + name + ".jpg";
        savedPath=path;
        File newFile = new File(sdCard, name + ".jpg");
        this.savedFile = newFile;
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(newFile))) {
            bmp.compress(Bitmap.CompressFormat.JPEG,quality,bos);
            bos.flush();
            bos.close();
            // Scanning the new file lists it in the media store; clearTempFiles later removes it
            // again.
            MediaScannerConnection.scanFile(this,new String[] { newFile.toString() }, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
        }catch(IOException e){
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Sorry Failed to save Image", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Gallery pick: the image's file path is read from the DATA column of the content row the
        // picker returned.
        if (requestCode == REQ && resultCode == RESULT_OK && null != data) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String imgDecodableString = cursor.getString(columnIndex);
            cursor.close();

            pickedBitmap = BitmapFactory.decodeFile(imgDecodableString);
            // The picked image is stretched to the screen size, so it lines up pixel for pixel
            // with a camera shot in blendBitmaps.
            scaledBitmap = scaleBitmap(pickedBitmap,screenWidth,screenHeight);
            if(facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
            }

            // Fills the first empty slot just as a camera shot would; with two pictures already
            // held, a pick changes nothing.
            if (pictureCount == 0) {
                pictureCount++;
                firstBitmap = scaledBitmap.copy(scaledBitmap.getConfig(), scaledBitmap.isMutable());
                firstDrawable = new BitmapDrawable(getResources(), firstBitmap);
                clipDrawable = new ClipDrawable(firstDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
                LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{secondDrawable, clipDrawable});
                Rect bounds = seekBar.getProgressDrawable().getBounds();
                seekBar.setProgressDrawable(layerDrawable);
                seekBar.getProgressDrawable().setBounds(bounds);
                // As for a shot, max goes to 0 first so that the progress registers as a change
                // and the new progress drawable gets its clip level.
                seekBar.setMax(0);
                seekBar.setMax(screenWidth);
                // Unlike the shot path, progress is reset to the centre; midProgress itself is
                // only updated when the user releases the bar.
                seekBar.setProgress(screenWidth / 2);
            }
            else if (pictureCount == 1){
                pictureCount++;
                // Scales pickedBitmap a second time instead of copying scaledBitmap, giving a
                // fresh bitmap of the same size.
                secondBitmap = scaleBitmap(pickedBitmap,screenWidth,screenHeight);
                secondDrawable = new BitmapDrawable(getResources(), secondBitmap);
                LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{secondDrawable, clipDrawable});
                Rect bounds = seekBar.getProgressDrawable().getBounds();
                seekBar.setProgressDrawable(layerDrawable);
                seekBar.getProgressDrawable().setBounds(bounds);
                seekBar.setMax(0);
                seekBar.setMax(screenWidth);
                seekBar.setProgress(screenWidth / 2);
            }
        }
        else if(resultCode == RESULT_OK && requestCode == SPLITPREVIEW){
            // MaskActivity reported success, so this screen passes RESULT_OK on to its caller and
            // closes.
            setResult(RESULT_OK);
            CameraActivity.this.finish();
        }
    }
    @Override
    public void onBackPressed() {
        // Removes the temp JPEGs from saveBitmap before leaving; the back icon in onClick calls
        // finish() directly and skips this step.
        clearTempFiles(Environment.getExternalStorageDirectory().toString() + "/TwinPictemp/");
        super.onBackPressed();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.iv_Back:

                finish();
                break;
            case R.id.ll_timer:
                // Opening the timer picker sets the countdown display back to the chosen delay.
                timerdelay = delay / 1000;
                if(tabLayout.getVisibility() == View.VISIBLE){
                    tabLayout.setVisibility(View.GONE);
                }
                else {
                    tabLayout.setVisibility(View.VISIBLE);

                }
                break;
            case R.id.gallery:
                // The result arrives in onActivityResult under request code REQ.
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQ);
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Screen size in pixels sets the size of decoded and blended images and the seekbar's
        // range.
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        midProgress = screenWidth/2;

        flashButton = (ImageView)findViewById(R.id.flash);
        initViews();
        captureButton=(ImageView)findViewById(R.id.capture);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                   // Shows the countdown, then fires the shutter after delay ms; with the 5 s tab,
                   // the display shows about 5, 4, 3, 2, 1 before the shot.
                   textframe.setVisibility(View.VISIBLE);
                final Handler countdownHandler = new Handler();
                final Runnable countdownTask = new Runnable() {
                    @Override
                    public void run() {
                        mTimer.setText("" + timerdelay);
                        timerdelay--;
                        // Reposts itself every second until the capture task removes it.
                        countdownHandler.postDelayed(this, 1000);
                    }
                };
                // With no timer the capture task is posted at 0 ms, so it runs and removes this 1
                // ms countdown before it shows anything.
                countdownHandler.postDelayed(countdownTask, 1);
                try {
                        handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A null or released camera throws here, and the exception is
                                    // turned into a message.
                                    preview.camera.takePicture(null, null, pictureCallback);
                                } catch (Exception e) {
                                    Toast.makeText(getApplicationContext(), "Sorry Failed to capture Image", Toast.LENGTH_SHORT).show();
                                }
                                textframe.setVisibility(View.GONE);
                                // The timer is cleared after each shot, and both the countdown and
                                // this task are removed, so a timed shot fires once.
                                delay = 0;
                                timerdelay = 0;
                                countdownHandler.removeCallbacks(countdownTask);
                                handler.removeCallbacks(this);
                            }
                        }, delay);
                }
                catch (Exception e){
                    Toast.makeText(getApplicationContext(), "Sorry Failed to capture Image", Toast.LENGTH_SHORT).show();
                }
            }
        });
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches differ only in the new flashOn value; the flag is set before the
                // camera is released and a fresh CameraPreview replaces the old one in the
                // container.
                if(flashOn){
                    flashOn = false;
                    // The preview callback is cleared before release so no frame is delivered to a
                    // released camera.
                    preview.camera.setPreviewCallback(null);
                    preview.camera.release();
                    preview.camera = null;
                    preview = new CameraPreview(CameraActivity.this);
                    previewContainer.removeAllViews();
                    previewContainer.addView(preview);
                }

                else {
                    flashOn = true;
                    preview.camera.setPreviewCallback(null);
                    preview.camera.release();
                    preview.camera = null;
                    preview = new CameraPreview(CameraActivity.this);
                    previewContainer.removeAllViews();
                    previewContainer.addView(preview);
                }

            }
        });
        frontButton=(ImageView)findViewById(R.id.front);
        frontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int cameraCount = 0;
                Camera.CameraInfo cam_info = new Camera.CameraInfo();
                cameraCount = Camera.getNumberOfCameras();
                // Stops at the first camera whose facing matches the current one and switches to
                // the other side; if none matches, nothing changes.
                for(int i=0;i<cameraCount;i++){
                    Camera.getCameraInfo(i, cam_info);
                    if(facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
                        if(cam_info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
                            preview.camera.setPreviewCallback(null);
                            preview.camera.release();
                            preview.camera = null;
                            // The facing constants, back 0 and front 1, are used directly as camera
                            // ids; the static facing value is updated so the new preview and
                            // picture rotation follow it.
                            preview = new CameraPreview(CameraActivity.this);
                            // openCamera may return null, which later shows up as a capture
                            // failure message.
                            preview.camera = openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
                            Log.e("CameraActivity", "Front Camera to Back");
                            facing = Camera.CameraInfo.CAMERA_FACING_BACK;
                            if (layoutFlag) {
                                previewContainer.removeAllViews();
                                previewContainer.addView(preview);
                            } else {
                                previewContainer.removeAllViews();
                                previewContainer.addView(preview);
                            }
                            break;

                        }
                    }
                    else{
                        if(cam_info.facing == Camera.CameraInfo.CAMERA_FACING_BACK){
                            preview.camera.setPreviewCallback(null);
                            preview.camera.release();
                            preview.camera = null;
                            preview = new CameraPreview(CameraActivity.this);
                            preview.camera = openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
                            facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                            Log.e("CameraActivity", "Back Camera to Front");
                            if (layoutFlag) {
                                previewContainer.removeAllViews();
                                previewContainer.addView(preview);
                            } else {
                                previewContainer.removeAllViews();
                                previewContainer.addView(preview);
                            }
                            break;
                        }
                    }
                }
            }
        });
        blurButton=(ImageView)findViewById(R.id.blurr);
        blurButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pictureCount == 0 || pictureCount == 1) {
                    Toast.makeText(getApplicationContext(), "Take Pictures", Toast.LENGTH_SHORT).show();
                }
                else if (pictureCount == 2) {
                    // Needs both slots filled; the seam is midProgress, the last split the user
                    // released, and the saved file gets a random UUID name.
                    blendedBitmap = blendBitmaps(firstBitmap, secondBitmap);
                    imageName = UUID.randomUUID().toString();
                    if (!saveBitmap(imageName,100,blendedBitmap)) {
                        return;
                    }
                    Intent intent = new Intent(CameraActivity.this, MaskActivity.class);
                    // MaskActivity receives the saved JPEG's path under the extra key
                    // "bitmappath".
                    intent.putExtra("bitmappath", savedPath);
                    startActivityForResult(intent,SPLITPREVIEW);
                }
            }
        });
        preview = new CameraPreview(this);
        previewContainer = (FrameLayout)findViewById(R.id.frame);
        previewContainer.addView(preview);
        // Both layers start as the same transparent drawable, so the bar shows no image until a
        // picture is held.
        firstDrawable = getResources().getDrawable(R.drawable.trans);
        secondDrawable = getResources().getDrawable(R.drawable.trans);
        clipDrawable = new ClipDrawable(firstDrawable,Gravity.LEFT,ClipDrawable.HORIZONTAL);
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{secondDrawable, clipDrawable});
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // Max equals the screen width so progress counts pixels; the transparent thumb and zero
        // padding let the drawable span the full width.
        seekBar.setMax(screenWidth);
        seekBar.setThumb(new ColorDrawable(Color.TRANSPARENT));
        seekBar.setProgressDrawable(layerDrawable);
        seekBar.setPadding(0,0,0,0);
        // Starts the split in the centre, matching the initial midProgress.
        seekBar.setProgress(screenWidth/2);
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event){
                // Returning false leaves touch handling to the seekbar itself, so dragging still
                // moves the split.
                return false;
            }});
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser){
            }
            @Override
            public void onStartTrackingTouch( SeekBar seekBar){
            }

            @Override
            public void onStopTrackingTouch( SeekBar seekBar){
                // Only the released position is stored; intermediate drag positions are not used
                // by blendBitmaps.
                midProgress = seekBar.getProgress();
                System.out.println("Progress bar" + (midProgress-screenWidth ));

            }
        });
    }
    @Override
    protected void onDestroy() {
        try {
            // Failures while walking the view tree are ignored so the bitmap cleanup below still
            // runs.
            recycleView(findViewById(R.id.mainrelativelayout));
            System.gc();
        } catch (Exception e) {

        }
        // Each bitmap is recycled only if it is present and not already recycled, and each field
        // is then nulled.
        if (pickedBitmap!= null && !pickedBitmap.isRecycled()){
            pickedBitmap.recycle();
            pickedBitmap = null;
            System.gc();
        }
        if (scaledBitmap!= null && !scaledBitmap.isRecycled()){
            scaledBitmap.recycle();
            scaledBitmap = null;
            System.gc();
        }
        if (firstBitmap!= null && !firstBitmap.isRecycled()){
            firstBitmap.recycle();
            firstBitmap = null;
            System.gc();
        }
        if (blendedBitmap!= null && !blendedBitmap.isRecycled()){
            blendedBitmap.recycle();
            blendedBitmap = null;
            System.gc();
        }
        if (secondBitmap!= null && !secondBitmap.isRecycled()){
            secondBitmap.recycle();
            secondBitmap = null;
            System.gc();
        }
        super.onDestroy();

    }
}
