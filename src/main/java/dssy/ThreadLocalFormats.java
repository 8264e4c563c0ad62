package dssy;

import java.text.DecimalFormat;

/** One number format per thread; callers set its pattern before use. */
public final class ThreadLocalFormats {
    public static final ThreadLocal<DecimalFormat> decimalFormat = ThreadLocal.withInitial(DecimalFormat::new);

    private ThreadLocalFormats() {
    }
}
