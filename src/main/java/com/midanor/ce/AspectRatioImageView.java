package com.midanor.ce;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that sizes itself to its drawable's aspect ratio, optionally capped by a fraction
 * of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Whether the view height follows the drawable's aspect ratio at the
     * available width
     */
    private final boolean fitWidth;

    /**
     * Whether the view width follows the drawable's aspect ratio at the
     * available height
     */
    private final boolean fitHeight;

    /**
     * Resource ID of the ancestor view whose size limits this view
     */
    private final int parentId;

    /**
     * Fraction of the parent's width to consume
     */
    private final double widthRatio;

    /**
     * Fraction of the parent's height to consume
     */
    private final double heightRatio;

    /**
     * Constructor
     *
     * @param context Context for view
     * @param attrs   Controls view attributes
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor
     *
     * @param context  Context for view
     * @param attrs    Controls view attributes
     * @param defStyle Style definition
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The parent ID defaults to View.NO_ID (no lookup) and both ratios default to 1.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Get the fit flags
        int flags = a.getInt(R.styleable.AspectRatioImageView_fit, 0);

        // Bit 1 enables fit width and bit 2 enables fit height, so a flags value of 3 sets both.
        this.fitWidth = ((flags & 1) == 1);
        this.fitHeight = ((flags & 2) == 2);

        // Get the parent
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);

        // Get the width and height bias
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);

        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        // Every attribute is read before the TypedArray is recycled; it must not be touched
        // afterwards.
        a.recycle();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ImageView#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Calculate any padding space encapsulated by the control that isn't visual content
        int spaceWidth = getPaddingLeft() + getPaddingRight();
        int spaceHeight = getPaddingTop() + getPaddingBottom();

        // Available content size is the spec size minus padding. For example, a 400 px spec with
        // 16 px padding on each side gives 368.
        double specWidthMax = MeasureSpec.getSize(widthMeasureSpec) - spaceWidth;
        double specHeightMax = MeasureSpec.getSize(heightMeasureSpec) - spaceHeight;

        // Retrieve and scale parent values if retrieval is enabled
        if (this.parentId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {

            // Look for a valid view
            View parent = (View) getParent();
            // Reached only when parentId is set and at least one ratio differs from 1.0. Walks up
            // to the first ancestor with that ID; if none matches, the spec limits stay unchanged.
            while (parent != null) {
                if (parent.getId() == this.parentId) {

                    // Found the containing parent; get the layout parameters
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null) {

                        double parentMaxWidth;
                        // A fixed layout size takes precedence. MATCH_PARENT and WRAP_CONTENT are
                        // negative, so they fall back to the measured size, which can still be 0
                        // before the parent has been measured.
                        if (layoutParams.width > 0) {
                            parentMaxWidth = layoutParams.width;
                        } else {
                            parentMaxWidth = parent.getMeasuredWidth();
                        }

                        double parentMaxHeight;
                        if (layoutParams.height > 0) {
                            parentMaxHeight = layoutParams.height;
                        } else {
                            parentMaxHeight = parent.getMeasuredHeight();
                        }

                        // For example, a 1000 px parent with widthRatio 0.5 and 32 px of padding
                        // gives 468.
                        parentMaxWidth = parentMaxWidth * this.widthRatio - spaceWidth;
                        parentMaxHeight = parentMaxHeight * this.heightRatio - spaceHeight;

                        // A cap can only shrink the limit. A non-positive cap, such as from an
                        // unmeasured parent, is ignored.
                        if (parentMaxWidth > 0 && specWidthMax > parentMaxWidth) {
                            specWidthMax = parentMaxWidth;
                        }

                        if (parentMaxHeight > 0 && specHeightMax > parentMaxHeight) {
                            specHeightMax = parentMaxHeight;
                        }
                    }
                    break;
                }
                parent = (View) parent.getParent();
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            // Uses one scale for both axes, the smaller of the two, so the drawable fits both
            // limits. For example, a 200x100 drawable in 368x368 gives scales 1.84 and 3.68, so
            // the content becomes 368x184 plus padding.
            if (this.fitWidth && this.fitHeight) {
                double drawableContentWidth = d.getIntrinsicWidth();
                double drawableContentHeight = d.getIntrinsicHeight();

                // Drawables without an intrinsic size, such as colours, report -1 and fall back to
                // default measuring.
                if (drawableContentWidth > 0 && drawableContentHeight > 0) {
                    double contentScaleX = Math.abs(specWidthMax / drawableContentWidth);
                    double contentScaleY = Math.abs(specHeightMax / drawableContentHeight);

                    double scaleFactor = Math.min(contentScaleX, contentScaleY);

                    // Calculate the resulting view width
                    drawableContentWidth = d.getIntrinsicWidth() * scaleFactor;
                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating.
                    drawableContentWidth += 0.5;
                    specWidthMax = (int) drawableContentWidth + spaceWidth;

                    // Calculate the resulting view height
                    drawableContentHeight = d.getIntrinsicHeight() * scaleFactor;
                    drawableContentHeight += 0.5;
                    specHeightMax = (int) drawableContentHeight + spaceHeight;

                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) specWidthMax, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) specHeightMax, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.fitWidth) {

                double drawableContentWidth = d.getIntrinsicWidth();
                if (drawableContentWidth > 0) {
                    double drawableContentHeight = d.getIntrinsicHeight();
                    // Height follows width. For example, 368 px of width with a 200x100 drawable
                    // gives 184, plus vertical padding. The width spec is passed through
                    // unchanged.
                    double viewHeight = specWidthMax * drawableContentHeight / drawableContentWidth;
                    viewHeight += 0.5;
                    specHeightMax = (int) viewHeight + spaceHeight;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) specHeightMax, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.fitHeight) {

                double drawableContentHeight = d.getIntrinsicHeight();
                if (drawableContentHeight > 0) {
                    double drawableContentWidth = d.getIntrinsicWidth();
                    // The mirror case: width follows the available height, and the height spec is
                    // passed through unchanged.
                    double viewWidth = specHeightMax * drawableContentWidth / drawableContentHeight;
                    viewWidth += 0.5;
                    specWidthMax = (int) viewWidth + spaceWidth;

                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) specWidthMax, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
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
