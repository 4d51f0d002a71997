package com.google.devtools.build.android.desugar.runtime;

/**
 * Stand-in for the desugar runtime's ThrowableExtension (added by Android's build tools, not
 * served by a registry): prints the stack trace.
 */
public final class ThrowableExtension {

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
