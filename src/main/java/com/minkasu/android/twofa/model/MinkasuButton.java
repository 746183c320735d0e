/*
 * A Button subclass with only the constructor the layout inflater calls, passing context and XML
 * attributes straight to Button.
 */
package com.minkasu.android.twofa.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** The library's own Button, so that its layouts and screens name one type. */
public class MinkasuButton extends Button {
    public MinkasuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
