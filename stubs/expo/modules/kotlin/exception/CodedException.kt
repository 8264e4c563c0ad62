// Stand-in for Expo's CodedException: an error that reaches JS with a code.
package expo.modules.kotlin.exception

open class CodedException(code: String?, message: String?, cause: Throwable?) :
  Exception(message, cause) {
  constructor(message: String?, cause: Throwable? = null) : this(null, message, cause)

  open val code: String = code ?: "ERR_UNEXPECTED"
}
