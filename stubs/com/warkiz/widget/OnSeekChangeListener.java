// Stand-in for com.warkiz.widget's OnSeekChangeListener (not served): see IndicatorSeekBar.
package com.warkiz.widget;

public interface OnSeekChangeListener {
  void onSeeking(SeekParams seekParams);

  void onStartTrackingTouch(IndicatorSeekBar seekBar);

  void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
