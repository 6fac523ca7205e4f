/*
 * A CheckBoxPreference whose row text can wrap: after the normal bind, multiLineTextView walks the
 * row's view tree depth-first and makes every TextView it reaches multi-line with no ellipsis.
 */
package com.solmero.snapdragon.glance.ui.settings;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class GlanceCheckboxPreference extends CheckBoxPreference {

    public GlanceCheckboxPreference(Context context) {
        super(context);
    }

    public GlanceCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GlanceCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        multiLineTextView(view);
    }

    protected void multiLineTextView(View view){
        // Views that are neither TextView nor ViewGroup, such as an ImageView, are left unchanged.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setSingleLine(false);
            textView.setEllipsize(null);
        }else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for(int i=0;i<viewGroup.getChildCount();i++){
                multiLineTextView(viewGroup.getChildAt(i));
            }
        }
    }
}
