/*
 * Sizes an ImageView so its content keeps the drawable's intrinsic proportions, driven by width,
 * height or both as set in a bit mask attribute. The constructor reads the styled attributes once
 * into final fields. onMeasure may first cap the available size by a fraction of a named
 * ancestor's size, then rewrites the measure specs from the drawable's intrinsic size before
 * ImageView measures. Padding is taken off before scaling and added back afterwards, so the ratios
 * apply only to the content area.
 */
package com.dorlabex.kpop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	/**
	 * Bit 1 of drivingDimensions; bit 2 sets heightDriven, so 3 turns on both and the default 0
	 * leaves measuring to ImageView.
	 */
	private final boolean widthDriven;
	private final boolean heightDriven;
	/**
	 * Resource id of an ancestor whose size caps this view; -1 when the attribute is absent, which
	 * turns the cap off.
	 */
	private final int parentId;
	/**
	 * Fractions of the ancestor's width and height used as the cap; both default to 1, and with
	 * both at 1 the ancestor search is skipped.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
		widthDriven = (a.getInt(R.styleable.AspectRatioImageView_drivingDimensions, 0) & 1) == 1;
		heightDriven = (a.getInt(R.styleable.AspectRatioImageView_drivingDimensions, 0) & 2) == 2;
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int modeW = MeasureSpec.getMode(widthMeasureSpec);
		int modeH = MeasureSpec.getMode(heightMeasureSpec);
		final double paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
		final double paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
		double specifiedWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double specifiedHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		// Walks up the parent chain to the first view with parentId; if the chain leaves the View
		// hierarchy first, no cap is applied.
		if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			ViewParent ancestor = getParent();
			while (ancestor instanceof View) {
				View parent = (View)ancestor;
				if (parent.getId() == parentId) {
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					if (lp != null) {
						// MATCH_PARENT and WRAP_CONTENT are negative, so those fall back to the
						// measured width; e.g. a width of 1000 with widthRatio 0.5 and 20 px
						// padding caps content at 480.
						double parentWidth = lp.width > 0 ? lp.width : parent.getMeasuredWidth();
						parentWidth = parentWidth * widthRatio - paddingWidth;
						double parentHeight = lp.height > 0 ? lp.height : parent.getMeasuredHeight();
						parentHeight = parentHeight * heightRatio - paddingHeight;
						// The cap only shrinks: a non-positive cap, or one above the spec size,
						// leaves the spec alone.
						if (parentWidth > 0 && specifiedWidth > parentWidth) {
							specifiedWidth = parentWidth;
						}
						if (parentHeight > 0 && specifiedHeight > parentHeight) {
							specifiedHeight = parentHeight;
						}
					}
					break;
				}
				ancestor = parent.getParent();
			}
		}
		Drawable d = getDrawable();
		if (d != null) {
			if (widthDriven && heightDriven) {
				double iw = d.getIntrinsicWidth();
				double ih = d.getIntrinsicHeight();
				if (iw > 0 && ih > 0) {
		            // Fits inside both limits: 300x300 available with a 400x200 drawable gives
		            // min(0.75, 1.5) = 0.75, so 300x150 plus padding, both EXACTLY.
		            double scale = Math.min(Math.abs(specifiedWidth / iw), Math.abs(specifiedHeight / ih));
		            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(iw * scale + 0.5) + (int)paddingWidth, MeasureSpec.EXACTLY);
		            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(ih * scale + 0.5) + (int)paddingHeight, MeasureSpec.EXACTLY);
		            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// A drawable that reports no intrinsic size keeps the original specs.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthDriven) {
				double iw = d.getIntrinsicWidth();
				if (iw > 0) {
					double ih = d.getIntrinsicHeight();
		            // Width stays as given, or as capped; height follows the ratio, e.g. 300 px
		            // wide with a 400x200 drawable gives 150 px plus padding.
		            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)specifiedWidth + (int)paddingWidth, modeW);
		            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(0.5 + specifiedWidth * ih / iw) + (int)paddingHeight, MeasureSpec.EXACTLY);
		            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightDriven) {
				double ih = d.getIntrinsicHeight();
				if (ih > 0) {
					double iw = d.getIntrinsicWidth();
		            // Height stays as given, or as capped; width follows the drawable's
		            // width-to-height ratio, rounded to the nearest pixel.
		            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)specifiedHeight + (int)paddingHeight, modeH);
		            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(0.5 + specifiedHeight * iw / ih) + (int)paddingWidth, MeasureSpec.EXACTLY);
		            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// Neither bit is set, so the original specs are passed and the ancestor cap has no
				// effect here.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
