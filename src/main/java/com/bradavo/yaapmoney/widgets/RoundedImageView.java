package com.bradavo.yaapmoney.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Wraps bitmaps in RoundedDrawable. The overrides call super.setImageDrawable because a
 * RoundedDrawable is itself a BitmapDrawable and would be wrapped again by this.setImageDrawable.
 */
public class RoundedImageView extends ImageView {

    
    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }


    public RoundedImageView(Context context) {
        this(context, null, 0);
    }
    
    @Override
    public void setImageDrawable(Drawable drawable) {
    	// Any other drawable is shown unrounded.
    	if (BitmapDrawable.class.isInstance(drawable)) {
    	    super.setImageDrawable(new RoundedDrawable(getResources(), (BitmapDrawable)drawable));
    	} else { 
    	    super.setImageDrawable(drawable);
    	}
    }
    
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageDrawable(new RoundedDrawable(getResources(), bm));
    }
    
    @Override
    public void setImageResource(int resId) {
        Resources res = getResources();
        // The resource is decoded from its raw stream, so resId must name a bitmap file and not an
        // XML drawable.
        RoundedDrawable d = new RoundedDrawable(res, res.openRawResource(resId));
        super.setImageDrawable(d);
    }
    
    @Override
    public void setImageURI(Uri uri) {
        // Only the path of the URI is used, read as a file path.
        super.setImageDrawable(new RoundedDrawable(getResources(), uri.getPath()));
    }
}
