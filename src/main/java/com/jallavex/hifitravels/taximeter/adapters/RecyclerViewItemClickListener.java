package com.jallavex.hifitravels.taximeter.adapters;

import android.view.View;

/**
 * Receives clicks on item views together with their adapter position.
 */
public interface RecyclerViewItemClickListener {

    /**
     * Called when an item view has been clicked.
     *  @param view The clicked view.
     * @param position The integer position of the view in the RecyclerView
     */
    void onItemClick(View view, int position);
}
