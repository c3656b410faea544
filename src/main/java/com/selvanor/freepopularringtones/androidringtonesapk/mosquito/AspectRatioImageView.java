/*
 * Sizes an ImageView so that its drawable keeps its own aspect ratio. The constructor reads an
 * aspect ratio mode bit mask, an optional ancestor view id and two ratios from XML attributes.
 * onMeasure first narrows the available content size, either to the spec size or to a fraction of
 * the first ancestor with that id. It then derives the width, the height or both from the
 * drawable's intrinsic size. If there is no drawable, no usable intrinsic size or no mode bit,
 * measuring falls back to ImageView's own behavior.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * <p>
 * An image view which measures itself to keep the aspect ratio of its drawable.
 * </p>
 *
 * <p>
 * Depending on the aspect ratio mode, the width, the height or both are computed
 * from the drawable's intrinsic size. The available space can additionally be
 * limited to a ratio of the size of an ancestor view.
 * </p>
 *
 */
public class AspectRatioImageView extends ImageView {
	
	//------------------------------------------------------------------------------
	// Private member fields
	//------------------------------------------------------------------------------
	
	private final boolean adjustWidth;
	/**
	 * Set by mode bit 2: the width is computed from the available height, and the height spec is
	 * passed through.
	 */
	private final boolean adjustHeight;
	/**
	 * The first ancestor with this id (View.NO_ID if unset) bounds the available size.
	 */
	private final int relativeToViewId;
	/**
	 * The fractions of that ancestor's width and height used as an upper bound; both default to 1.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	//------------------------------------------------------------------------------
	// Constructor(s)
	//------------------------------------------------------------------------------
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * defStyle is passed to obtainStyledAttributes as the default style attribute, so themed
     * defaults apply before the built-in fallbacks.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        final int aspectRatioMode = a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0);
        // Mode 1 sets only adjustWidth, 2 sets only adjustHeight, and 3 sets both. The default 0
        // sets neither, and onMeasure then defers entirely to ImageView.
        adjustWidth = (aspectRatioMode & 1) == 1;
        adjustHeight = (aspectRatioMode & 2) == 2;
        // With no view id, no ancestor limit is applied.
        relativeToViewId = a.getResourceId(R.styleable.AspectRatioImageView_relativeToViewId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        // The TypedArray must be recycled only after every attribute has been read.
        a.recycle();
    }
    
    //------------------------------------------------------------------------------
    // Layout management
    //------------------------------------------------------------------------------

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    	final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    	final int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
    	final int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        
        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();
        // Work in content units without padding. Padding is added back when the exact specs are
        // built.
        double rMaxWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double rMaxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
        
        // limit maximum width/height by the size of the ancestor view given by relativeToViewId
        if (relativeToViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
        	ViewParent ancestor = getParent();
        	while (ancestor != null) {
        		if (ancestor instanceof View) {
		        	View ancestorView = (View)ancestor;
		        	if (ancestorView.getId() == relativeToViewId) {
		        		final ViewGroup.LayoutParams params = ancestorView.getLayoutParams();
		        		if (params != null) {
		        			// A fixed positive layout size wins over the measured size, which
		        			// comes from the ancestor's last measure pass. Example: ancestor width
		        			// 1000, widthRatio 0.5 and hPadding 20 give pWidth 480. That lowers
		        			// rMaxWidth only if 480 is smaller, and results of 0 or less are
		        			// ignored.
		        			final double pWidth = params.width > 0 ? (params.width * widthRatio - hPadding) : (ancestorView.getMeasuredWidth() * widthRatio - hPadding);
		        			final double pHeight = params.height > 0 ? (params.height * heightRatio - vPadding) : (ancestorView.getMeasuredHeight() * heightRatio - vPadding);
		        			if (pHeight > 0 && rMaxHeight > pHeight) rMaxHeight = pHeight;
		        			if (pWidth > 0 && rMaxWidth > pWidth) rMaxWidth = pWidth;
		        		}
		        		// The search stops at the first ancestor whose id matches, even when it
		        		// has no layout params.
		        		break;
		        	}
        		}
        		ancestor = ancestor.getParent();
        	}
        }
    	
    	final Drawable d = getDrawable();
        if (d != null) {
	        if (adjustWidth && adjustHeight) {
		        final double dWidth = d.getIntrinsicWidth();
		        final double dHeight = d.getIntrinsicHeight();
		        // Drawables without an intrinsic size report -1, so this branch then measures like
		        // a plain ImageView.
		        if (dWidth > 0 && dHeight > 0) {
		        	final double wRatio = Math.abs(rMaxWidth / dWidth);
		        	final double hRatio = Math.abs(rMaxHeight / dHeight);
		        	// The smaller scale makes the drawable fit inside both bounds. Example: a
		        	// 200x100 drawable in a 400x400 space gives wRatio 2 and hRatio 4. With ratio
		        	// 2 the content is 400x200 plus padding, both EXACTLY.
		        	final double ratio = Math.min(wRatio, hRatio);
			        super.onMeasure(
			        		MeasureSpec.makeMeasureSpec((int)(dWidth * ratio + 0.5) + hPadding, MeasureSpec.EXACTLY),
			        		MeasureSpec.makeMeasureSpec((int)(dHeight * ratio + 0.5) + vPadding, MeasureSpec.EXACTLY));
		        } else {
		        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		        }
	        } else if (adjustWidth) {
		        final double dWidth = d.getIntrinsicWidth();
		        if (dWidth > 0) {
			        // Height = available width × intrinsic height / intrinsic width, and the +0.5
			        // rounds when cast. Example: rMaxWidth 300 with a 600x400 drawable gives
			        // 200.5, cast to 200, plus vPadding.
			        final double ratio = (rMaxWidth * d.getIntrinsicHeight() / dWidth) + 0.5;
		        	super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)ratio + vPadding, MeasureSpec.EXACTLY));
		        } else {
		        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		        }
	        } else if (adjustHeight) {
		        final double dHeight = d.getIntrinsicHeight();
		        if (dHeight > 0) {
			        // This mirrors the adjustWidth case. Width = intrinsic width × available
			        // height / intrinsic height, rounded, plus hPadding.
			        final double ratio = (d.getIntrinsicWidth() * rMaxHeight / dHeight) + 0.5;
		        	super.onMeasure(MeasureSpec.makeMeasureSpec((int)ratio + hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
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
