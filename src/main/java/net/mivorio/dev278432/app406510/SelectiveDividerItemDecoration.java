/*
 * Pads and draws the theme's list divider between the items of a RecyclerView using a linear
 * layout, with each item deciding for itself whether it gets a divider. getItemOffsets reserves
 * room on the leading side of each item, meaning its top in a vertical list or its left in a
 * horizontal one. That room covers the divider, dividerPadding and, for the first content item and
 * the last item, edgePadding. onDraw then paints the drawable at the leading edge of each attached
 * child after the first. Both methods ask shouldDrawDivider, which uses the DividerAware view
 * holder when there is one and showDividerByDefault otherwise.
 */
package net.mivorio.dev278432.app406510;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    private boolean showDividerByDefault;
    private int orientation;
    private int dividerPadding;
    private int edgePadding;
    private boolean hasHeader;

    /**
     * Takes the drawable from the theme's android:listDivider. Any orientation other than
     * LinearLayoutManager's VERTICAL or HORIZONTAL throws IllegalArgumentException. hasHeader
     * starts true, so position 0 counts as a header and position 1 as the first content item.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        hasHeader = true;
        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgePadding = dividerPadding;
    }

    /**
     * A holder implementing DividerAware decides for its own item. Any other holder falls back to
     * showDividerByDefault, which nothing here sets, so it stays false.
     */
    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof DividerAware) {
            return ((DividerAware) holder).isDividerEnabled();
        }
        return showDividerByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int pos = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();

        int marginStart = 0;
        int marginEnd = 0;
        // With a header, position 1 gets edgePadding at its start. The last position gets it at
        // its end. Because of the else, an adapter of two items with a header pads only the start
        // of position 1, even though it is also the last item.
        if (pos == (hasHeader ? 1 : 0)) {
            marginStart = edgePadding;
        } else if (pos == parent.getAdapter().getItemCount() - 1) {
            marginEnd = edgePadding;
        }

        // Position 0 (the header) and NO_POSITION (-1) never get divider room, only their edge
        // margins.
        if (pos <= 0 || !shouldDrawDivider(view, parent)) {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, marginStart, 0, marginEnd);
            } else {
                outRect.set(marginStart, 0, marginEnd, 0);
            }
            return;
        }

        // Example for a vertical list with a divider 2 px high and both paddings at 16 px:
        // position 1 gets a top offset of 2 + 16 + 16 = 34, and a middle item gets 2 + 16 = 18.
        marginStart += dividerPadding;

        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
            outRect.set(0, divider.getIntrinsicHeight() + marginStart, 0, marginEnd);
        } else {
            outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
            outRect.set(divider.getIntrinsicWidth() + marginStart, 0, marginEnd, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            int dividerHeight = divider.getIntrinsicHeight();
            // The loop starts at 1, so the first attached child gets no divider even when it is
            // scrolled past the header. The divider spans the parent's padded width and starts at
            // the child's top minus its top margin.
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (!shouldDrawDivider(child, parent)) continue;
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Adding 0.5 before the cast rounds the translation to a whole pixel, so the
                // divider follows the item while it is animated.
                final int offset = (int) (child.getTranslationY() + 0.5f);
                final int top = child.getTop() - params.topMargin + offset;
                divider.setBounds(left, top, right, top + dividerHeight);
                divider.draw(c);
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            int dividerWidth = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (!shouldDrawDivider(child, parent)) continue;
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                final int offset = (int) (child.getTranslationX() + 0.5f);
                final int left = child.getLeft() - params.leftMargin + offset;
                divider.setBounds(left, top, left + dividerWidth, bottom);
                divider.draw(c);
            }
        }
    }

    /**
     * Implemented by view holders that decide per item whether a divider is drawn before them.
     */
    public interface DividerAware {
        boolean isDividerEnabled();
    }
}
