/*
 * Small replacement for the cdsrecyclerview library's touch callback (not served here): a
 * long-press drag reorders the adapter's list and a sideways swipe removes the row; the listeners
 * hear of each once it is done.
 */
package com.gaurav.cdsrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class CdsItemTouchCallback extends ItemTouchHelper.Callback {

    public interface ItemDragCompleteListener {
        void onItemDragComplete(int firstPosition, int secondPosition);
    }

    public interface ItemSwipeCompleteListener {
        void onItemSwipeComplete(int position);
    }

    private final CdsRecyclerView recyclerView;
    private int dragFrom = RecyclerView.NO_POSITION;
    private int dragTo = RecyclerView.NO_POSITION;

    CdsItemTouchCallback(CdsRecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return recyclerView.dragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return recyclerView.swipeEnabled;
    }

    @Override
    public int getMovementFlags(RecyclerView rv, RecyclerView.ViewHolder holder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    @Override
    public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        if (dragFrom == RecyclerView.NO_POSITION) {
            dragFrom = from.getAdapterPosition();
        }
        dragTo = to.getAdapterPosition();
        ((CdsRecyclerViewAdapter<?, ?>) rv.getAdapter()).moveItem(from.getAdapterPosition(), dragTo);
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
        int position = holder.getAdapterPosition();
        ((CdsRecyclerViewAdapter<?, ?>) recyclerView.getAdapter()).removeItem(position);
        if (recyclerView.swipeCompleteListener != null) {
            recyclerView.swipeCompleteListener.onItemSwipeComplete(position);
        }
    }

    @Override
    public void clearView(RecyclerView rv, RecyclerView.ViewHolder holder) {
        super.clearView(rv, holder);
        if (dragFrom != RecyclerView.NO_POSITION && dragFrom != dragTo && recyclerView.dragCompleteListener != null) {
            recyclerView.dragCompleteListener.onItemDragComplete(dragFrom, dragTo);
        }
        dragFrom = dragTo = RecyclerView.NO_POSITION;
    }
}
