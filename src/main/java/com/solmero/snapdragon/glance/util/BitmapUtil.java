/*
 * Android bitmap helpers that draw drawables and photos into bitmaps they create and return. They
 * fit an icon into a fixed box, clip a bitmap to rounded corners, frame a photo with a darkened
 * edge and blurred outline, and centre a scaled photo over a background colour. frame is the one
 * method that recycles its input bitmap. createLauncherIconBitmap puts the drawable's bounds back
 * after drawing.
 */
package com.solmero.snapdragon.glance.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.util.DisplayMetrics;

import com.solmero.snapdragon.glance.GlanceApplication;

public class BitmapUtil {
	private static final int CONTACT_PHOTO_CORNER_RADIUS = 8;
	private static final float FRAME_BLUR_RADIUS = 4;
	/**
	 * Extra width and height added to a framed photo so the outer blur has room; the photo sits
	 * half this margin in from the top-left.
	 */
	private static final int FRAME_BLUR_MARGIN = (int)FRAME_BLUR_RADIUS;

	private BitmapUtil() {
	}
	
    /**
     * Draws a drawable centred in a new iconWidth by iconHeight bitmap, shrinking it with its
     * aspect ratio kept if it is larger than the box. Example: a 100x50 drawable in a 48x48 box
     * has ratio 2, is drawn 48x24, and sits at x 0, y 12.
     */
    public static Bitmap createLauncherIconBitmap(Drawable icon, int iconWidth, int iconHeight, DisplayMetrics metrics) {
    	
    	// Giving a PaintDrawable the box as its intrinsic size makes it fill the box.
    	if (icon instanceof PaintDrawable) {
            PaintDrawable painter = (PaintDrawable) icon;
            painter.setIntrinsicWidth(iconWidth);
            painter.setIntrinsicHeight(iconHeight);
        } else if (icon instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) icon;
            // A bitmap with no density takes the display density, which changes the intrinsic size
            // read below.
            if (bitmapDrawable.getBitmap().getDensity() == Bitmap.DENSITY_NONE) {
                bitmapDrawable.setTargetDensity(metrics);
            }
        }
        int sourceWidth = icon.getIntrinsicWidth();
        int sourceHeight = icon.getIntrinsicHeight();
         
        // A drawable reporting no intrinsic size (0 or less) is stretched over the whole box.
        if (sourceWidth > 0 && sourceHeight > 0) {
            if (iconWidth < sourceWidth || iconHeight < sourceHeight) {
            	// shrink the drawable to fit, keeping its aspect ratio
                float ratio = (float)sourceWidth / sourceHeight;

                if (sourceWidth > sourceHeight) {
                    sourceHeight = (int) (iconWidth / ratio);
                    sourceWidth = iconWidth;
                } else if (sourceHeight > sourceWidth) {
                    sourceWidth = (int) (iconHeight * ratio);
                    sourceHeight = iconHeight;
                } else {
                    sourceWidth = iconWidth;
                    sourceHeight = iconHeight;
                }

            } else if (sourceWidth >= iconWidth || sourceHeight >= iconHeight) {
                sourceWidth = iconWidth;
                sourceHeight = iconHeight;
            }
        } else {
            sourceWidth = iconWidth;
            sourceHeight = iconHeight;
        }

        Bitmap bitmap = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        Rect oldBounds = new Rect();
        // Clears dithering and sets bitmap filtering on every paint this canvas uses, so a shrunk
        // bitmap is smoothed.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG));
        canvas.setBitmap(bitmap);

        int x = (iconWidth - sourceWidth) / 2;
        int y = (iconHeight - sourceHeight) / 2;

        // setBounds changes the drawable the caller still holds, so its bounds are saved here and
        // restored after drawing.
        oldBounds.set(icon.getBounds());
        icon.setBounds(x, y, sourceWidth+x, sourceHeight+y);
        icon.draw(canvas);

        icon.setBounds(oldBounds);
        canvas.setBitmap(null);

