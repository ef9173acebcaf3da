/*
 * Only measuring is changed: with a drawable of known width, the height follows the drawable's
 * aspect ratio; otherwise ImageView measures as usual.
 */
package com.vellavo.aaf.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that takes the width it is given and the height that keeps its drawable's
 * proportions.
 */
public class ResizableImageView extends ImageView {

    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();

        // A drawable that reports no positive intrinsic width gives no ratio, so the default
        // measure is used.
        if (drawable != null && drawable.getIntrinsicWidth() > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The height spec is ignored. Example: width 300 with a 200×100 drawable gives
            // 300*100/200 = 150, and multiplying first keeps integer precision.
            setMeasuredDimension(width, width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
