/*
 * Checks that scaling a contact photo into a square keeps its aspect ratio and centres it on the
 * background colour, reading real pixels through Robolectric's native graphics.
 */
package com.solmero.snapdragon.glance.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilTest {

    /** A 200x100 photo in a 50x50 square becomes a 50x25 band in the middle of the background. */
    @Test
    public void aLargeContactPhotoIsScaledDownAndCentred() {
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);

        Bitmap square = BitmapUtil.scaleContactPhoto(RuntimeEnvironment.getApplication(), photo,
                Color.BLUE, 50, 50);

        // The scale is 50/200 = 0.25, so the band spans roughly rows 12 to 37: row 2 lies above
        // it.
        assertEquals(Color.BLUE, square.getPixel(25, 2));
        // Column 1 checks that the band reaches the square's full width.
        assertEquals(Color.RED, square.getPixel(1, 25));
        // Row 47 lies below the band.
        assertEquals(Color.BLUE, square.getPixel(25, 47));
    }
}
