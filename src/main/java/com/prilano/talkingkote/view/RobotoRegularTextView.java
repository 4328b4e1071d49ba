/*
 * TextView that applies the bundled Roboto Regular typeface from assets in each of its three
 * constructors, so the font is set whether the view is built in code or inflated from XML, with or
 * without a style.
 */
package com.prilano.talkingkote.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class RobotoRegularTextView extends TextView {
	private void setupFont(Context context) {
		Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"); 
        setTypeface(font);
	}

	public RobotoRegularTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupFont(context);
	}

	public RobotoRegularTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupFont(context);
	}

	public RobotoRegularTextView(Context context) {
		super(context);
		setupFont(context);
	}
}
