package app.core;

import android.content.Context;

/**
 * Holds the application context and a shared flag.
 */
public abstract class ContextHolder {
    public static Context appContext;
    public static Boolean enabled;

    /**
     * Packs two integers into a single long, the first in the high 32 bits
     * and the second in the low 32 bits.
     */
    public static long pack(int key, int value) {
        // Masking stops a negative value's sign extension from overwriting the key; pack(1, -1)
        // gives 0x1FFFFFFFF.
        return ((long) key << 32) | (((long) value) & 0xffffffffL);
    }
}
