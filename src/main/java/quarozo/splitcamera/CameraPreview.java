/*
 * Shows a live camera preview on a SurfaceView and holds the android.hardware.Camera it comes
 * from. The surface callbacks drive the camera's life: surfaceCreated opens a camera and attaches
 * it to the surface, surfaceChanged picks sizes and flash mode and starts the preview, and
 * surfaceDestroyed releases it. The static CameraActivity.facing and CameraActivity.flashOn decide
 * which camera is opened and which flash mode is set. The public camera field is shared with the
 * hosting activity, which calls takePicture and startPreview on it and may release or replace it
 * directly.
 */
package quarozo.splitcamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.hardware.Camera;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {


    /**
     * Null until surfaceCreated opens a camera, and set back to null on release or on a failed
     * open; code outside this class reads and reassigns it.
     */
    public Camera camera;
    /**
     * Filled at construction from getHolder(); surfaceChanged compares the holder it receives
     * against a fresh getHolder() call to choose a branch.
     */
    SurfaceHolder holder = getHolder();
    int orientation = 0;
    Camera.Size previewSize, pictureSize;
    Context context;

    public CameraPreview(Context c) {
        super(c);
        this.context = c;
        holder.addCallback(this);
        // Push buffers are needed for camera preview on older Android versions; newer versions
        // ignore this setting.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

    }

    /**
     * Returns the largest-area preview size whose width and height both fit, or null if none fits.
     * Example: for a 1080x1920 surface with 1920x1080, 1280x720 and 640x480 offered, the first two
     * are wider than 1080, so 640x480 is returned.
     */
    private Camera.Size findBestPreviewSize(int width, int height, Camera.Parameters parameters) {

        Camera.Size result = null;

        // The largest supported size that fits within width by height.
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width <= width && size.height <= height) {
                if (result != null) {
                    int resultArea = result.width * result.height;
                    int newArea = size.width * size.height;
                    // An equal area is skipped, so on ties the earlier size in the list wins.
                    if (newArea <= resultArea) continue;
                }
                result = size;
            }
        }
        return result;
    }

    /**
     * Returns the largest-area supported picture size, or null only if the list is empty.
     */
    private Camera.Size findBestPictureSize(Camera.Parameters parameters) {

        Camera.Size result = null;

        // The largest supported size.
        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            if (result != null) {
                int resultArea = result.width * result.height;
                int newArea = size.width * size.height;
                if (newArea <= resultArea) continue;

            }
            result = size;
        }
        return result;
    }


    @Override
    public void draw(Canvas canvas) {
        // The default drawing runs first, then red "PREVIEW" text is drawn at the canvas centre
        // with a default Paint.
        super.draw(canvas);
        Paint p = new Paint();
        p.setColor(Color.RED);
        Log.d("Preview", "draw");
        canvas.drawText("PREVIEW", canvas.getWidth() / 2, canvas.getHeight() / 2, p);
    }

    @Override
    public void surfaceChanged(
            SurfaceHolder holder, int format, int width, int height) {

        // Camera is null here if surfaceCreated failed to open one; the context is cast to
        // Activity, so this view must be built with an Activity.
        if (camera == null) {
            Toast toast = Toast.makeText(context, "Problem Opening the camera,Please reboot the system", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            ((Activity) context).finish();
        } else {
            SurfaceHolder surfaceHolder = getHolder();
            Camera.Parameters parameters = camera.getParameters();

            Camera.Size previewSize = findBestPreviewSize(width, height, parameters);
            Camera.Size pictureSize = findBestPictureSize(parameters);


            // Parameters are changed only when both sizes were found; otherwise the unmodified
            // parameters are still applied below.
            if (previewSize != null && pictureSize != null) {
                parameters.setPreviewSize(previewSize.width, previewSize.height);
                parameters.setPictureSize(pictureSize.width, pictureSize.height);
                parameters.setPictureFormat(ImageFormat.JPEG);
                parameters.setJpegQuality(100);
                List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
                Camera.Size max_size = sizes.get(0);
                // Flash mode is read from the static flag on every surface change, so a flash
                // toggle takes effect only when a new preview goes through this method.
                if(CameraActivity.flashOn)
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                else
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                // Overrides the picture size set above with the widest supported size; on equal
                // widths the earlier entry stays.
                for (int i = 0; i < sizes.size(); i++)
                    max_size = sizes.get(i).width > max_size.width ? sizes.get(i) : max_size;
                parameters.setPictureSize(max_size.width, max_size.height);
            }

            // The stop, apply, start order is used because parameters are applied between stopping
            // and restarting the preview.
            if (surfaceHolder == holder) {
                camera.stopPreview();
                camera.getParameters().setPreviewSize(width, height);
                camera.setParameters(parameters);
                camera.startPreview();

            } else {
                try {
                    camera.getParameters().setPreviewSize(width, height);
                    camera.setPreviewDisplay(surfaceHolder);
                    camera.startPreview();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A previously held camera is released before opening again, since Camera.open fails while
        // the device is still held.
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }

        try {
            // Facing FRONT opens the back camera and any other value opens the front camera; both
            // rotate the display 90 degrees for portrait.
            if (CameraActivity.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                camera = android.hardware.Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
                camera.setDisplayOrientation(90);
                camera.setPreviewDisplay(holder);
            } else {
                camera = android.hardware.Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
                camera.setDisplayOrientation(90);
                camera.setPreviewDisplay(holder);
            }

        } catch (Exception e) {
            // On any failure the partly opened camera is released and the field left null, which
            // makes surfaceChanged finish the activity.
            if (camera != null) {
                camera.release();
            }
            camera = null;
            e.printStackTrace();
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releases the camera when the surface goes away; the field may already be null if the
        // activity released it first.
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }
}
