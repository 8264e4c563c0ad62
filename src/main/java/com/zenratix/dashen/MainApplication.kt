package com.zenratix.dashen

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.drawee.backends.pipeline.Fresco
import com.reactnative.hybridnavigation.ReactBridgeManager
import com.zenratix.dashen.editingtools.PlayerFragment
import com.zenratix.dashen.editingtools.PreviewFragment
import com.zenratix.dashen.editingtools.VideoEditingFragment
import com.zenratix.dashen.editingtools.VideoTimeClipFragment
import com.zenratix.dashen.editingtools.WxDownloadFragment
import com.zenratix.dashen.editingtools.WxSaveFragment
import com.zenratix.dashen.editingtools.WatermarkAddFragment
import com.zenratix.dashen.editingtools.WatermarkRemoveFragment
import com.zenratix.dashen.editingtools.ImageWatermarkRemoveFragment
import com.zenratix.dashen.umengstatistics.RNTUmengAnalyticsPackage
import com.zenratix.dashen.upgrade.UpgradePackage
import com.tencent.mmkv.MMKV
import dssy.AppComponent
import dssy.AppInjector
import dssy.UserViewModel
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // 其它自定义 Package 在这里 add(...)。
          add(UpgradePackage())
          add(RNTUmengAnalyticsPackage())
          add(MainPackage())
        },
    )
  }

  /** Makes the thumbnails of the WeChat Channels list, a few at a time. */
  val wxThumbThreadPool: ExecutorService by lazy { Executors.newFixedThreadPool(3) }

  override fun onCreate() {
    super.onCreate()
    instance = this
    // Set before loadReactNative so the release level is in place when it loads.
    DefaultNewArchitectureEntryPoint.releaseLevel =
      try {
        // "stable" uppercased is "STABLE"; the catch falls back to the same level if the enum
        // lacks that name.
        ReleaseLevel.valueOf("stable".uppercase())
      } catch (e: IllegalArgumentException) {
        ReleaseLevel.STABLE
      }
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
    // the native screens' application component
    AppInjector.component = AppComponent(this)
    // the older screens read the backend's config (getConfigValue)
    AppInjector.component.appConfigViewModelProvider.get().loadConfig()
    // The older version's native screens (editingtools), registered with hybrid navigation under
    // the names that JS and the screens push.
    ReactBridgeManager.get().apply {
      registerNativeModule("PlayerFragment", PlayerFragment::class.java)
      registerNativeModule("PreviewFragment", PreviewFragment::class.java)
      registerNativeModule("WxDownloadFragment", WxDownloadFragment::class.java)
      registerNativeModule("WxSaveFragment", WxSaveFragment::class.java)
      registerNativeModule("VideoEditingFragment", VideoEditingFragment::class.java)
      registerNativeModule("VideoTimeClipFragment", VideoTimeClipFragment::class.java)
      registerNativeModule("WatermarkAddFragment", WatermarkAddFragment::class.java)
      registerNativeModule("WatermarkRemoveFragment", WatermarkRemoveFragment::class.java)
      registerNativeModule("ImageWatermarkRemoveFragment", ImageWatermarkRemoveFragment::class.java)
    }
    Fresco.initialize(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }

  override fun attachBaseContext(newBase: Context) {
    // 固定字体缩放为 1.0，忽略系统字体大小设置
    val config = Configuration(newBase.resources.configuration)
    config.fontScale = 1.0f
    // The copy keeps the rest of the system configuration; only the font scale differs.
    super.attachBaseContext(newBase.createConfigurationContext(config))
  }

  /** A value of the config the backend serves (AppConfigViewModel), by its key; "" before it came. */
  fun getConfigValue(key: String): String =
    AppInjector.component.appConfigViewModelProvider.get().configValue(key).orEmpty()

  /** The signed-in user's token (UserViewModel's store); null when nobody is signed in. */
  fun getToken(): String? = UserViewModel.storedToken()

  fun isVip(): Boolean = AppInjector.component.userViewModelProvider.get().isVip()

  /**
   * MediaPreview's daily save limit: a user who is not VIP saves once a day. True while the last
   * save (MARK / LAST_SAVE_TIME, which MediaPreview also writes and reads) is less than a day old;
   * a save this lets through is recorded.
   */
  fun limited(): Boolean {
    if (isVip()) return false
    val mark = MMKV.mmkvWithID("MARK")
    val now = System.currentTimeMillis()
    if (mark.decodeLong(LAST_SAVE_TIME) + 24L * 60L * 60L * 1000L >= now) return true
    mark.encode(LAST_SAVE_TIME, now)
    return false
  }

  companion object {
    private const val LAST_SAVE_TIME = "LAST_SAVE_TIME"
    private lateinit var instance: MainApplication

    @JvmStatic
    fun SharedInstance(): MainApplication = instance
  }
}
