// Stand-in for com.warkiz.widget's SeekParams (not served): the progress of one change.
package com.warkiz.widget;

public class SeekParams {
  public final int progress;

  public SeekParams(int progress) {
    this.progress = progress;
  }
}
