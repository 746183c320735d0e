/*
 * A TextView subclass with only the constructor the layout inflater calls, passing context and XML
 * attributes straight to TextView.
 */
package com.minkasu.android.twofa.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The library's own TextView, so that its layouts and screens name one type. */
public class MinkasuTextView extends TextView {
    public MinkasuTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
