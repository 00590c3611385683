// Stand-in for Fabric (not served): Fabric.with starts the given kits once per process.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private static Fabric singleton;

    private Fabric() {
    }

    /** Only the first call starts its kits, as with the real Fabric. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            for (Kit kit : kits) kit.onStart(context.getApplicationContext());
        }
        return singleton;
    }
}
