/*
 * Holds shared state for one cancellable copy: the open input and output, a platform cancellation
 * signal, and atomic cancelled and started flags.
 */
package expo.modules.mediacore

import android.os.CancellationSignal
import android.os.OperationCanceledException
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

internal class ConversionFileCopy {
  @Volatile var input: Closeable? = null
  @Volatile var output: Closeable? = null
  val signal = CancellationSignal()
  val cancelled = AtomicBoolean(false)
  val started = AtomicBoolean(false)

  /**
   * Reads only the cancelled flag, not signal, and throws OperationCanceledException once it is
   * set.
   */
  fun checkCancelled() {
    if (cancelled.get()) throw OperationCanceledException()
  }
}
