package com.bradavo.yaapmoney.widgets;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

import java.io.InputStream;

/**
 * Draws its bitmap clipped to a circle whose diameter is the bitmap's shorter side.
 */
public class RoundedDrawable extends BitmapDrawable {
    
    protected RectF drawBounds;
    
    protected int dim;
     
    protected Paint paint;
        
    protected int origW;
    
    protected int origH;
        
    protected Matrix matrix;
    
    protected Shader shader;
    
    public RoundedDrawable(Resources res, BitmapDrawable other) {
        super(res, Bitmap.createBitmap(other.getBitmap()));
        initThis();
    }
    
    private void initThis() {
    	matrix = new Matrix();
        drawBounds = new RectF();
        Bitmap bmp = getBitmap();
        origW = bmp.getWidth();
        origH = bmp.getHeight();
        // A 300x200 bitmap gives dim 200, so the intrinsic size is 200x200.
        dim = Math.min(origH, origW);
        paint = new Paint();
        paint.setAntiAlias(true);
        // CLAMP repeats the edge pixels outside the bitmap.
        shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        shader.setLocalMatrix(matrix);
    }
    
    public RoundedDrawable(Resources res, Bitmap bitmap) {
        super(res,bitmap);
        initThis();
    }
    
    public RoundedDrawable(Resources res, InputStream is) {
        super(res,is);
        initThis();
    }

    public RoundedDrawable(Resources res, String filepath) {
        super(res,filepath);
        initThis();
    }

    @Override
    public int getIntrinsicHeight() {
        return dim;
    }
    
    @Override
    public int getIntrinsicWidth() {
        return dim;
    }
        
    @Override
	protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // For 300x200 in bounds of 200x200 the translation below is (-50, 0), which puts the
        // bitmap's center on the circle's; a square bitmap in bounds of its size gets none.
        drawBounds = new RectF(bounds);
        //calcula la matriz que corta bien el círculo en la imagen (no distorsiona)
        matrix.setTranslate(drawBounds.centerX() - origW/2.0f, drawBounds.centerY() - origH/2.0f);
        // The shader keeps a copy of the matrix, so it is given again.
        shader.setLocalMatrix(matrix);
    }
    
    @Override
    public void draw(Canvas canvas) {
    	// The circle is centered on the bounds, but its radius is dim/2 bitmap pixels whatever the
    	// bounds size.
    	canvas.drawCircle(drawBounds.centerX(), drawBounds.centerY(), dim/2.0f, paint);
    }
}
