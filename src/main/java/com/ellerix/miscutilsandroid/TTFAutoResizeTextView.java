/*
 * An AutoResizeTextView that loads its typeface from the app's fonts/ asset folder. The file is
 * named by the TTF customFont attribute, with an optional bold flag.
 */
package com.ellerix.miscutilsandroid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

public class TTFAutoResizeTextView extends AutoResizeTextView {
    private static final String TAG = "TTFAutoResizeTextView";

    /**
     * No attributes are read here, so no custom font is applied until setCustomFont is called.
     */
    public TTFAutoResizeTextView(Context context) {
        super(context);
    }

    public TTFAutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context ctx, AttributeSet attrs) {
        // Skipped in the layout editor. The styled array is recycled after use.
        if(!isInEditMode()) {
            TypedArray ta = ctx.obtainStyledAttributes(attrs, R.styleable.TTF);
            String customFont = ta.getString(R.styleable.TTF_customFont);
            boolean bold = ta.getBoolean(R.styleable.TTF_bold,false);
            setCustomFont(ctx, customFont, bold);
            ta.recycle();
        }
    }

    /**
     * Loads fonts/<asset> and applies BOLD or NORMAL style. If loading throws, it logs, returns
     * false and leaves the current typeface unchanged.
     */
    public boolean setCustomFont(Context ctx, String asset, boolean bold) {
        Typeface tf = null;
        int style = Typeface.NORMAL;
        try {
            tf = Typeface.createFromAsset(ctx.getAssets(), "fonts/"+asset);
            if(bold)style = Typeface.BOLD;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Could not get typeface: " + e.getMessage());
            return false;
        }

        setTypeface(tf, style);
        return true;
    }
}
