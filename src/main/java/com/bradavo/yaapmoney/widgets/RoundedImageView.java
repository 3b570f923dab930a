/*
 * Wraps every image it receives in a RoundedDrawable, which draws a circle cut from the image's
 * center. Bitmaps, resource ids, content URIs and file paths all become RoundedDrawable, while
 * setImageDrawable passes a drawable that is not a BitmapDrawable through unchanged.
 */
package com.bradavo.yaapmoney.widgets;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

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
    	// The super call receives the new RoundedDrawable directly, so it is not wrapped a second
    	// time.
    	if (BitmapDrawable.class.isInstance(drawable)) {
    	    super.setImageDrawable(new RoundedDrawable(getResources(), (BitmapDrawable)drawable));
    	} else { 
    	    super.setImageDrawable(drawable);
    	}
    }
    
    @Override
    public void setImageBitmap(Bitmap bm) {
        // Calls super directly; going through the override above would wrap this RoundedDrawable,
        // itself a BitmapDrawable, again.
        super.setImageDrawable(new RoundedDrawable(getResources(), bm));
    }
    
    @Override
    public void setImageResource(int resId) {
        Resources res = getResources();
        // The raw resource stream is decoded as a bitmap, so the resource has to hold bitmap data
        // such as a PNG.
        RoundedDrawable d = new RoundedDrawable(res, res.openRawResource(resId));
        super.setImageDrawable(d);
    }
    
    @Override
    public void setImageURI(Uri uri) {
        // A null URI clears the image and a content URI is read through the content resolver;
        // of any other, only the path is used, read as a file path.
        if (uri == null) {
            super.setImageDrawable(null);
        } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try {
                InputStream is = getContext().getContentResolver().openInputStream(uri);
                super.setImageDrawable(new RoundedDrawable(getResources(), is));
                // The stream is closed after the drawable has decoded it; an IOException from
                // opening or closing clears the image.
                is.close();
            } catch (IOException e) {
                super.setImageDrawable(null);
            }
        } else {
            super.setImageDrawable(new RoundedDrawable(getResources(), uri.getPath()));
        }
    }
}
