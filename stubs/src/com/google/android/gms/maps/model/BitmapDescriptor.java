// Stand-in for Google Play services' maps BitmapDescriptor: a marker image, from a Bitmap or a drawable resource.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {

    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /**
     * The image itself; a resource is decoded with the map's context (a drawable that is not a
     * bitmap, e.g. an XML shape, is drawn at its intrinsic size, 48 px when it has none).
     */
    public Bitmap getBitmap(Context context) {
        if (bitmap != null) return bitmap;
        Bitmap decoded = BitmapFactory.decodeResource(context.getResources(), resourceId);
        if (decoded != null) return decoded;
        Drawable drawable = context.getResources().getDrawable(resourceId, context.getTheme());
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 48;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 48;
        Bitmap drawn = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(drawn));
        return drawn;
    }
}
