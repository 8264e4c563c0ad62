/*
 * Subclasses IOException, so handlers that catch IOException also catch this message-only
 * exception.
 */
package expo.modules.backgrounddownloader

import java.io.IOException

class InsufficientSpaceException(message: String) : IOException(message)
