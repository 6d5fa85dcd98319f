/*
 * Draws a grey 270-degree track with a blue arc over it whose sweep is progress/max of the track,
 * and turns touches into progress values. A touch angle is measured around the view's centre and
 * shifted so the arc's start maps to 0; touches in the 90-degree gap at the bottom are ignored.
 * Every change, from setProgress or from a touch, goes through updateProgress, which clamps the
 * value, tells the listener whether the user caused it and redraws. A gesture is bracketed by
 * onStartTrackingTouch on ACTION_DOWN and onStopTrackingTouch on ACTION_UP or ACTION_CANCEL.
 */
package app.belvalor.free.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round seek bar: a 270 degree arc, open at the bottom, whose coloured part shows the progress.
 * Touching or dragging along it moves the progress there.
 */
public class SeekArc extends View {

    /**
     * Canvas angles grow clockwise from 3 o'clock, so 135 is lower left; a 270 sweep ends at 45,
     * lower right, leaving the bottom open.
     */
    private static final float START_ANGLE = 135;
    private static final float SWEEP_ANGLE = 270;

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private int max = 100;
    private int progress;
    private OnSeekArcChangeListener listener;

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // 12 dp converted to pixels; onDraw also insets the oval by this width so the round-capped
        // stroke isn't clipped at the view's edges.
        paint.setStrokeWidth(12 * getResources().getDisplayMetrics().density);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    private void updateProgress(int value, boolean fromUser) {
        // Clamps to [0, max]: with max 100, a value of 130 becomes 100 and -5 becomes 0; if max is
        // 0 or less, every value becomes 0. The listener is called even when the value hasn't
        // changed.
        progress = Math.max(0, Math.min(max, value));
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth();
        // The oval fills the view minus one stroke width on each side, so a view that isn't square
        // gives an elliptical arc.
        arcBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(arcBounds, START_ANGLE, SWEEP_ANGLE, false, paint);
        paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        // The sweep scales with progress: 50 of 100 gives 135 degrees. The max check keeps a zero
        // max from dividing by zero.
        canvas.drawArc(arcBounds, START_ANGLE, max > 0 ? SWEEP_ANGLE * progress / max : 0, false, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                // falls through: the touch point is a seek too
            case MotionEvent.ACTION_MOVE:
                // In screen coordinates y grows downward, so atan2 gives -180 to 180 degrees,
                // clockwise from 3 o'clock, matching the canvas angles.
                double angle = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
                // Adding 720 keeps the dividend positive, because Java's % keeps the dividend's
                // sign. Straight up gives -90, (-90 - 135 + 720) % 360 = 135; straight down gives
                // 90, (90 - 135 + 720) % 360 = 315, which lies in the gap.
                double alongArc = (angle - START_ANGLE + 720) % 360;
                if (alongArc <= SWEEP_ANGLE) {
                    // 135 degrees along the arc with max 100 gives round(135 / 270 * 100) = 50.
                    updateProgress((int) Math.round(alongArc / SWEEP_ANGLE * max), true);
                }
                // Returning true on ACTION_DOWN is what makes the view receive the MOVE, UP and
                // CANCEL events that follow.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
