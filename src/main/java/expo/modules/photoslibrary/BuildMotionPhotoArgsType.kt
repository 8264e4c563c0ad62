/*
 * Acts as a no-argument function that returns the reified KType of BuildMotionPhotoArgs.
 */
package expo.modules.photoslibrary

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object BuildMotionPhotoArgsType : () -> KType {
  override fun invoke(): KType = typeOf<BuildMotionPhotoArgs>()
}
