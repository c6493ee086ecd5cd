/*
 * An ImageView whose measured size follows its drawable's intrinsic aspect ratio inside the space
 * its parent offers, and which may be further capped by a fraction of an ancestor view's size. The
 * constructor reads the layout attributes once into final fields. onMeasure then takes the spec
 * sizes minus padding as the largest image box, shrinks that box if a matching ancestor is found
 * up the parent chain, and turns the box into exact measure specs that depend on the adjust flags.
 * Those specs are passed on to ImageView.onMeasure.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	
	/**
	 * When only adjustWidth is set, the incoming width spec is kept and the height is derived from
	 * it. When only adjustHeight is set, the reverse happens. When both are set, the drawable is
	 * scaled to fit both limits.
	 */
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	
	/**
	 * View.NO_ID turns off the ancestor cap, and so do two ratios both equal to 1.0, which are the
	 * defaults.
	 */
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// The adjust flags: bit 1 for the width, bit 2 for the height.
		int options = typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0);

		// The "adjust" value 1 sets only adjustWidth, 2 sets only adjustHeight, and 3 sets both.
		// Other bits are ignored.
		this.adjustWidth = (options & 1) == 1; 
		this.adjustHeight = (options & 2) == 2;
		
		this.referenceViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		// The values are copied into fields above, so the TypedArray can be given back right away.
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int modeW = MeasureSpec.getMode(widthMeasureSpec);
		int modeH = MeasureSpec.getMode(heightMeasureSpec);

		int parentW = MeasureSpec.getSize(widthMeasureSpec);
		int parentH = MeasureSpec.getSize(heightMeasureSpec);

		int paddedW = this.getPaddingLeft() + this.getPaddingRight();
		int paddedH = this.getPaddingTop() + this.getPaddingBottom();
		
		// This starting box is the space left for the image itself once padding is taken off. The
		// ancestor cap below can only lower it.
		double maxImageW = MeasureSpec.getSize(widthMeasureSpec) - paddedW;
		double maxImageH = MeasureSpec.getSize(heightMeasureSpec) - paddedH;	
		
		// -- Begin to determine the maximum height/width permitted.
		if((this.referenceViewId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0)))
		{
			double calculatedW = 0.0;
			double calculatedH = 0.0;
			// The walk ends at the window's root, whose parent is no View.
			View parentView = (this.getParent() instanceof View) ? (View) this.getParent() : null;
			while(parentView != null)
			{
				if(parentView.getId() == referenceViewId)
				{
					ViewGroup.LayoutParams lp = parentView.getLayoutParams();
					if(lp != null)
					{						
						// Calculate width
						if(lp.width > 0)
						{
							calculatedW = (this.widthRatio * (double) lp.width) - paddedW;
						}
						else
						{
							calculatedW = ((double) parentView.getMeasuredWidth() * this.widthRatio) - paddedW;
						}
						
						// Calculate height
						if(lp.height > 0)
						{
							calculatedH = (this.heightRatio * (double) lp.height) - paddedH;
						}
						else
						{
							calculatedH = ((double) parentView.getMeasuredHeight() * this.heightRatio) - paddedH;
						}
						
						// Check against maximum permitted.
						if(calculatedH > 0.0 && maxImageH > calculatedH)
						{
							maxImageH = calculatedH;
						}
						if(calculatedW > 0.0 && maxImageW > calculatedW)
						{
							maxImageW = calculatedW;
						}
					}
					break;
				}
				else
				{
					parentView = (parentView.getParent() instanceof View) ? (View) parentView.getParent() : null;
				}
			}
		}
		
		int newMeasuredW = 0;
		int newMeasuredH = 0;

		// A missing drawable, or no adjust flag at all, leaves measuring entirely to ImageView.
		Drawable vectorData = this.getDrawable();
		if(vectorData != null)
		{
			if(this.adjustWidth && this.adjustHeight)
			{
				double vectorDataW = (double) vectorData.getIntrinsicWidth();
				double vectorDataH = (double) vectorData.getIntrinsicHeight();
				
				// Drawables with no intrinsic size report -1, so no ratio can be formed and
				// default measuring is used.
				if(vectorDataW <= 0 || vectorDataH <= 0)
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					// The scale factor is the smaller of the two fits, so the image fills one side
					// and stays inside the other. For example, a 300x400 box and a 100x200
					// drawable give k1 3 and k2 2, so kpro is 2 and the image is 200x400 before
					// padding. Adding 0.5 before the int cast rounds to the nearest pixel.
					double k1 = Math.abs(maxImageW / vectorDataW);
					double k2 = Math.abs(maxImageH / vectorDataH);
					double kpro = Math.min(k1, k2);
	
					newMeasuredW = (int) ((vectorDataW * kpro) + 0.5) + paddedW;
					newMeasuredH = (int) ((vectorDataH * kpro) + 0.5) + paddedH;
					
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(newMeasuredW, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(newMeasuredH, MeasureSpec.EXACTLY)
				    );
			    }
			}
			else if(this.adjustWidth)
			{				
				double vectorDataW = (double) vectorData.getIntrinsicWidth();
				
				if(vectorDataW <= 0)
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					double vectorDataH = (double) vectorData.getIntrinsicHeight();
					// The height follows the width limit times the drawable's aspect ratio and is
					// not checked against maxImageH. For example, maxImageW 300 with a 100x50
					// drawable gives 150 plus vertical padding.
					newMeasuredH = (int)((maxImageW * vectorDataH / vectorDataW) + 0.5) + paddedH;

					super.onMeasure(
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(newMeasuredH, MeasureSpec.EXACTLY)
				    );
			    }
			}
			else if(this.adjustHeight)
			{				
				double vectorDataH = (double) vectorData.getIntrinsicHeight();
				
				if(vectorDataH <= 0)
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					double vectorDataW = (double) vectorData.getIntrinsicWidth();
					// This mirrors the width case: maxImageH 200 with a 100x50 drawable gives a
					// width of 400 plus horizontal padding.
					newMeasuredW = (int)((maxImageH * vectorDataW / vectorDataH)  + 0.5) + paddedW;

					super.onMeasure(
						MeasureSpec.makeMeasureSpec(newMeasuredW, MeasureSpec.EXACTLY),
						heightMeasureSpec
				    );
			    }
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		
	}
}
