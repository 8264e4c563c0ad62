// Stand-in for Expo's ExpoModulesPackage: the React package through which the app's Expo modules
// (listed by the app's expo.modules.ExpoModulesPackageList) reach the host.
package expo.modules

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModulesProvider

class ExpoModulesPackage(
  val modulesProvider: ModulesProvider =
    Class.forName("expo.modules.ExpoModulesPackageList").getDeclaredConstructor().newInstance()
      as ModulesProvider,
) : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(NativeModulesProxy(AppContext(modulesProvider, reactContext)))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager> =
    emptyList()
}
