/*
 * Invoking this singleton yields the KType of Promise through typeOf.
 */
package expo.modules.photoslibrary

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PromiseType : () -> KType {
  override fun invoke(): KType = typeOf<Promise>()
}
