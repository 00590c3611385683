// Stand-in for Firebase's FirebaseApp: the initialized app (one per process) and the options it was given.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseApp {

    private static final List<FirebaseApp> apps = new ArrayList<>();

    private final Context applicationContext;
    private final FirebaseOptions options;

    private FirebaseApp(Context applicationContext, FirebaseOptions options) {
        this.applicationContext = applicationContext;
        this.options = options;
    }

    public static List<FirebaseApp> getApps(Context context) {
        synchronized (apps) {
            return new ArrayList<>(apps);
        }
    }

    /** The default app; a second one is refused, as by the real library. */
    public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        synchronized (apps) {
            if (!apps.isEmpty()) throw new IllegalStateException("FirebaseApp name [DEFAULT] already exists!");
            FirebaseApp app = new FirebaseApp(context.getApplicationContext(), options);
            apps.add(app);
            return app;
        }
    }

    public FirebaseOptions getOptions() {
        return options;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
