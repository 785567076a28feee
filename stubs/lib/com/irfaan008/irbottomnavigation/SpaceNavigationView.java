package com.irfaan008.irbottomnavigation;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Stand-in (stubs/) for the unserved bottom navigation library: a row of tabs, half on each side
 * of a centre button. Picking a tab marks it and reports it to the listener.
 */
public class SpaceNavigationView extends LinearLayout {

    private static final int SELECTED = Color.parseColor("#E91E63"), NORMAL = Color.parseColor("#757575");
    private final ArrayList<SpaceItem> items = new ArrayList<>();
    private final ArrayList<TextView> tabs = new ArrayList<>();
    private SpaceOnClickListener listener;
    private int current = 0;

    public SpaceNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.WHITE);
    }

    // the bar keeps no state across recreation: the first tab is picked again
    public void initWithSaveInstanceState(Bundle savedInstanceState) {
        current = 0;
    }

    // adds a tab
    public void addSpaceItem(SpaceItem item) {
        items.add(item);
        build();
    }

    public void setSpaceOnClickListener(SpaceOnClickListener listener) {
        this.listener = listener;
    }

    // picks a tab as a tap on it would
    public void changeCurrentItem(int index) {
        if (index == current) {
            listener.onItemReselected(index, items.get(index).name);
        } else {
            current = index;
            mark();
            listener.onItemClick(index, items.get(index).name);
        }
    }

    private void build() {
        removeAllViews();
        tabs.clear();
        for (int i = 0; i < items.size(); i++) {
            if (i == (items.size() + 1) / 2) {
                addCentre();
            }
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setText(items.get(i).name);
            tab.setGravity(Gravity.CENTER);
            tab.setCompoundDrawablesWithIntrinsicBounds(0, items.get(i).icon, 0, 0);
            tab.setOnClickListener(v -> changeCurrentItem(index));
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            tabs.add(tab);
        }
        if (items.size() == 1) {
            addCentre();
        }
        mark();
    }

    private void addCentre() {
        Button centre = new Button(getContext());
        centre.setText("Library");
        centre.setAllCaps(false);
        centre.setPadding(0, 0, 0, 0);
        centre.setTextColor(Color.WHITE);
        centre.setBackgroundColor(SELECTED);
        centre.setOnClickListener(v -> listener.onCentreButtonClick());
        addView(centre, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    private void mark() {
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).setTextColor(i == current ? SELECTED : NORMAL);
        }
    }
}
