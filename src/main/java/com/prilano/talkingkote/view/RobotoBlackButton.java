/*
 * Button that applies the bundled Roboto Black typeface from assets in each of its three
 * constructors, so the font is set whether the button is built in code or inflated from XML, with
 * or without a default style.
 */
package com.prilano.talkingkote.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class RobotoBlackButton extends Button {
	private void setupFont(Context context) {
		Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Black.ttf"); 
        setTypeface(font); 
	}

	public RobotoBlackButton(Context context) {
		super(context);
		
		setupFont(context);
	}

	public RobotoBlackButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setupFont(context);
	}

	public RobotoBlackButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setupFont(context);
	}
}
