package com.braverel.utils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore once each time the list nears its end, and again only after the list grew or was replaced, or
 * was scrolled back from its end (a page that never came, as offline, is asked for again).
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    /**
     * A page is asked for once the last visible row is within 2 of the end. For example, with 20
     * items it fires when row 18 is visible, since 18 + 2 >= 20.
     */
    private static final int VISIBLE_THRESHOLD = 2;
    private final LinearLayoutManager layoutManager;
    /**
     * loading starts true. The first scroll over a filled list clears it at the second check,
     * before any page is asked for.
     */
    private int currentPage = 1, previousTotal = 0;
    private boolean loading = true;

    // a GridLayoutManager is a LinearLayoutManager too
    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        // a shorter list is a new one (a new query): nothing is awaited for it
        if (totalItemCount < previousTotal) {
            previousTotal = totalItemCount;
            loading = false;
        }
        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
        }
        if (loading && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD < totalItemCount) {
            loading = false;
        }
        // An empty list never asks for a page.
        if (!loading && totalItemCount > 0
                && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= totalItemCount) {
            // currentPage starts at 1, so the first call asks for page 2.
            currentPage++;
            loading = true;
            onLoadMore(currentPage, totalItemCount);
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
