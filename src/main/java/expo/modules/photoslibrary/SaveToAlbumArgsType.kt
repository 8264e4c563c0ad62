/*
 * Returns the KType of SaveToAlbumArgs whenever this function object is invoked.
 */
package expo.modules.photoslibrary

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SaveToAlbumArgsType : () -> KType {
  override fun invoke(): KType = typeOf<SaveToAlbumArgs>()
}
