// Stand-in for Expo's NativeModulesProxy: the one React Native module through which JS reaches
// every Expo module, here holding their AppContext.
package expo.modules

import com.facebook.react.bridge.NativeModule
import expo.modules.kotlin.AppContext

class NativeModulesProxy(val appContext: AppContext) : NativeModule {
  override fun getName() = "NativeUnimoduleProxy"

  override fun invalidate() = appContext.onDestroy()
}
