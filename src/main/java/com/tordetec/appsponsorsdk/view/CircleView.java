/*
 * Draws a filled disc and then a white outline on the same circle, turning fixed dp geometry into
 * pixels on each draw. The badge therefore keeps its size and place whatever the view's size: at
 * density 2 it is centred at (40, 30) px with radius 24 px.
 */
package com.tordetec.appsponsorsdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.tordetec.appsponsorsdk.utils.Dips;

/**
 * The round badge behind the video's remaining-seconds counter: translucent black with a white
 * ring, centred at (20 dp, 15 dp).
 */
public class CircleView extends View {

    private static final float CENTER_X_DP = 20;
    private static final float CENTER_Y_DP = 15;
    private static final float RADIUS_DP = 12;

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleView(Context context) {
        super(context);
        // Alpha 0xB3 is 179 of 255, about 70% opaque.
        fill.setColor(Color.argb(0xB3, 0, 0, 0));
        fill.setStyle(Paint.Style.FILL);
        ring.setColor(Color.WHITE);
        ring.setStyle(Paint.Style.STROKE);
        // Rounded to whole pixels: at density 1.5 the ring is 3 px wide.
        ring.setStrokeWidth(Dips.asIntPixels(2, context));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Context context = getContext();
        float x = Dips.asIntPixels(CENTER_X_DP, context);
        float y = Dips.asIntPixels(CENTER_Y_DP, context);
        float radius = Dips.asIntPixels(RADIUS_DP, context);
        canvas.drawCircle(x, y, radius, fill);
        // Drawn after the fill so the ring lies on top; the stroke is centred on the radius, so
        // half of it falls outside the disc.
        canvas.drawCircle(x, y, radius, ring);
    }
}
