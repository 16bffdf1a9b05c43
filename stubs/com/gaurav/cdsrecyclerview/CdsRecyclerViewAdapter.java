/*
 * Small replacement for the cdsrecyclerview library's adapter (not served here). It holds the list
 * handed to its constructor: a drag moves an entry within that list and a swipe removes it there.
 * Subclasses create their holders and bind them in bindHolder; a tap on a row goes to the
 * CdsRecyclerView's item click listener.
 */
package com.gaurav.cdsrecyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.Collections;
import java.util.List;

public abstract class CdsRecyclerViewAdapter<T, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<T> items;
    CdsRecyclerView recyclerView;

    public CdsRecyclerViewAdapter(Context context, List<T> items) {
        this.items = items;
    }

    public abstract void bindHolder(VH holder, int position);

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int at = holder.getAdapterPosition();
                if (recyclerView != null && recyclerView.itemClickListener != null && at != RecyclerView.NO_POSITION) {
                    recyclerView.itemClickListener.onItemClick(at);
                }
            }
        });
        bindHolder((VH) holder, position);
    }

    void moveItem(int from, int to) {
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(items, i, i - 1);
            }
        }
        notifyItemMoved(from, to);
    }

    void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }
}
