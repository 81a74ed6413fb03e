package net.dorrilin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A ViewGroup that splits its area into rows x columns equal cells and places its children in
 * them row by row, one child per cell. Cells without a child stay empty.
 */
public class GridLayout extends ViewGroup {
    private int columns = 3;
    private int rows = 3;

    public GridLayout(Context context) {
        super(context);
    }

    public GridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColumns(int columns) {
        this.columns = columns;
        requestLayout();
    }

    public void setRows(int rows) {
        this.rows = rows;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The grid takes the space it is offered and gives every child exactly one cell.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int cellWidth = MeasureSpec.makeMeasureSpec((width - getPaddingLeft() - getPaddingRight()) / columns, MeasureSpec.EXACTLY);
        int cellHeight = MeasureSpec.makeMeasureSpec((height - getPaddingTop() - getPaddingBottom()) / rows, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(cellWidth, cellHeight);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Child i goes to row i / columns and column i % columns.
        int cellWidth = (r - l - getPaddingLeft() - getPaddingRight()) / columns;
        int cellHeight = (b - t - getPaddingTop() - getPaddingBottom()) / rows;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int left = getPaddingLeft() + (i % columns) * cellWidth;
            int top = getPaddingTop() + (i / columns) * cellHeight;
            child.layout(left, top, left + cellWidth, top + cellHeight);
        }
    }
}
