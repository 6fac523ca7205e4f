/*
 * Keeps an integer preference in step with a SeekBar that this preference builds once and then
 * moves into each row view it inflates, showing the value followed by a percent sign. The bar's
 * listener converts progress to a value by adding the minimum. setPreferenceValue then clamps and
 * rounds that value, persists it and refreshes the label once onBindView has found it.
 * onSetInitialValue seeds currentValue from storage or from the XML default, and each onBindView
 * pushes that value back onto the bar and the label.
 */
package com.solmero.snapdragon.glance.ui.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;

/**
* Custom preference with a seekbar. The current value is shown as a percentage.
*/

public class SeekBarPreference extends Preference {
  
  /**
   * Namespace used to read the android:max attribute from the preference's XML.
   */
  private static final String kAndroidDNS = 
      "http://schemas.android.com/apk/res/android";
  /**
   * Fallback returned by onGetDefaultValue when the XML default is missing or not an integer.
   */
  private static final int    kDefaultValue = 20;

  private static final Logger logger = GlanceLoggerFactory.getLogger();
  private SeekBar seekbar;
  private TextView txtStatus;
  /**
   * Last clamped and rounded value; shown on bind and returned by getSeekbarValue.
   */
  private int currentValue;
  private int kSeekBarMaxValue    = 100;
  private int kSeekBarMinValue    = 0;
  /**
   * Step size: with 1 every value is kept, otherwise values are rounded to the nearest multiple.
   */
  private int interval            = 1;  

  public SeekBarPreference( Context context ) { 
    super(context); 
    init(context, null);
  }

  public SeekBarPreference( Context context, AttributeSet attrs ) { 
    super(context, attrs); 
    init(context, attrs);
  }
  
  public SeekBarPreference( 
      Context context, AttributeSet attrs, int defStyle ) { 
    super(context, attrs, defStyle); 
    init(context, attrs);
  }
  
  private void init(Context context, AttributeSet attrs) { 
    // Only android:max is read from XML; the minimum stays 0, so progress and value are equal
    // unless the minimum changes.
    kSeekBarMaxValue = attrs == null ? kSeekBarMaxValue :
        attrs.getAttributeIntValue(kAndroidDNS, "max", kSeekBarMaxValue);
    
    // The same attributes are handed to the bar, so its own XML settings apply to it as well.
    seekbar = new SeekBar(context,attrs);
    // The bar runs from 0 to max minus min, and every conversion adds or subtracts the minimum to
    // move between progress and value.
    seekbar.setMax(kSeekBarMaxValue - kSeekBarMinValue);
    seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) { 
        int value = seekBar.getProgress() + kSeekBarMinValue; 
        setPreferenceValue(value);
        // The change listener hears only the final value when the finger lifts, while
        // onProgressChanged persists every intermediate step.
        callChangeListener(value);
      }
      @Override
      public void onStartTrackingTouch(SeekBar seekBar) { }
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress,
          boolean fromUser) {        
        int value = seekBar.getProgress() + kSeekBarMinValue;
        setPreferenceValue(value);
      }
    });
  }  

  private void setPreferenceValue(int value) { 
    if (value > kSeekBarMaxValue)
      value = kSeekBarMaxValue;
    if (value < kSeekBarMinValue)
      value = kSeekBarMinValue;
    // Example with interval 5: 12 gives 12/5 = 2.4, which rounds to 2, so the result is 10; 13
    // gives 2.6, which rounds to 3, so the result is 15.
    currentValue = 
        (interval == 1 || (value % interval == 0)) ? value 
        : Math.round(((float) value) / interval) * interval;

        persistInt(currentValue);
    if (txtStatus == null)
      return; // preference view not created yet, onBind will be called soon 
    txtStatus.setText(String.valueOf(currentValue) + "%");
  }

  // enable or disable the seekbar
  public void enableSeekbar(boolean enabled) { 
    seekbar.setEnabled(enabled);
  }
  
  /**
   * Moving the bar fires onProgressChanged, which updates currentValue and the label; the passed
   * value is then persisted too.
   */
  public void setSeekbarValue(int value) { 
    if (value >= kSeekBarMaxValue)
      value = kSeekBarMaxValue + kSeekBarMinValue;
    seekbar.setProgress(value - kSeekBarMinValue);
    persistInt(value);
  }
  public int getSeekbarValue() { 
    return currentValue;
  }
  @Override protected View onCreateView(ViewGroup parent) { 
    LayoutInflater inflater = (LayoutInflater)getContext().getSystemService
        (Context.LAYOUT_INFLATER_SERVICE);
    // The row comes from the layout alone; the shared bar is placed into it in onBindView.
    return inflater.inflate(
        R.layout.seekbar_preference_layout, parent, false);
  }
  
  @Override public void onBindView(View view) { 
    super.onBindView(view);

    try {        
      // One SeekBar instance is reused for every row view, and a view can have only one parent, so
      // it is removed from its old container first. Any failure is logged, and the label is still
      // updated below.
      LinearLayout oldContainer = (LinearLayout)seekbar.getParent();
      LinearLayout newContainer = 
          (LinearLayout)view.findViewById(R.id.llSeekBarContainer);
      if (newContainer != oldContainer) {
        if (oldContainer != null)
          oldContainer.removeView(seekbar);
        // Clears whatever the layout put in the container so that the bar is its only child.
        newContainer.removeAllViews();
        newContainer.addView(
            seekbar, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      }
    } catch (Exception e) {
      logger.e("SeekBarPreference: Error binding view: " + e.getMessage());
    }
    updateStatusValues(view);
  }
  
  private void updateStatusValues(View view) { 
    try {
      LinearLayout layout = (LinearLayout)view;
      // Cached so that later setPreferenceValue calls can update the label directly.
      txtStatus = (TextView) layout.findViewById(R.id.txtcurrentvalue);
      txtStatus.setText(String.valueOf(currentValue) + "%");
      seekbar.setProgress(currentValue - kSeekBarMinValue);
    } catch (Exception e) {
      logger.e("SeekBarPreference: Error updating seek bar preference - " 
              + e.getMessage());
    }
  } 

  @Override protected Object onGetDefaultValue(TypedArray a, int index) { 
    // getInt returns 20 when the attribute at this index holds no integer.
    return a.getInt(index, kDefaultValue);
  }
  
  @Override protected void onSetInitialValue(boolean restore, Object def) {
    if (restore) { 
      // currentValue is the fallback here, so it sets the value used when nothing has been stored
      // yet.
      currentValue = getPersistedInt(currentValue);
    } else { 
      int value = 0;
      try { 
        // A default that is not an Integer is logged and leaves 0, which is then persisted.
        value = (Integer)def;
      } catch (Exception ex) { 
        logger.e("SeekBarPreference: Invalid default value - " 
                + def.toString() + " error: " + ex.getMessage());
      }
      persistInt(value);
      currentValue = value;
    }
  }
}
