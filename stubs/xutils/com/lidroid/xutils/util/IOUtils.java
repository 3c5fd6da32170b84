/*
 * Stand-in for xUtils 2's IOUtils.
 */
package com.lidroid.xutils.util;

import java.io.Closeable;

public class IOUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable e) {
                // nothing more to do with a stream that will not close
            }
        }
    }
}
