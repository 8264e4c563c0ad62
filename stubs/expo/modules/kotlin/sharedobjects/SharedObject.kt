// Stand-in for Expo's SharedObject: a native object handed to JS as an instance of a Class that a
// module defines; the host tells it when JS lets it go (ModuleHolder.release).
package expo.modules.kotlin.sharedobjects

open class SharedObject {
  /** Native memory that this object holds beside its JS handle, in bytes. */
  open fun getAdditionalMemoryPressure(): Int = 0

  /** Called once JS no longer holds the object. */
  open fun sharedObjectDidRelease() {}
}
