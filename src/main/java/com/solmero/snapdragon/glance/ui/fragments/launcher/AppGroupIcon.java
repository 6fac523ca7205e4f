/*
 * Builds a stacked preview image for a group from up to three member icons. Icons are collected
 * with addIcons or addIcon, then render draws them back to front onto one square bitmap prefilled
 * with the group background colour. Each icon is translated, scaled and darkened according to its
 * position in the stack. The bitmap, its canvas and the PreviewImg holder are created once and
 * reused across render calls.
 */
package com.solmero.snapdragon.glance.ui.fragments.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.solmero.snapdragon.glance.R;

import java.util.Collection;
import java.util.List;

class AppGroupIcon {

    private static final float PERSPECTIVE_SHIFT_FACTOR = 0.24f;
    private static final float PERSPECTIVE_SCALE_FACTOR = 0.35f;
    private static final int NUM_ITEMS_IN_PREVIEW = 3;

    private final List<Drawable> icons = Lists.newArrayList();
    private final Canvas canvas;
    private int totalWidth = -1;
    private int iconSize;
    private int baseIconSize;
    private Bitmap iconBmp;
    private PreviewImg previewImg;
    private float maxShift;
    private float baseIconScale;
    private int prevOffsetX;
    private int prevOffsetY;
    private int availableSpace;

    AppGroupIcon(Context context, int iconSize) {
        // A single holder whose fields calcDrawingVals overwrites for each icon, avoiding a new
        // allocation per icon.
        previewImg = new PreviewImg(0, 0, 0, 0);

        this.iconBmp = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        this.iconBmp.eraseColor(context.getResources().getColor(R.color.app_group_icon_background_color));

        canvas = new Canvas(iconBmp);
    }

    public void addIcons(List<Drawable> icons) {
        // The cap applies only to the list passed in, not to icons already held, so together with
        // addIcon the total can exceed three. render still draws at most three.
        if (icons.size() > NUM_ITEMS_IN_PREVIEW) {
            this.icons.addAll(icons.subList(0, NUM_ITEMS_IN_PREVIEW));
        } else {
            this.icons.addAll(icons);
        }
    }

    public void addIcon(Drawable icon) {
        if (icons.size() < NUM_ITEMS_IN_PREVIEW) {
            icons.add(icon);
        }
    }

    public Collection<Drawable> getIcons() {
        return ImmutableList.copyOf(icons);
    }

    private void calcInitialDrawingVals(int iconSize, int totalWidth) {
        // The first call always computes, because totalWidth starts at -1. For a size of 100:
        // adjAvailableSize is 90, the divisor is (int)(100*1.24)=124, baseIconScale is about
        // 0.726, baseIconSize is 72 and maxShift is about 17.28.
        if (this.iconSize != iconSize || this.totalWidth != totalWidth) {
            this.iconSize = iconSize;
            this.totalWidth = totalWidth;

            availableSpace = this.iconSize;

            // Size available to the preview with no perspective correction
            int adjAvailableSize = (int) (availableSpace / 2 * 1.8f);

            // Scale of the base icon relative to the icon size including the perspective shift
            baseIconScale = adjAvailableSize * 1.0f / (int) (this.iconSize * (1 + PERSPECTIVE_SHIFT_FACTOR));
            baseIconSize = (int) (this.iconSize * baseIconScale);

            maxShift = baseIconSize * PERSPECTIVE_SHIFT_FACTOR;

            // Offset of the start position of the preview
            prevOffsetX = ((this.totalWidth - availableSpace) / 2) + 8;
            // render passes the bitmap's height as totalWidth, and the bitmap is square, so
            // prevOffsetX works out to 8. Every icon is therefore moved 8 px right and 6 px up.
            prevOffsetY = -6;
        }
    }

    private PreviewImg calcDrawingVals(int iconIndex, PreviewImg tmpPreviewImg) {
        // r is 1, 0.5 and 0 for indexes 0, 1 and 2. With baseIconSize 72, index 0 gets scale
        // 1.1575, transX about -7.9, transY about 24.5 and overlay 0. Index 2 gets scale 0.8075,
        // transX about 34.6, transY about 7.3 and overlay 80.
        float r = (NUM_ITEMS_IN_PREVIEW - iconIndex - 1) * 1.0f / 2.0f;
        float scale = 1 - PERSPECTIVE_SCALE_FACTOR * (0.55f - r);
        float offset = (1.2f - r) * maxShift;
        float scaledSize = baseIconSize * scale;
        float scaleOffset = (1 - scale) * baseIconSize;

        float transY = availableSpace - (scaledSize + offset + scaleOffset);
        float transX = offset + scaleOffset;

        // Only the returned scale includes baseIconScale, because drawPreviewItem applies it to
        // bounds of the full iconSize; index 0 ends at about 0.84.
        scale *= baseIconScale;

        final int overlayAlpha = (int) (80 * (1 - r));

        if (tmpPreviewImg == null) {
            tmpPreviewImg = new PreviewImg(transX, transY, scale, overlayAlpha);
        } else {
            tmpPreviewImg.transX = transX;
            tmpPreviewImg.transY = transY;
            tmpPreviewImg.scale = scale;
            tmpPreviewImg.overlayAlpha = overlayAlpha;
        }

        return tmpPreviewImg;
    }

    public void render() {
        // Later null icons are skipped in drawPreviewItem rather than here.
        if (icons.size() == 0 || icons.get(0) == null) return;

        calcInitialDrawingVals(iconBmp.getWidth(), iconBmp.getHeight());

        // Running from the highest index down paints index 0, the largest and undarkened icon,
        // last, so it sits on top.
        for (int i = Math.min(icons.size(), NUM_ITEMS_IN_PREVIEW) - 1; i >= 0; i--) {
            final Drawable drawable = icons.get(i);
            previewImg = calcDrawingVals(i, previewImg);
            previewImg.drawable = drawable;
            drawPreviewItem(canvas, previewImg);
        }
    }


    private void drawPreviewItem(Canvas canvas, PreviewImg p) {
        // save and restore keep each icon's translate and scale from carrying over to the next.
        canvas.save();
        canvas.translate(p.transX + prevOffsetX, p.transY + prevOffsetY);
        canvas.scale(p.scale, p.scale);

        final Drawable d = p.drawable;
        if (d != null) {
            d.setBounds(0, 0, iconSize, iconSize);
            d.setFilterBitmap(true);
            // SRC_ATOP darkens only the icon's own pixels. The filter and the filtering flag are
            // reset afterwards so the drawable is left untinted.
            d.setColorFilter(Color.argb(p.overlayAlpha, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
            d.draw(canvas);
            d.clearColorFilter();
            d.setFilterBitmap(false);
        }
        canvas.restore();
    }

    /**
     * Returns the bitmap that render draws into, not a copy.
     */
    public Bitmap getIcon() {
        return iconBmp;
    }

    private static final class PreviewImg {
        private Drawable drawable;
        private float transX;
        private float transY;
        private float scale;
        private int overlayAlpha;

        private PreviewImg(float transX, float transY, float scale, int overlayAlpha) {
            this.transX = transX;
            this.transY = transY;
            this.scale = scale;
            this.overlayAlpha = overlayAlpha;
        }
    }
}
