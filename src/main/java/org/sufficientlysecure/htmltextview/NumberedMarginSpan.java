package org.sufficientlysecure.htmltextview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.LeadingMarginSpan;

/**
 * Span that draws a numbered list label ("1. ") in the leading margin
 * of the line where the span starts.
 * <p>
 * The label and its width are computed once and stored immutably.
 */
public class NumberedMarginSpan implements LeadingMarginSpan {
    private final String label;
    private final int labelWidth;

    public NumberedMarginSpan(TextPaint textPaint, int number) {
        label = Integer.toString(number).concat(". ");
        // The width is measured with the constructor's paint. A different paint passed to
        // drawLeadingMargin can draw a label wider than the margin.
        labelWidth = (int) textPaint.measureText(label);
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
        // Draws the label only on the line where the span starts
        if (text instanceof Spanned && ((Spanned) text).getSpanStart(this) == start)
            c.drawText(label, x, baseline, p);
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // Returns the same width for first and wrapped lines, so continuation lines align with the
        // text after the label.
        return labelWidth;
    }
}
