package pt.beware.buscore.misc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Progress pie of the loading dialog: a pale full disc with a darker slice from twelve o'clock,
 * clockwise, covering the fraction given to updateTo.
 */
public class LoadingPieView extends View {

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint piePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float fraction;

    public LoadingPieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundPaint.setColor(Color.rgb(0xDD, 0xDD, 0xDD));
        piePaint.setColor(Color.rgb(0x1E, 0x6E, 0xB4));
    }

    /**
     * Fills the pie to fraction (0 empty, 1 full); values outside 0..1 are clamped.
     */
    public void updateTo(float fraction) {
        this.fraction = Math.max(0f, Math.min(1f, fraction));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height);
        float left = getPaddingLeft() + (width - size) / 2f;
        float top = getPaddingTop() + (height - size) / 2f;
        oval.set(left, top, left + size, top + size);

        canvas.drawOval(oval, backgroundPaint);
        canvas.drawArc(oval, -90f, 360f * fraction, true, piePaint);
    }
}
