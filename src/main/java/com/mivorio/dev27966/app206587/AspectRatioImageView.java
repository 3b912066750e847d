/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio while fitting the space it
 * is given. The constructor reads fixed XML settings: which axes to constrain, an optional
 * ancestor id, and width and height ratios. onMeasure turns the incoming specs into content-area
 * limits and may shrink them to a fraction of that ancestor's size. It then builds exact specs
 * from the drawable's intrinsic size and passes them to ImageView.onMeasure. If no drawable is
 * set, or a needed intrinsic dimension is not positive, the incoming specs pass through unchanged.
 */
package com.mivorio.dev27966.app206587;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Both flags come from one bit-field attribute; a value of 3 sets both, and onMeasure then
     * scales the drawable to fit inside both limits.
     */
    private final boolean constrainWidth;
    private final boolean constrainHeight;

    private final int relativeToId;
    /**
     * These are fractions of the ancestor's size. When both stay at the default 1.0, the ancestor
     * lookup is skipped even if relativeTo is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        // get the custom values
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, style, 0);
        // Bit 1 of constrain selects width and bit 2 selects height, so 1 means width only, 2
        // means height only, and 0 keeps plain ImageView measuring.
        this.constrainWidth   = (a.getInt(R.styleable.AspectRatioImageView_constrain, 0) & 1) == 1;
        this.constrainHeight  = (a.getInt(R.styleable.AspectRatioImageView_constrain, 0) & 2) == 2;
        // NO_ID means no ancestor is set, and onMeasure then skips the ancestor lookup.
        this.relativeToId     = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
        this.widthRatio       = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        this.heightRatio      = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // recycle typed array
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthAvail = 0;
        int heightAvail = 0;
        double widthMaxLimit = 0;
        double heightMaxLimit = 0;

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY) {
            widthAvail = MeasureSpec.getSize(widthMeasureSpec);
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            heightAvail = MeasureSpec.getSize(heightMeasureSpec);
        }

        final int totalPaddingLeftRight = (getPaddingLeft() + getPaddingRight());
        final int totalPaddingUpDown = (getPaddingTop() + getPaddingBottom());

        // The limits are the spec sizes minus padding, taken in every spec mode, so AT_MOST and
        // UNSPECIFIED sizes act as limits too.
        widthMaxLimit = (MeasureSpec.getSize(widthMeasureSpec) - totalPaddingLeftRight);
        heightMaxLimit = (MeasureSpec.getSize(heightMeasureSpec) - totalPaddingUpDown);

        if ((this.relativeToId != View.NO_ID) && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            View parent = (View) getParent();
            // Walks up the view tree and stops at the first ancestor whose id matches; if none
            // matches, the limits stay as they are.
            while (parent != null) {
                if (parent.getId() == this.relativeToId) {
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        double widthLimit;
                        // A positive layout width is a fixed pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so they fall back to the measured width. For
                        // example, lp.width 600, widthRatio 0.5 and 20 px of padding give a limit
                        // of 280.
                        if (lp.width > 0) {
                            widthLimit = lp.width * this.widthRatio - totalPaddingLeftRight;
                        } else {
                            widthLimit = parent.getMeasuredWidth() * this.widthRatio - totalPaddingLeftRight;
                        }

                        double heightLimit;
                        if (lp.height > 0) {
                            heightLimit = lp.height * this.heightRatio - totalPaddingUpDown;
                        } else {
                            heightLimit = parent.getMeasuredHeight() * this.heightRatio - totalPaddingUpDown;
                        }

                        // An ancestor limit can only lower a spec limit. A result of zero or less,
                        // as when the ancestor's measured size is still 0, is ignored.
                        if (heightLimit > 0.0 && heightMaxLimit > heightLimit) {
                            heightMaxLimit = heightLimit;
                        }

                        if (widthLimit > 0.0 && widthMaxLimit > widthLimit) {
                            widthMaxLimit = widthLimit;
                        }
                    }
                    parent = null;
                } else {
                    parent = (View) parent.getParent();
                }
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (constrainWidth && constrainHeight) {
                final double dW = (double) d.getIntrinsicWidth();
                final double dH = (double) d.getIntrinsicHeight();
                if (dW > 0.0 && dH > 0.0) {
                    // Scales by the tighter axis so the image fits both limits. With limits of 300
                    // by 400 and a 100 by 50 drawable, the factors are 3 and 8, so 3 is used,
                    // giving 300 by 150 plus padding; the +0.5 rounds to nearest.
                    final double ratio = Math.min(Math.abs(widthMaxLimit / dW), Math.abs(heightMaxLimit / dH));
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((dW * ratio) + 0.5) + totalPaddingLeftRight, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) ((ratio * dH) + 0.5) + totalPaddingUpDown, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (constrainWidth) {
                final double dW = (double) d.getIntrinsicWidth();
                if (dW > 0.0) {
                    // The width spec passes through and the height follows from the width limit: a
                    // 300 px limit and a 200 by 100 drawable give 150 plus vertical padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (((widthMaxLimit * ((double) d.getIntrinsicHeight())) / dW) + 0.5) + totalPaddingUpDown, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (constrainHeight) {
                final double dH = (double) d.getIntrinsicHeight();
                if (dH > 0.0) {
                    // Mirrors the width-only case: a 400 px height limit and a 200 by 100 drawable
                    // give a width of 800 plus horizontal padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (((heightMaxLimit * ((double) d.getIntrinsicWidth())) / dH) + 0.5) + totalPaddingLeftRight, MeasureSpec.EXACTLY), heightMeasureSpec);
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
