package at.lanrotia.mobsig.library.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Semi-transparent watermark laid over a rendered PDF page. The text runs diagonally from the
 * lower left to the upper right corner and is sized to about 80 % of the diagonal.
 */
public class PreviewOverlayDrawable extends Drawable {

    private static final Logger LOGGER = LoggerFactory.getLogger(PreviewOverlayDrawable.class);

    /** About 30 % opacity, so the page below stays readable. */
    private static final int OVERLAY_ALPHA = 0x4C;

    /** Share of the diagonal that the text may take. */
    private static final float DIAGONAL_SHARE = 0.8f;

    /** Size used to measure the text before it is scaled to the page. */
    private static final float MEASURE_TEXT_SIZE = 100f;

    /** Lower limit of the text size in dp, so a small page still shows readable text. */
    private static final float MIN_TEXT_SIZE_DP = 12f;

    private final String text;
    private final Paint paint;
    private final float minTextSize;
    private final Rect drawArea = new Rect();

    public PreviewOverlayDrawable(Context context, String text) {
        this.text = (text != null) ? text : "";
        this.minTextSize = MIN_TEXT_SIZE_DP * context.getResources().getDisplayMetrics().density;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        paint.setAlpha(OVERLAY_ALPHA);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        if (text.isEmpty()) {
            return;
        }

        // ViewOverlay.add does not set any bounds. Without bounds the drawable covers the area the
        // overlay canvas is clipped to, which is the whole host view.
        drawArea.set(getBounds());
        if (drawArea.isEmpty() && !canvas.getClipBounds(drawArea)) {
            LOGGER.debug("draw: nothing to draw on");
            return;
        }

        float width = drawArea.width();
        float height = drawArea.height();
        float diagonal = (float) Math.hypot(width, height);

        paint.setTextSize(MEASURE_TEXT_SIZE);
        float measured = paint.measureText(text);
        if (measured <= 0) {
            return;
        }
        float textSize = MEASURE_TEXT_SIZE * (diagonal * DIAGONAL_SHARE) / measured;
        // The text must not get higher than a third of the page either.
        textSize = Math.min(textSize, height / 3f);
        paint.setTextSize(Math.max(textSize, minTextSize));

        float centerX = drawArea.exactCenterX();
        float centerY = drawArea.exactCenterY();
        float angle = (float) Math.toDegrees(Math.atan2(height, width));

        canvas.save();
        canvas.rotate(-angle, centerX, centerY);
        // Vertically centred on the baseline: ascent is negative, descent positive.
        float baseline = centerY - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(text, centerX, baseline, paint);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        // The requested alpha scales the overlay's own transparency, it never makes it opaque.
        paint.setAlpha(alpha * OVERLAY_ALPHA / 255);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
