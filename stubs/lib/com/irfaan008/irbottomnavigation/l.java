package com.irfaan008.irbottomnavigation;

/**
 * Stand-in (stubs/) for the unserved bottom navigation library: its click listener.
 */
public interface l {
    // a tab was picked
    void a(int itemIndex, String itemName);

    // the centre button was pressed
    void b();

    // the current tab was picked again
    void c(int itemIndex, String itemName);
}
