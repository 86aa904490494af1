/*
 * Sizes the image view so its drawable keeps its own aspect ratio, optionally capped by the size
 * of a chosen ancestor. The constructor reads the mode flags, the ancestor id and two scale
 * factors from XML attributes. onMeasure then takes the content box left after padding, shrinks it
 * to the scaled ancestor size, and passes EXACTLY specs built from the drawable's intrinsic
 * proportions to ImageView.onMeasure.
 */
package com.belvidex.songs.lasthits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean measureHeightFromWidth;
	private final boolean measureWidthFromHeight;
	/**
	 * View.NO_ID means no ancestor is looked up and only the incoming measure specs limit the
	 * size.
	 */
	private final int parentViewId;
	/**
	 * Both ratios default to 1.0, so without them the ancestor's full width and height are used.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defaultStyleAttr) {
		super(context, attrs, defaultStyleAttr);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defaultStyleAttr, 0);

		// The edges attribute holds flags: bit 1 derives the height from the width, bit 2 the width from the height.
		this.measureHeightFromWidth = 
				(a.getInt(R.styleable.AspectRatioImageView_edges, 0) & 1) == 1;
		
		this.measureWidthFromHeight =
				(a.getInt(R.styleable.AspectRatioImageView_edges, 0) & 2) == 2;

		this.parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// Padding is taken off before scaling and added back to each computed spec, so only the
		// content area keeps the drawable's proportions.
		int fixedHorizontal = getPaddingLeft() + getPaddingRight(); 
		int fixedVertical = getPaddingTop() + getPaddingBottom();
		
		double containerWidth = MeasureSpec.getSize(widthMeasureSpec) - fixedHorizontal;
		double containerHeight = MeasureSpec.getSize(heightMeasureSpec) - fixedVertical;

		// Use the dimensions of the matching ancestor view (adjusted by scaling factors)
		// to limit the size of the image.
		if (this.parentViewId != View.NO_ID) {

			// The search stops at the first ancestor with a matching id, even when that ancestor
			// has no layout params.
			View v = (View)getParent();
			while (v != null) {
				if (v.getId() == this.parentViewId) {

					double pWidth = -1;
					double pHeight = -1;
					
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp != null) {
						// A positive layout width is an explicit pixel size and is preferred;
						// MATCH_PARENT and WRAP_CONTENT are negative, so the ancestor's last
						// measured width is used instead.
						if (lp.width > 0) {
							pWidth = lp.width * this.widthRatio;
						} else {
							pWidth = v.getMeasuredWidth() * this.widthRatio;
						}
						
						if (lp.height > 0) {
							pHeight = lp.height * this.heightRatio;
						} else {
							pHeight = v.getMeasuredHeight() * this.heightRatio;
						}
						
						pWidth -= fixedHorizontal;
						pHeight -= fixedVertical;
						
						// The ancestor can only narrow the box, never widen it.
						if (pWidth > 0 && containerWidth > pWidth) {
							containerWidth = pWidth;
						}
						if (pHeight > 0 && containerHeight > pHeight) {
							containerHeight = pHeight;
						}
					}
					break;
				}
				v = (View)v.getParent();
			}
		}

		Drawable d = getDrawable();
		if (d != null) {

			if (this.measureHeightFromWidth && this.measureWidthFromHeight) {

				double iw = d.getIntrinsicWidth();
				double ih = d.getIntrinsicHeight();

				if (iw > 0.0 && ih > 0.0) {
					double rw = Math.abs(containerWidth / iw);
					double rh = Math.abs(containerHeight / ih);
					// Taking the smaller scale fits the whole drawable inside the box: a 200x100
					// drawable in a 300x300 box gives rw 1.5 and rh 3, so r is 1.5 and the content
					// becomes 300x150.
					double r = Math.min(rw, rh);
					
					int smw = MeasureSpec.makeMeasureSpec((int)(((iw * r) + 0.5f)) + fixedHorizontal, MeasureSpec.EXACTLY);
					int smh = MeasureSpec.makeMeasureSpec((int)(((ih * r) + 0.5f)) + fixedVertical, MeasureSpec.EXACTLY);

					super.onMeasure(smw, smh);

				} else {
					// Drawables without an intrinsic size report zero or less, so the normal
					// ImageView measuring is used.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (this.measureHeightFromWidth) {

				double iw = d.getIntrinsicWidth();
				if (iw > 0.0) {
					// Adding 0.5 before the int cast rounds to the nearest pixel: a 200x100
					// drawable at a width of 300 gives a height of 100 * 300 / 200 = 150.
					int smh = MeasureSpec.makeMeasureSpec((int)((d.getIntrinsicHeight() * containerWidth) / iw + 0.5f) + fixedVertical, MeasureSpec.EXACTLY);

					super.onMeasure(widthMeasureSpec, smh);

				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (this.measureWidthFromHeight) {

				double ih = d.getIntrinsicHeight();
				if (ih > 0.0) {
					int smw = MeasureSpec.makeMeasureSpec((int)((d.getIntrinsicWidth() * containerHeight) / ih + 0.5f) + fixedHorizontal, MeasureSpec.EXACTLY);

					super.onMeasure(smw, heightMeasureSpec);

				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