        return bitmap;
    }

	/**
	 * Returns a same-size copy with corners rounded to cornerRadius pixels. A white rounded
	 * rectangle is drawn first to serve as a mask.
	 */
	public static Bitmap roundBitmap(Bitmap scaledBitmap, int cornerRadius) {
		Bitmap output = Bitmap.createBitmap(scaledBitmap.getWidth(), scaledBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
	
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, scaledBitmap.getWidth(),
				scaledBitmap.getHeight());
		RectF rectF = new RectF(rect);
	
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.WHITE);
	
		canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
	
		// SRC_IN keeps source pixels only where the mask has alpha, so the corners stay
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(scaledBitmap, rect, rect, paint);
	
		return output;
	}

    /**
     * Returns a displayWidth by displayHeight ALPHA_8 bitmap holding a rounded rectangle drawn
     * with a shadow layer whose blur radius is half of displayWidth minus offset.
     */
    public static Bitmap dropShadow(int displayWidth, int displayHeight, int color, int cornerRadius, int offset) {
        Rect rect = new Rect(0, 0, displayWidth, displayHeight);
        // ALPHA_8 stores only alpha, so the fill and the shadow colour count only through their
        // alpha.
        Bitmap blackAlpha =  Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(blackAlpha);
        rect.left += displayWidth-offset;
        rect.top += displayHeight-offset;
        rect.right -= displayWidth-offset;
        rect.bottom -= displayHeight-offset;
        RectF r = new RectF(rect);
        Paint paint = new Paint();
        paint.setColor(0xCC000000);
        paint.setShadowLayer((displayWidth-offset)/2, 5.0F, 5.0F, color);
        canvas.drawRoundRect(r, cornerRadius, cornerRadius, paint);
        return blackAlpha;
    }

	/**
	 * Draw a frame and a subtle drop shadow onto a photo
	 * 
	 * @param displayPhotoGraphic
	 *            Display photo.
	 * @return the framed photo
	 */
	public static Bitmap frame(Bitmap displayPhotoGraphic, int dropShadowColor) {

		// Place photo in a round rect------------------------------------------
		// Density-independent radius rounded to whole pixels. Example: 8 at density 1.5 gives
		// (int)12.5, which is 12.
		float roundedCornerRadius = (int) (CONTACT_PHOTO_CORNER_RADIUS * GlanceApplication
				.getScreenDensity() + 0.5f);

		Paint photoPaint = new Paint();
		// An OUTER blur paints only the halo outside the drawn shape, in dropShadowColor.
		Paint blurPaint = new Paint();
		
		blurPaint.setColor(dropShadowColor);	
		blurPaint.setMaskFilter(new BlurMaskFilter(FRAME_BLUR_RADIUS,
				BlurMaskFilter.Blur.OUTER));

		Shader photoBitmapShader = new BitmapShader(displayPhotoGraphic,
				Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

		photoPaint.setAntiAlias(true);
		photoPaint.setShader(photoBitmapShader);

		RectF canvasRect = new RectF();
		canvasRect.set(0, 0, displayPhotoGraphic.getWidth(),
				displayPhotoGraphic.getHeight());

		// Make a "reflection" of sorts --------------------------------------
		RadialGradient reflectionGradient = new RadialGradient(
				canvasRect.centerX(), canvasRect.centerY() * 1/0.7f,
				(int)canvasRect.centerX() * 1.3f, new int[] { Color.TRANSPARENT,
						Color.TRANSPARENT, 0x7f000000 }, new float[] {
						0.0f, 0.7f, 1.0f }, Shader.TileMode.CLAMP);

		// Stretch the reflection to an ellipse
		Matrix gradientMatrix = new Matrix();
		// The gradient centre sits at centerY/0.7 and is then scaled vertically by 0.7, so it
		// lands on the photo centre and the circle becomes an ellipse. For a 100x100 photo: centre
		// (50, 71.4) and radius 65 become centre (50, 50) and vertical radius 45.5. The gradient
		// stays clear to 70% of the radius, then darkens to half-alpha black.
		gradientMatrix.setScale(1.0f, 0.7f);
		reflectionGradient.setLocalMatrix(gradientMatrix);

		// SRC_OVER lays the darkening gradient over the photo pixels; this replaces the plain
		// bitmap shader set above.
		ComposeShader photoReflectionShader = new ComposeShader(
				photoBitmapShader, reflectionGradient, PorterDuff.Mode.SRC_OVER);
		photoPaint.setShader(photoReflectionShader);

		Bitmap photoGraphic = Bitmap.createBitmap(
				displayPhotoGraphic.getWidth(), displayPhotoGraphic.getHeight(),
				Bitmap.Config.ARGB_8888);
		photoGraphic.setDensity(GlanceApplication.getDensityDpi());

		Canvas canvas = new Canvas(photoGraphic);

		canvas.drawRoundRect(canvasRect, roundedCornerRadius,
				roundedCornerRadius, photoPaint);

		// Add some blur around the photo to simulate a drop shadow
		displayPhotoGraphic.recycle();
		// The input was recycled just above, so callers must not use it after frame returns.
		// extractAlpha gives the rounded photo's mask, which the blur paint turns into the halo.
		Bitmap alphaBitmap = photoGraphic.extractAlpha();
		//just to reserve the space
		Bitmap blurredPhotoGraphic = Bitmap.createBitmap(photoGraphic.getWidth()+FRAME_BLUR_MARGIN, photoGraphic.getHeight()+FRAME_BLUR_MARGIN, Bitmap.Config.ARGB_8888);
		blurredPhotoGraphic.setDensity(GlanceApplication.getDensityDpi());
		canvas = new Canvas(blurredPhotoGraphic);
		// The mask and the photo are drawn at the same 2 px offset, half the margin. The halo goes
		// down first and the photo covers its inner part, leaving a 2 px border on every side.
		canvas.drawBitmap(alphaBitmap, FRAME_BLUR_RADIUS/2, FRAME_BLUR_RADIUS/2, blurPaint);
		canvas.drawBitmap(photoGraphic, FRAME_BLUR_RADIUS/2, FRAME_BLUR_RADIUS/2, null);
		alphaBitmap.recycle();
		photoGraphic.recycle();

		return blurredPhotoGraphic;
	}

    /**
     * Sets the drawable's bounds to its intrinsic size times one factor and returns the same
     * drawable. The factor comes from whichever side is further from its target, or from the
     * height on a tie. Example: 200x100 aimed at 50x50 differs by 150 in width and 50 in height,
     * so the ratio is 50/200 and the bounds are 50x25.
     */
    public static Drawable scaleDrawable(Drawable drawable, int desiredWidth, int desiredHeight) {
    	int width = drawable.getIntrinsicWidth();
    	int height = drawable.getIntrinsicHeight();
    	
    	float ratio = Math.abs(width-desiredWidth) - Math.abs(height-desiredHeight) > 0 ? (float)desiredWidth/width : (float)desiredHeight/height; 
    	
    	Rect r = new Rect(0, 0, (int) (width * ratio), (int) (height * ratio));
    	drawable.setBounds(r);
    	
        return drawable;
    }

	/**
	 * Returns a width by height bitmap filled with background, with the photo drawn centred at the
	 * size scaleDrawable picks. Example: a 200x100 photo at 50x50 becomes a 50x25 rect moved to
	 * (0, 13), leaving background bands above and below.
	 */
	public static Bitmap scaleContactPhoto(final Context context, Bitmap bitmap, int background, int width, int height) {
		
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		output.setDensity(GlanceApplication.getDensityDpi());
        final Canvas canvas = new Canvas(output);
        
        BitmapDrawable bd = (BitmapDrawable) scaleDrawable(new BitmapDrawable(context.getResources(), bitmap), width, height);
        Bitmap b =  bd.getBitmap();
        
        Rect scaled = bd.getBounds();
        scaled.offsetTo(width/2 - scaled.width()/2, height/2 - scaled.height()/2);
        canvas.drawColor(background);
        canvas.drawBitmap(b, null, scaled, null);
       return output;
	}
}
