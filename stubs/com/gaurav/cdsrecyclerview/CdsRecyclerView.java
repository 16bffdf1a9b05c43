/*
 * Small replacement for the cdsrecyclerview library's list (not served here): a RecyclerView whose
 * rows can be dragged into a new order and swiped away once enabled, and report taps.
 */
package com.gaurav.cdsrecyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;

public class CdsRecyclerView extends RecyclerView {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    boolean dragEnabled = false;
    boolean swipeEnabled = false;
    ItemClickListener itemClickListener;
    CdsItemTouchCallback.ItemDragCompleteListener dragCompleteListener;
    CdsItemTouchCallback.ItemSwipeCompleteListener swipeCompleteListener;

    public CdsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        new ItemTouchHelper(new CdsItemTouchCallback(this)).attachToRecyclerView(this);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof CdsRecyclerViewAdapter) {
            ((CdsRecyclerViewAdapter<?, ?>) adapter).recyclerView = this;
        }
    }

    public void enableItemDrag() {
        dragEnabled = true;
    }

    public void enableItemSwipe() {
        swipeEnabled = true;
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setItemDragCompleteListener(CdsItemTouchCallback.ItemDragCompleteListener listener) {
        dragCompleteListener = listener;
    }

    public void setItemSwipeCompleteListener(CdsItemTouchCallback.ItemSwipeCompleteListener listener) {
        swipeCompleteListener = listener;
    }
}
