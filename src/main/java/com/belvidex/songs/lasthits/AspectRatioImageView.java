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
	private final int parentViewId;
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
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int fixedHorizontal = getPaddingLeft() + getPaddingRight(); 
		int fixedVertical = getPaddingTop() + getPaddingBottom();
		
		double containerWidth = (double) (MeasureSpec.getSize(widthMeasureSpec) - fixedHorizontal);
		double containerHeight = (double) (MeasureSpec.getSize(heightMeasureSpec) - fixedVertical);

		// Use the dimensions of the matching ancestor view (adjusted by scaling factors)
		// to limit the size of the image.
		if (this.parentViewId != View.NO_ID) {

			View v = (View)getParent();
			while (v != null) {
				if (v.getId() == this.parentViewId) {

					double pWidth = -1;
					double pHeight = -1;
					
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp != null) {
						if (lp.width > 0) {
							pWidth = ((double)lp.width) * this.widthRatio;
						} else {
							pWidth = ((double)v.getMeasuredWidth()) * this.widthRatio;
						}
						
						if (lp.height > 0) {
							pHeight = ((double)lp.height) * this.heightRatio;
						} else {
							pHeight = ((double)v.getMeasuredHeight()) * this.heightRatio;
						}
						
						pWidth -= (double) fixedHorizontal;
						pHeight -= (double) fixedVertical;
						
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

				double iw = (double) d.getIntrinsicWidth();
				double ih = (double) d.getIntrinsicHeight();

				if (iw > 0.0 && ih > 0.0) {
					double w = containerWidth;
					double h = containerHeight;

					double rw = Math.abs(w / iw);
					double rh = Math.abs(h / ih);
					double r = Math.min(rw, rh);
					
					int smw = MeasureSpec.makeMeasureSpec((int)(((iw * r) + 0.5f)) + fixedHorizontal, MeasureSpec.EXACTLY);
					int smh = MeasureSpec.makeMeasureSpec((int)(((ih * r) + 0.5f)) + fixedVertical, MeasureSpec.EXACTLY);

					super.onMeasure(smw, smh);

				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (this.measureHeightFromWidth) {

				double iw = (double) d.getIntrinsicWidth();
				if (iw > 0.0) {
					int smw = widthMeasureSpec; 
					int smh = MeasureSpec.makeMeasureSpec((int)(((((double)d.getIntrinsicHeight()) * containerWidth) / (iw) + 0.5f)) + fixedVertical, MeasureSpec.EXACTLY);

					super.onMeasure(smw, smh);

				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (this.measureWidthFromHeight) {

				double ih = (double) d.getIntrinsicHeight();
				if (ih > 0.0) {
					int smw = MeasureSpec.makeMeasureSpec((int)(((((double)d.getIntrinsicWidth()) * containerHeight) / (ih) + 0.5f)) + fixedHorizontal, MeasureSpec.EXACTLY);
					int smh = heightMeasureSpec;

					super.onMeasure(smw, smh);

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
