package com.irfaan008.irbottomnavigation;

/**
 * Stand-in (stubs/) for the unserved bottom navigation library: its click listener.
 */
public interface SpaceOnClickListener {
    // a tab was picked
    void onItemClick(int itemIndex, String itemName);

    // the centre button was pressed
    void onCentreButtonClick();

    // the current tab was picked again
    void onItemReselected(int itemIndex, String itemName);
}
