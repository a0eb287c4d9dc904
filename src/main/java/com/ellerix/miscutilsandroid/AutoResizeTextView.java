package com.ellerix.miscutilsandroid;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text until it fits the bounds it is given. The text size set in
 * the layout is the largest size used; the text never goes below MIN_TEXT_SIZE_SP. A shorter text
 * grows back up to the largest size.
 */
public class AutoResizeTextView extends TextView {

    private static final float MIN_TEXT_SIZE_SP = 8;

    /**
     * The search stops when the range of candidate sizes is narrower than this, in pixels.
     */
    private static final float SIZE_PRECISION_PX = 0.5f;

    private final TextPaint measurePaint = new TextPaint();
    private float maxTextSize;
    private float minTextSize;

    public AutoResizeTextView(Context context) {
        super(context);
        initSizes();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSizes();
    }

    private void initSizes() {
        maxTextSize = getTextSize();
        minTextSize = Math.min(maxTextSize, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics()));
    }

    /**
     * The text size is chosen before measuring, from the width and height the parent offers. A
     * side the parent leaves unbounded does not limit the size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int width = MeasureSpec.getSize(widthMeasureSpec)
                    - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int height = Integer.MAX_VALUE;
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                height = MeasureSpec.getSize(heightMeasureSpec)
                        - getCompoundPaddingTop() - getCompoundPaddingBottom();
            }
            if (width > 0 && height > 0) {
                float size = findFittingTextSize(width, height);
                if (size != getTextSize()) {
                    super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * A fixed-size TextView does not measure again for new text, so ask for it here.
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        requestLayout();
    }

    /**
     * Binary search for the largest size between the minimum and the maximum at which the text
     * fits; the minimum is returned when nothing fits.
     */
    private float findFittingTextSize(int width, int height) {
        CharSequence text = getText();
        if (text == null || text.length() == 0 || fits(text, maxTextSize, width, height)) {
            return maxTextSize;
        }
        float low = minTextSize;
        float high = maxTextSize;
        while (high - low > SIZE_PRECISION_PX) {
            float middle = (low + high) / 2;
            if (fits(text, middle, width, height)) {
                low = middle;
            } else {
                high = middle;
            }
        }
        return low;
    }

    /**
     * Lays the text out at the given size as this view would: it fits when it is no taller than
     * height and needs no more lines than maxLines allows (one for a single-line view).
     */
    private boolean fits(CharSequence text, float size, int width, int height) {
        measurePaint.set(getPaint());
        measurePaint.setTextSize(size);
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), measurePaint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
                .setIncludePad(getIncludeFontPadding())
                .build();
        int maxLines = getMaxLines();
        if (maxLines > 0 && layout.getLineCount() > maxLines) {
            return false;
        }
        return layout.getHeight() <= height;
    }
}
