/*
 * A SwitchPreference whose row text wraps: after binding, makeMultiline recurses through
 * ViewGroups and makes every TextView multi-line with no ellipsis.
 */
package com.solmero.snapdragon.glance.ui.settings;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class GlanceSwitchPreference extends SwitchPreference
{
	/**
	 * This is the only constructor; there is no Context-only form, so callers must pass an
	 * AttributeSet.
	 */
	public GlanceSwitchPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

    @Override
    protected void onBindView(View view){
        super.onBindView(view);

        makeMultiline(view);
    }

    protected void makeMultiline(View view){
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i=0; i<viewGroup.getChildCount(); i++) {
                makeMultiline(viewGroup.getChildAt(i));
            }
        }else if (view instanceof TextView) {
            TextView textview = (TextView) view;
            textview.setSingleLine(false);
            textview.setEllipsize(null);
        }
    }
}
