package id.go.norsaren.sambara.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;

/**
 * Spaces out the verification code on screen, like a letter spacing of 1 em, by putting a span on
 * each character. The text itself is left unchanged, so getText() still gives the plain code.
 */
public class VerificationTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Old spans are removed first, so repeated edits do not stack several spans on one
        // character.
        for (SpacingSpan span : s.getSpans(0, s.length(), SpacingSpan.class)) {
            s.removeSpan(span);
        }
        for (int i = 0; i < s.length(); i++) {
            // EXCLUSIVE_EXCLUSIVE keeps newly typed characters outside the existing spans. Each
            // one gets its own span on the next pass.
            s.setSpan(new SpacingSpan(), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    // Draws one character with half an em of space on each side.
    private static class SpacingSpan extends ReplacementSpan {
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // Filling the font metrics keeps the line height equal to that of the plain text.
            if (fm != null) {
                paint.getFontMetricsInt(fm);
            }
            // Width is the glyph plus one text size. Example: a 10 px glyph at a 16 px text size
            // takes 26 px.
            return Math.round(paint.measureText(text, start, end) + paint.getTextSize());
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                         int bottom, Paint paint) {
            // Half of the extra space goes before the glyph, and the other half is left after it.
            canvas.drawText(text, start, end, x + paint.getTextSize() / 2, y, paint);
        }
    }
}
