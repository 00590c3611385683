// Stand-in for Google Play services' Task: the result of a call, handed to success listeners on the main thread.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class Task<TResult> {

    private final TResult result;

    /** The stand-in's calls finish at once; only the listeners run later. */
    public Task(TResult result) {
        this.result = result;
    }

    /** The listener runs on the main thread, unless the activity is finishing by then. */
    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!activity.isFinishing()) listener.onSuccess(result);
        });
        return this;
    }
}
