package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout subclass that records the maximum bitmap size of the hardware accelerated canvas
 * it is first drawn on.
 */

public class MaxTextureSizeLinearLayout extends LinearLayout {
	/**
	 * Instantiates a new MaxTextureSizeLinearLayout (inflated from XML)
	 *
	 * @param context application Context
	 * @param attrs   attributes read from XML
	 */
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A LinearLayout without a background skips onDraw, so drawing is switched on to read the
		// canvas limits.
		setWillNotDraw(false);
	}

	/**
	 * Instantiates a new MaxTextureSizeLinearLayout (inflated from XML)
	 *
	 * @param context      application Context
	 * @param attrs        attributes read from XML
	 * @param defStyleAttr theme attributes for this class
	 */
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setWillNotDraw(false);
	}

	/**
	 * Stores the canvas' maximum bitmap size on the first draw, then stops drawing
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The maximum bitmap size getters exist only from API 14, and a software canvas leaves
		// MaxTextureSize unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (canvas.isHardwareAccelerated()) {
				MaxTextureSize.width = canvas.getMaximumBitmapWidth();
				MaxTextureSize.height = canvas.getMaximumBitmapHeight();
			}
		}
		// Drawing is switched off after the first pass, so a software first draw means the values
		// are never recorded.
		setWillNotDraw(true);
	}
}
