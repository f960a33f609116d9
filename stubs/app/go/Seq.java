/* Stand-in for the Xray core (libv2ray, built with gomobile), which no reachable registry serves and which is not rebuilt here: gomobile's runtime, which only takes the
 * application context. */
package go;

import android.content.Context;

public final class Seq {
    private static volatile Context context;

    private Seq() {
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }
}
