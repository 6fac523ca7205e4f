/*
 * List view built on a CustomEdgeEffectLoader made from the given context. Its edge-effect colour
 * is stored on that loader, with holo light blue set at construction.
 */
package com.solmero.snapdragon.glance.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.solmero.snapdragon.glance.util.CustomEdgeEffectLoader;

/**
 * ListView that allows the color of the list's blue edge indicator to be set.
 */
public class ColoredEdgeListView extends ListView {

    public ColoredEdgeListView(Context context) {
        this(context, null);
    }

    public ColoredEdgeListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public ColoredEdgeListView(Context context, AttributeSet attrs, int defStyle) {
        super(new CustomEdgeEffectLoader(context), attrs, defStyle);
        this.init();
    }

    private void init() {
        this.setEdgeEffectColor(getResources().getColor(android.R.color.holo_blue_light));
    }

    /**
     * The cast holds because every constructor ends in the three-argument one, which passes a
     * CustomEdgeEffectLoader to the superclass as the view's context.
     */
    @Override
    public void setEdgeEffectColor(int color) {
        ((CustomEdgeEffectLoader) getContext()).setEdgeEffectColor(color);
    }
}
