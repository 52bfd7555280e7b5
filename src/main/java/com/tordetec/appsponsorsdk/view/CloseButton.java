/*
 * An image button that puts an enlarged close icon in the top-right corner of a FrameLayout
 * parent. All three constructors run the same init, which sets the layout params first, decodes
 * the shared icon from Drawables, scales it up and then enlarges the button around the image. Init
 * reads back through getLayoutParams, so it relies on setLayoutParams having run earlier in it.
 */
package com.tordetec.appsponsorsdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;

public class CloseButton extends ImageButton {

    public CloseButton(Context context) {
        super(context);
        init();
    }

    public CloseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CloseButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
        setLayoutParams(layoutParams);
        setBackgroundColor(Color.TRANSPARENT);

        BitmapDrawable defaultBitmap = Drawables.CLOSE_BUTTON_SMALL.decodeImage(getContext());

        // Each side is multiplied by 1.4 and truncated to an int; for example, a 30x30 bitmap
        // becomes 42x42.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(defaultBitmap.getBitmap(),
            (int) (defaultBitmap.getBitmap().getWidth() * 1.4),
            (int) (defaultBitmap.getBitmap().getHeight() * 1.4),
            false);

        setImageDrawable(new BitmapDrawable(getResources(), scaledBitmap));

        // This adds 50 pixels to each side of the scaled image as a larger touch area, so a 42x42
        // image gives a 92x92 button.
        getLayoutParams().height = scaledBitmap.getHeight() + 50;
        getLayoutParams().width = scaledBitmap.getWidth() + 50;
    }

}
