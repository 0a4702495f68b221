/*
 * Contains only a Companion whose join calls TextUtils.join with a slash separator on the given
 * components.
 */
package com.zalvavia.website;

import android.text.TextUtils;

public final class Logger {

    public static final class Companion {

        /** Une los componentes con "/"; el resultado no se usa. */
        public static void join(String... components) {
            // An empty array returns before TextUtils.join is called.
            if (components.length == 0) {
                return;
            }
            TextUtils.join("/", components);
        }
    }
}
