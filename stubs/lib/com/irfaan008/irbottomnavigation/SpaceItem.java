package com.irfaan008.irbottomnavigation;

/**
 * Stand-in (stubs/) for the unserved bottom navigation library: one tab item, a name and an icon.
 */
public class SpaceItem {
    final String name;
    final int icon;

    public SpaceItem(String name, int icon) {
        this.name = name;
        this.icon = icon;
    }
}
