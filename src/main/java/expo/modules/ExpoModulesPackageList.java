/*
 * Gives Expo's module registry the fixed set of eleven native module classes to load; the
 * mediacore package supplies two of them.
 */
package expo.modules;

import expo.modules.kotlin.ModulesProvider;
import expo.modules.kotlin.modules.Module;
import java.util.Arrays;
import java.util.List;

/** The app's Expo modules (autolinking output). */
public class ExpoModulesPackageList implements ModulesProvider {
  @Override
  public List<Class<? extends Module>> getModulesList() {
    // Arrays.asList returns a fixed-size list, so callers cannot add or remove entries. The
    // explicit type witness makes every class a Class<? extends Module>, and each call builds a
    // new list.
    return Arrays.<Class<? extends Module>>asList(
        expo.modules.alipay.AlipayModule.class,
        expo.modules.backgrounddownloader.BackgroundDownloaderModule.class,
        expo.modules.clipboarddetect.ClipboardDetectModule.class,
        expo.modules.compatdeviceid.CompatDeviceIdModule.class,
        expo.modules.isolatedwebview.IsolatedWebViewModule.class,
        expo.modules.mediacore.MediaConversionFilesModule.class,
        expo.modules.mediacore.MediaCoreModule.class,
        expo.modules.nativefile.NativeFileModule.class,
        expo.modules.photospicker.PhotosPickerModule.class,
        expo.modules.supportchatmessageselection.SupportChatMessageSelectionModule.class,
        expo.modules.wechat.WechatModule.class);
  }
}
