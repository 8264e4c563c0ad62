// Stand-in for com.warkiz.widget's IndicatorSeekBar (not served): a seek bar over 0..100 that tells
// its OnSeekChangeListener of every progress change (set in code or dragged) and of touches.
package com.warkiz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class IndicatorSeekBar extends SeekBar {
  public IndicatorSeekBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    setMax(100);
  }

  public void setProgress(float progress) {
    setProgress(Math.round(progress));
  }

  public void setOnSeekChangeListener(OnSeekChangeListener listener) {
    setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        listener.onSeeking(new SeekParams(progress));
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        listener.onStartTrackingTouch(IndicatorSeekBar.this);
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        listener.onStopTrackingTouch(IndicatorSeekBar.this);
      }
    });
  }
}
