/*
 * A custom view drawn entirely in onDraw from values fixed at construction. The constructor turns
 * both times into minutes since midnight and settles the shown hour range. xOf maps a minute to an
 * x inside that range, and onDraw paints in layers: translucent period fill, hour ticks, frame,
 * then the two time labels.
 */
package views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.Locale;

/**
 * One day of an employee's week schedule: a box spanning the shown hours (showFrom..showTo) with
 * the working period from..to filled and written in it. A disabled day shows the empty box only.
 */
public class DayCellView extends View {
    private final int cellWidth, cellHeight;
    private final int frameColor, periodColor, hourMarkColor, textColor;
    private final int fromMins, toMins, showFromH, showToH;
    private final boolean periodEnabled;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DayCellView(Context context, int widthPx, int heightPx, int frameColor, int periodColor,
                       int hourMarkColor, int textColor, int fromH, int fromM, int toH, int toM,
                       int showFromH, int showToH, boolean enabled) {
        super(context);
        this.cellWidth = widthPx;
        this.cellHeight = heightPx;
        this.frameColor = frameColor;
        this.periodColor = periodColor;
        this.hourMarkColor = hourMarkColor;
        this.textColor = textColor;
        // Minutes since midnight, e.g. 8:30 becomes 510, so the period is compared and placed as
        // single numbers.
        this.fromMins = fromH * 60 + fromM;
        this.toMins = toH * 60 + toM;
        // An empty or reversed range shows the whole day.
        this.showFromH = showToH > showFromH ? showFromH : 0;
        // Example: 20 and 6 fail the test and give 0 to 24, while 8 and 18 keep a ten-hour span.
        this.showToH = showToH > showFromH ? showToH : 24;
        this.periodEnabled = enabled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The constructor's size is only the wish: an exact parent spec replaces it and an at-most
        // spec caps it.
        setMeasuredDimension(resolveSize(cellWidth, widthMeasureSpec), resolveSize(cellHeight, heightMeasureSpec));
    }

    /** x position of a time of day, clamped to the shown hours. */
    private float xOf(int minsOfDay) {
        // Example with range 8..18: span is 600; 13:00 is 780, so pos is 300 and x is half of
        // width-1; times outside the range clamp to 0 or the right edge.
        float span = (showToH - showFromH) * 60f;
        float pos = Math.max(0f, Math.min(span, minsOfDay - showFromH * 60f));
        return pos * (getWidth() - 1) / span;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // Only a forward period is filled; one ending at or before its start draws no fill, though
        // its labels still show.
        if (periodEnabled && toMins > fromMins) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(periodColor);
            // setAlpha must follow setColor, which resets alpha from the colour.
            paint.setAlpha(96);
            canvas.drawRect(xOf(fromMins), 0, xOf(toMins), h, paint);
        }
        paint.setColor(hourMarkColor);
        // Ticks sit at whole hours strictly inside the range, a sixth of the height tall from the
        // bottom; drawLine ignores the fill style left set.
        for (int hour = showFromH + 1; hour < showToH; hour++) {
            float x = xOf(hour * 60);
            canvas.drawLine(x, h - h / 6f, x, h, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(frameColor);
        canvas.drawRect(0, 0, w - 1, h - 1, paint);
        if (periodEnabled) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(textColor);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(h / 4f);
            // Minutes go back to h:mm, e.g. 510 gives 8:30; the start's baseline sits just above
            // the middle and the end's a quarter height lower.
            canvas.drawText(String.format(Locale.getDefault(), "%d:%02d", fromMins / 60, fromMins % 60), w / 2f, h / 2f - 2, paint);
            canvas.drawText(String.format(Locale.getDefault(), "%d:%02d", toMins / 60, toMins % 60), w / 2f, h / 2f + h / 4f, paint);
        }
    }
}
