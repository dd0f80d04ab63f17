package com.dorlabex.kpop;

/**
 * The app's attribute arrays, under the names the views read them by.
 */
final class AttrRes {

	static final class Styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
