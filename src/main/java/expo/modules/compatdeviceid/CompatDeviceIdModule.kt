package expo.modules.compatdeviceid

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class CompatDeviceIdModule : Module() {
  override fun definition() = ModuleDefinition {
    // JavaScript finds this module by this exact name string.
    Name("CompatDeviceId")

    // No legacy device ID is provided; always resolves to null.
    AsyncFunction("getLegacyDeviceId") {
      null
    }
  }
}
