package com.tiagosantos.enchantedviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Stand-in (stubs/) for the unserved pager library: a ViewPager that can shrink (useScale) and
 * fade (useAlpha) the pages beside the current one.
 */
public class EnchantedViewPager extends ViewPager {

    private boolean scale, alpha;

    public EnchantedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(false, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                float away = Math.min(1f, Math.abs(position));
                page.setScaleY(scale ? 1f - 0.2f * away : 1f);
                page.setAlpha(alpha ? 1f - 0.5f * away : 1f);
            }
        });
    }

    public void useScale() {
        scale = true;
    }

    public void useAlpha() {
        alpha = true;
    }
}
