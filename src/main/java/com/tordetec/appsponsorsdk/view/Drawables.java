/*
 * Holds embedded images as Base64 strings in enum constants and turns them into BitmapDrawables on
 * demand. decodeImage decodes a constant's string on its first call, sets the drawable's target
 * density and caches it in the constant. Because enum constants are single instances, later calls
 * from any caller get that same drawable, whatever context they pass.
 */
package com.tordetec.appsponsorsdk.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

import com.tordetec.appsponsorsdk.utils.Base64;
import com.tordetec.appsponsorsdk.utils.Dips;

import java.io.ByteArrayInputStream;

public enum Drawables {

    CLOSE_BUTTON_SMALL("iVBORw0KGgoAAAANSUhEUgAAACgAAAAoCAYAAACM/rhtAAAAw0lEQVR42t3Y0Q3AIAgEUHdy/126SbtARYQT7zTpp+G1VFRau328k0GJOob9C9p7f6ynBLqK8mLhuCjMgtLhYMhdsBGUEhdC7kwrJN3VuKWvOMNlvq5n7hS5AlxBeueZQE9Q1E4SSvWOgJkXSi0OT+AIbgiM/PgWIIobIhEr0xrpkpOpfWgcHGghYUX7aiB1iqkXSWmZoS/U12x1Rw8L9MctiQMr/ZFf4tJEf+2UuLhLtD4kmkcS7TeJBqZMC1imiV45PsnAFCvCex7kAAAAAElFTkSuQmCC");

    private BitmapDrawable cachedImage;
    private final String encodedString;

    private Drawables(String encodedString) {
        this.encodedString = encodedString;
    }

    public BitmapDrawable decodeImage(final Context context) {
        if (cachedImage == null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // The screen's horizontal dpi is passed through Dips.asIntPixels, and the result is
            // used below as the drawable's target density.
            final int desiredDpi = Dips.asIntPixels(metrics.xdpi, context);

            byte[] decoded = Base64.decode(encodedString, android.util.Base64.DEFAULT);
            cachedImage = new BitmapDrawable(new ByteArrayInputStream(decoded));
            cachedImage.setTargetDensity(desiredDpi);
        }

        return cachedImage;
    }
}
