/*
 * When the size changes, the siShape drawable is stretched over a bitmap the size of the view.
 * Each draw paints the normal image into an offscreen layer and then draws that mask over it with
 * DST_IN. DST_IN keeps the image only where the mask has alpha, and only as opaque as the mask is
 * there.
 */
package quarozo.splitcamera.Porter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import quarozo.splitcamera.R;

/**
 * An ImageView that draws its image only where its shape drawable (app:siShape) is opaque.
 */
public class PorterShapeImageView extends ImageView {
    /**
     * getDrawable returns null when siShape is unset, and onSizeChanged draws the shape without a
     * check, so the attribute is required.
     */
    private final Drawable shape;
    private final Paint maskPaint = new Paint();
    private Bitmap mask;

    public PorterShapeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PorterShapeImageView);
        shape = a.getDrawable(R.styleable.PorterShapeImageView_siShape);
        a.recycle();
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Cleared first so that a zero width or height leaves no mask, and onDraw then shows the
        // image unmasked.
        mask = null;
        if (w > 0 && h > 0) {
            mask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            shape.setBounds(0, 0, w, h);
            shape.draw(new Canvas(mask));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn into a layer, which the mask then keeps only where it is opaque.
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        super.onDraw(canvas);
        if (mask != null) {
            canvas.drawBitmap(mask, 0, 0, maskPaint);
        }
        // Restoring the layer composites the masked result onto the view's canvas.
        canvas.restoreToCount(layer);
    }
}
