/*
 * Spinner that needs no styling in layouts. Both constructors call init, which forces
 * indeterminate mode and tints the indeterminate drawable black.
 */
package com.lantafen.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Indeterminate spinner drawn in black, for light backgrounds.
 */
public class BlackProgressBar extends ProgressBar {

    public BlackProgressBar(Context context) {
        super(context);
        init();
    }

    public BlackProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setIndeterminate(true);
        // setIndeterminateTintList exists only from API level 21, so this view requires that
        // level.
        setIndeterminateTintList(ColorStateList.valueOf(Color.BLACK));
    }
}
