/*
 * Sizes an ImageView to keep its drawable's proportions, and can also cap that size at a share of
 * a chosen ancestor's size. The constructor reads the adjust flags, the ancestor id and two ratios
 * from XML once. onMeasure then works out the content box from the incoming spec sizes minus
 * padding, and shrinks that box to the ancestor share when one is configured. It then hands
 * EXACTLY specs, scaled from the drawable's intrinsic size, to ImageView's own measurement. With
 * no drawable, no flags, or a non-positive intrinsic dimension, the incoming specs pass through
 * unchanged.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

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
	 * Set from flag value 1. When both this and the height flag are set, the image is fitted
	 * inside the box; with only one set, that flag's case is used.
	 */
	private final boolean widthAdjusted;
	private final boolean heightAdjusted;
	/**
	 * Both ratios default to 1. When both stay 1, the ancestor lookup is skipped even if
	 * parentViewId is set.
	 */
	private final double widthRatio;
	private final double heightRatio;
	private final int parentViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// attribute 0 is a set of flags: bit 1 and bit 2
		this.widthAdjusted = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		this.heightAdjusted = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		this.parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		// Every value has been copied into final fields first, because the TypedArray must not be
		// read after recycle().
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int desiredWidth = 0;
		int desiredHeight = 0;
		
		int specifiedWidth = MeasureSpec.getSize(widthMeasureSpec);
		int specifiedHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		
		// The spec mode is ignored, so only the size carried by the spec is used. These values can
		// go negative when padding exceeds the spec size.
		double maxWidth = specifiedWidth - horizontalPadding;
		double maxHeight = specifiedHeight - verticalPadding;
		if (this.parentViewId != NO_ID && (this.widthRatio != 1D || this.heightRatio != 1D)) {
			// limit the size to a share of the matching ancestor's size
			ViewParent parent = this.getParent();
			// Walks up the hierarchy to the first ancestor whose id matches, and stops early at a
			// parent that is not a View.
			while (parent != null) {
				if (parent instanceof View && ((View)parent).getId() == this.parentViewId) {
					ViewGroup.LayoutParams params = ((View)parent).getLayoutParams();
					if (params != null) {
						double parentMaxWidth = 0;
						// A positive params.width is a fixed pixel size. MATCH_PARENT and
						// WRAP_CONTENT are negative, so they fall back to the ancestor's last
						// measured width. Example: width 600, ratio 0.5, padding 20 gives 280.
						if (params.width > 0) {
							parentMaxWidth = (params.width * this.widthRatio) - horizontalPadding;
						} else {
							parentMaxWidth = (((View)parent).getMeasuredWidth() * this.widthRatio) - horizontalPadding;
						}
						double parentMaxHeight = 0;
						if (params.height > 0) {
							parentMaxHeight = (params.height * this.heightRatio) - verticalPadding;
						} else {
							parentMaxHeight = (((View)parent).getMeasuredHeight() * this.heightRatio) - verticalPadding;
						}
						// Limits only ever shrink the box, and a limit of zero or less is ignored.
						if (parentMaxHeight > 0 && maxHeight > parentMaxHeight) {
							maxHeight = parentMaxHeight;
						}
						if (parentMaxWidth > 0 && maxWidth > parentMaxWidth) {
							maxWidth = parentMaxWidth;
						}
					}
					// Only the first matching ancestor is used.
					break;
				}
				parent = parent.getParent();
				if (!(parent instanceof View)) {
					break;
				}
			}
		}

		Drawable drawable = getDrawable();
		if (drawable == null) {
			
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		} else if (this.widthAdjusted && this.heightAdjusted) {
			
			double intrinsicWidth = drawable.getIntrinsicWidth();
			double intrinsicHeight = drawable.getIntrinsicHeight();
			if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				// Fit-inside scaling takes the smaller scale. Example: a 200x100 drawable in a
				// 400x300 box gives scales 2 and 3, so 2 is used and the result is 400x200 plus
				// padding. Adding 0.5 before the int cast rounds to nearest.
				double widthScale = Math.abs(maxWidth / intrinsicWidth);
				double heightScale = Math.abs(maxHeight / intrinsicHeight);
				double scale = Math.min(widthScale, heightScale);
				desiredWidth = (int)((intrinsicWidth * scale) + 0.5D) + horizontalPadding;
				desiredHeight = (int)((intrinsicHeight * scale) + 0.5D) + verticalPadding;
				super.onMeasure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
			}
			
		} else if (this.widthAdjusted) {
			
			double intrinsicWidth = drawable.getIntrinsicWidth();
			double intrinsicHeight = drawable.getIntrinsicHeight();
			if (intrinsicWidth <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				// Height follows the available width. Example: maxWidth 300 and a 200x100 drawable
				// give 150 plus vertical padding. The width spec passes through untouched.
				desiredHeight = (int) ((maxWidth * intrinsicHeight / intrinsicWidth) + 0.5D) + verticalPadding;
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
			}

		} else if (this.heightAdjusted) {
			
			double intrinsicWidth = drawable.getIntrinsicWidth();
			double intrinsicHeight = drawable.getIntrinsicHeight();
			if (intrinsicHeight <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				// Width follows the available height. Example: maxHeight 300 and a 200x100
				// drawable give 600 plus horizontal padding.
				desiredWidth = (int) ((intrinsicWidth * maxHeight / intrinsicHeight) + 0.5D) + horizontalPadding;
				super.onMeasure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
			}

		} else {
			
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			
		}

	}
	
}
