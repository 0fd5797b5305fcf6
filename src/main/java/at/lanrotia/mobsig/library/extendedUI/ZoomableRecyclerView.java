package at.lanrotia.mobsig.library.extendedUI;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.recyclerview.widget.RecyclerView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RecyclerView whose content can be zoomed with a pinch gesture. The children are laid out and
 * scrolled as usual; only drawing is scaled. While zoomed in, a drag moves the content sideways,
 * and up or down inside the zoomed area once the list cannot scroll further that way.
 */
public class ZoomableRecyclerView extends RecyclerView {

    private static final Logger LOGGER = LoggerFactory.getLogger(ZoomableRecyclerView.class);

    private static final float MIN_SCALE = 0.5f;
    private static final float MAX_SCALE = 4.0f;

    private static final int INVALID_POINTER_ID = -1;

    private final ScaleGestureDetector scaleDetector;

    private float scaleFactor = 1.0f;
    private float translateX = 0f;
    private float translateY = 0f;

    private int activePointerId = INVALID_POINTER_ID;
    private float lastTouchX;
    private float lastTouchY;

    public ZoomableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    /**
     * Sets the zoom of the content, for example 0.95 to show the pages slightly smaller than the
     * view. The value is kept between 0.5 and 4.
     */
    public void setScaleFactor(float scaleFactor) {
        LOGGER.debug("setScaleFactor " + scaleFactor);
        this.scaleFactor = clampScale(scaleFactor);
        translateX = clampTranslateX(translateX);
        translateY = clampTranslateY(translateY);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        translateX = clampTranslateX(translateX);
        translateY = clampTranslateY(translateY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        scaleDetector.onTouchEvent(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                lastTouchX = ev.getX();
                lastTouchY = ev.getY();
                break;

            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(activePointerId);
                if (index < 0) {
                    break;
                }
                float x = ev.getX(index);
                float y = ev.getY(index);
                if (!scaleDetector.isInProgress() && scaleFactor != 1.0f) {
                    float dx = x - lastTouchX;
                    float dy = y - lastTouchY;
                    translateX = clampTranslateX(translateX + dx);
                    // A finger moving down shows what is above: only when the list is already at
                    // its top (or, moving up, at its end) is the zoomed area itself moved.
                    if ((dy > 0 && !canScrollVertically(-1)) || (dy < 0 && !canScrollVertically(1))) {
                        translateY = clampTranslateY(translateY + dy);
                    }
                    invalidate();
                }
                lastTouchX = x;
                lastTouchY = y;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // When the tracked finger is lifted, the remaining one takes over.
                int pointerIndex = ev.getActionIndex();
                if (ev.getPointerId(pointerIndex) == activePointerId) {
                    int newIndex = (pointerIndex == 0) ? 1 : 0;
                    activePointerId = ev.getPointerId(newIndex);
                    lastTouchX = ev.getX(newIndex);
                    lastTouchY = ev.getY(newIndex);
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = INVALID_POINTER_ID;
                break;

            default:
                break;
        }

        // Vertical scrolling and flinging stay with the RecyclerView.
        return super.onTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(translateX, translateY);
        canvas.scale(scaleFactor, scaleFactor);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    private float clampScale(float scale) {
        return Math.max(MIN_SCALE, Math.min(scale, MAX_SCALE));
    }

    /**
     * Zoomed out, the content is centred horizontally. Zoomed in, no empty space may show left or
     * right of it.
     */
    private float clampTranslateX(float x) {
        float width = getWidth();
        float scaledWidth = width * scaleFactor;
        if (scaledWidth <= width) {
            return (width - scaledWidth) / 2f;
        }
        return Math.max(width - scaledWidth, Math.min(x, 0f));
    }

    /**
     * Zoomed out, the content stays at the top. Zoomed in, no empty space may show above or below
     * it.
     */
    private float clampTranslateY(float y) {
        float height = getHeight();
        float scaledHeight = height * scaleFactor;
        if (scaledHeight <= height) {
            return 0f;
        }
        return Math.max(height - scaledHeight, Math.min(y, 0f));
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float newScale = clampScale(scaleFactor * detector.getScaleFactor());
            // The point between the fingers keeps its place on the screen.
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            float ratio = newScale / scaleFactor;
            float newTranslateX = focusX - (focusX - translateX) * ratio;
            float newTranslateY = focusY - (focusY - translateY) * ratio;

            scaleFactor = newScale;
            translateX = clampTranslateX(newTranslateX);
            translateY = clampTranslateY(newTranslateY);
            invalidate();
            return true;
        }
    }
}
