/*
 * A TextView that, when inflated from XML, reads the TTF customFont and bold attributes. It then
 * loads the named font file from the fonts/ asset folder and applies it with the requested style.
 */
package com.ellerix.miscutilsandroid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

public class TTFTextView extends TextView {

    private static final String TAG = "TTFTextView";

    /**
     * Without attributes the default font stays until setCustomFont is called from code.
     */
    public TTFTextView(Context context) {
        super(context);
    }

    public TTFTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public TTFTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context ctx, AttributeSet attrs) {
        // isInEditMode is true in the layout editor, where the asset lookup is skipped.
        if(!isInEditMode()) {
            TypedArray ta = ctx.obtainStyledAttributes(attrs, R.styleable.TTF);
            String customFont = ta.getString(R.styleable.TTF_customFont);
            boolean bold = ta.getBoolean(R.styleable.TTF_bold, false);
            setCustomFont(ctx, customFont, bold);
            ta.recycle();
        }
    }

    /**
     * For example, asset "Title.ttf" with bold true loads fonts/Title.ttf with Typeface.BOLD. On
     * any exception it logs, returns false and leaves the view's typeface as it was.
     */
    public boolean setCustomFont(Context ctx, String asset, boolean bold) {
        Typeface tf = null;
        int style = Typeface.NORMAL;
        try {
            tf = Typeface.createFromAsset(ctx.getAssets(), "fonts/" + asset);
            if (bold) style = Typeface.BOLD;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Could not get typeface: " + e.getMessage());
            return false;
        }
        setTypeface(tf, style);
        return true;
    }
}
