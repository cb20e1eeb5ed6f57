/*
 * Measures and places children in rows. Each child goes right of the previous one with
 * horizontalSpacing between them, and a new row starts, verticalSpacing lower, when the child
 * would pass the inner width. onMeasure and onLayout apply the same wrap rule, so the measured
 * size matches where the children end up, and both skip GONE children.
 */
package com.lanbetra.xikou.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lanbetra.xikou.R;

/**
 * Lays its children out left to right and wraps them onto the next line when a line is full.
 */
public class FlowLayout extends ViewGroup {
	private int horizontalSpacing;
	private int verticalSpacing;

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Both spacings come from the FlowLayout attributes and default to 0 px.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
		horizontalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_horizontalSpacing, 0);
		verticalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_verticalSpacing, 0);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		// With an UNSPECIFIED width there is no limit, so every child stays on one row.
		boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
		int x = 0, y = 0, lineHeight = 0, width = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			// x > 0 puts a child wider than the row on a line of its own instead of leaving an
			// empty line before it. Example: maxWidth 300, spacing 10, children 120 wide: the
			// first ends x at 130, the second fits (130+120=250) and ends x at 260, and the third
			// (260+120=380) wraps.
			if (bounded && x > 0 && x + child.getMeasuredWidth() > maxWidth) {
				x = 0;
				y += lineHeight + verticalSpacing;
				lineHeight = 0;
			}
			x += child.getMeasuredWidth() + horizontalSpacing;
			// Subtracting the spacing leaves the trailing gap of a row out of the width.
			width = Math.max(width, x - horizontalSpacing);
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
		}
		// resolveSize keeps the wanted size within what the parent's specs allow.
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(y + lineHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// x starts at the left padding here, so the limit is the right edge minus the right
		// padding, which is the same inner width onMeasure used.
		int maxWidth = r - l - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			// This is the same test as onMeasure's x > 0, shifted by the left padding.
			if (x > getPaddingLeft() && x + child.getMeasuredWidth() > maxWidth) {
				x = getPaddingLeft();
				y += lineHeight + verticalSpacing;
				lineHeight = 0;
			}
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
			x += child.getMeasuredWidth() + horizontalSpacing;
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
		}
	}
}
