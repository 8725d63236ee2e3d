/*
 * An ImageView that records the last resource id passed to setImageResource, so callers can tell
 * which status drawable is shown. The value is 0 until the first call.
 */
package com.valtavo.freeapps.unlimited.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Status image that remembers the drawable resource last given to setImageResource.
 */
public class CircleImageView extends ImageView {
    private int imageResource;

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageResource(int resId) {
        imageResource = resId;
        super.setImageResource(resId);
    }

    public int getImageResource() {
        return imageResource;
    }
}
