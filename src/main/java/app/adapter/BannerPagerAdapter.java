/*
 * Feeds a ViewPager with one page per banner in the caller's list. Each page is inflated on demand
 * and shows the banner's name. A tap starts SongByCatActivity with a banner type plus the banner's
 * id and name as extras. The pager controls page lifetime: instantiateItem attaches the view to
 * the container and destroyItem detaches it.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.braverel.musicplayer.R;
import com.braverel.musicplayer.SongByCatActivity;

import java.util.ArrayList;

import app.item.Banner;

/**
 * The home screen's banner pages: a tap opens the banner's songs.
 */
public class BannerPagerAdapter extends PagerAdapter {

    private final Context context;
    private final ArrayList<Banner> banners;

    public BannerPagerAdapter(Context context, ArrayList<Banner> banners) {
        this.context = context;
        this.banners = banners;
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Captured as final so the click listener opens this page's banner, however many other
        // pages are created later.
        final Banner banner = banners.get(position);
        View page = LayoutInflater.from(context).inflate(R.layout.page_banner, container, false);
        ((TextView) page.findViewById(R.id.tv_row_title)).setText(banner.getName());
        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, SongByCatActivity.class);
                // The type extra is the text of a string resource, not a fixed key, so it follows
                // the app's string for banners.
                intent.putExtra("type", context.getString(R.string.banner));
                intent.putExtra("id", banner.getId());
                intent.putExtra("name", banner.getName());
                context.startActivity(intent);
            }
        });
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This holds because instantiateItem returns the page view itself as its key object.
        return view == object;
    }
}
