/*
 * Hosts the bottom navigation bar and swaps the screen shown in its fragment_dash container. On
 * creation it stores itself in the static instance field, builds four tabs and shows the home
 * screen. Its listener maps each tab index to a new fragment passed to showFragment, and the
 * centre button opens the offline music screen. showFragment replaces the current screen for tabs,
 * stacks a search screen on the back stack, and sets the action bar title.
 */
package app.albums;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.irfaan008.irbottomnavigation.SpaceNavigationView;
import com.irfaan008.irbottomnavigation.SpaceItem;
import com.irfaan008.irbottomnavigation.SpaceOnClickListener;
import com.braverel.musicplayer.MainActivity;
import com.braverel.musicplayer.OfflineMusicActivity;
import com.braverel.musicplayer.R;

import com.braverel.utils.ApiHelper;

public class DashboardFragment extends Fragment {

    /**
     * Static so selectTab can reach the bar of the dashboard last created.
     */
    static SpaceNavigationView bottomNav;
    /**
     * The dashboard on screen, so other screens can switch its tabs.
     */
    public static DashboardFragment instance;
    ApiHelper apiHelper;
    private FragmentManager fragmentManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        // Each new view replaces the shared instance, so calls through it reach the newest
        // dashboard.
        instance = this;
        setHasOptionsMenu(true);
        fragmentManager = getFragmentManager();
        apiHelper = new ApiHelper(getActivity());
        bottomNav = view.findViewById(R.id.space);
        // Saved state is handed to the bar before items are added.
        bottomNav.initWithSaveInstanceState(savedInstanceState);
        bottomNav.addSpaceItem(new SpaceItem(getString(R.string.home), R.mipmap.ic_home_bottom));
        bottomNav.addSpaceItem(new SpaceItem(getString(R.string.recent), R.mipmap.ic_recent));
        bottomNav.addSpaceItem(new SpaceItem(getString(R.string.categories), R.mipmap.ic_categories));
        bottomNav.addSpaceItem(new SpaceItem(getString(R.string.latest), R.mipmap.ic_latest));
        // On tablets the view with id view1 is hidden.
        if (apiHelper.isTablet()) {
            view.findViewById(R.id.view1).setVisibility(View.GONE);
        }
        // The home screen is shown at creation, before any tab is tapped.
        showFragment(new HomeFragment(), getString(R.string.home));
        bottomNav.setSpaceOnClickListener(new SpaceOnClickListener() {
            @Override
            public void onItemClick(int itemIndex, String itemName) {
                Fragment fragment = null;
                String fragmentTitle = null;
                // Tab indexes follow the order the items were added above: home, recent,
                // categories, latest.
                switch (itemIndex) {
                    case 0:
                        fragment = new HomeFragment();
                        fragmentTitle = getString(R.string.home);
                        break;
                    case 1:
                        fragment = new RecentFragment();
                        // The recent tab's screen is titled with the longer recently_played
                        // string, not the tab label.
                        fragmentTitle = getString(R.string.recently_played);
                        break;
                    case 2:
                        fragment = new CategoriesFragment();
                        fragmentTitle = getString(R.string.categories);
                        break;
                    case 3:
                        fragment = new LatestFragment();
                        fragmentTitle = getString(R.string.latest);
                        break;
                    // Any other index returns without starting a transaction.
                    default:
                        return;
                }
                showFragment(fragment, fragmentTitle);
            }

            @Override
            public void onCentreButtonClick() {
                Intent intent = new Intent(getActivity(), OfflineMusicActivity.class);
                startActivity(intent);
            }

            @Override
            public void onItemReselected(int itemIndex, String itemName) {

            }
        });
        return view;
    }

    /**
     * Moves the bar's current item to the given index.
     */
    public void selectTab(int index) {
        bottomNav.changeCurrentItem(index);
    }

    public void showFragment(Fragment fragment, String title) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // search is stacked on top of the current screen, other tabs replace it
        if (title.equals(getString(R.string.search))) {
            // The search screen is added over the hidden top fragment and pushed on the back
            // stack, so Back returns to it.
            transaction.hide(fragmentManager.getFragments().get(fragmentManager.getBackStackEntryCount()));
            transaction.add(R.id.fragment_dash,fragment, title);
            transaction.addToBackStack(title);
        } else {
            // Tabs replace the current screen without a back-stack entry, so Back does not step
            // through earlier tabs.
            transaction.replace(R.id.fragment_dash,fragment, title);
        }
        transaction.commit();
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(title);
    }
}
