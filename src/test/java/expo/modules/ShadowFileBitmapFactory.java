package expo.modules;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.File;
import java.util.Iterator;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * Robolectric's BitmapFactory, which leaves outMimeType unset when it decodes a file: this one sets
 * it from the file's image format, as Android does.
 */
@Implements(BitmapFactory.class)
public class ShadowFileBitmapFactory extends ShadowBitmapFactory {
  @Implementation
  protected static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
    Bitmap bitmap = ShadowBitmapFactory.decodeFile(pathName, options);
    if (options != null) {
      try (ImageInputStream in = ImageIO.createImageInputStream(new File(pathName))) {
        Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
        options.outMimeType = readers.hasNext() ? "image/" + readers.next().getFormatName().toLowerCase() : null;
      } catch (Exception e) {
        options.outMimeType = null;
      }
    }
    return bitmap;
  }
}
