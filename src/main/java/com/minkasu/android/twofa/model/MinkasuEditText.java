/*
 * An EditText subclass with only the constructor the layout inflater calls, passing context and
 * XML attributes straight to EditText.
 */
package com.minkasu.android.twofa.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** The library's own EditText, so that its layouts and screens name one type. */
public class MinkasuEditText extends EditText {
    public MinkasuEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
