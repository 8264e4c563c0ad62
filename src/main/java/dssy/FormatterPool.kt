@file:JvmName("FormatterPool")

package dssy

import java.text.SimpleDateFormat

/** One date formatter per thread; callers set its pattern before use. */
@JvmField
val DEFAULT: ThreadLocal<SimpleDateFormat> = ThreadLocal.withInitial { SimpleDateFormat() }

fun dateFormat(): SimpleDateFormat = DEFAULT.get()!!
