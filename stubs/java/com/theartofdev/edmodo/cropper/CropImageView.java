package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for Android-Image-Cropper's CropImageView (the library is not on Maven Central). The
 * code only uses its Guidelines option; the view itself shows nothing.
 */
public class CropImageView extends FrameLayout {

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** When the crop window shows its guidelines. */
    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }
}
