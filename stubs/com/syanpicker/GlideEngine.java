// Stand-in for react-native-syan-image-picker's GlideEngine (an npm-only library): PictureSelector's
// image engine, loading the picker's images through Glide.
package com.syanpicker;

import android.content.Context;
import android.widget.ImageView;
import com.bumptech.glide.Glide;
import com.luck.picture.lib.engine.ImageEngine;

/**
 * Sends every picker image request to Glide through one shared instance. Album covers and grid
 * cells are center-cropped, and the sized load is capped at the given width and height.
 */
public class GlideEngine implements ImageEngine {
  private static final GlideEngine instance = new GlideEngine();

  public static GlideEngine createGlideEngine() {
    return instance;
  }

  @Override
  public void loadImage(Context context, String url, ImageView imageView) {
    Glide.with(context).load(url).into(imageView);
  }

  @Override
  public void loadImage(Context context, ImageView imageView, String url, int maxWidth, int maxHeight) {
    Glide.with(context).load(url).override(maxWidth, maxHeight).into(imageView);
  }

  @Override
  public void loadAlbumCover(Context context, String url, ImageView imageView) {
    Glide.with(context).load(url).centerCrop().into(imageView);
  }

  @Override
  public void loadGridImage(Context context, String url, ImageView imageView) {
    Glide.with(context).load(url).centerCrop().into(imageView);
  }

  @Override
  public void pauseRequests(Context context) {
    Glide.with(context).pauseRequests();
  }

  @Override
  public void resumeRequests(Context context) {
    Glide.with(context).resumeRequests();
  }
}
