/*
 * Walks a view tree depth first and sets one typeface on every TextView in it, so a screen changes
 * its whole font with one call on its decor view.
 */
package com.example.qkcar;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FontManager {

	/**
	 * Gives every TextView under root (buttons, edits and checkboxes are TextViews) the typeface.
	 */
	public static void changeFonts(ViewGroup root, Activity act, Typeface tf) {
		for (int i = 0; i < root.getChildCount(); i++) {
			View v = root.getChildAt(i);
			// The TextView test comes first, so a TextView is never searched for children.
			if (v instanceof TextView) {
				((TextView) v).setTypeface(tf);
			} else if (v instanceof ViewGroup) {
				changeFonts((ViewGroup) v, act, tf);
			}
		}
	}
}
