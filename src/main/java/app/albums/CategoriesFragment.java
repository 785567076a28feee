/*
 * Shows categories in a three-column grid that pages in more results as the user scrolls and
 * filters the loaded items as search text is typed. loadCategories starts a CategoryListTask for
 * the current page. Its result appends categories and refreshes the adapter, or stores an error
 * text that showContentOrEmpty turns into an empty-state layout with retry, downloads and
 * music-library buttons. The page, loading, reloading and endReached fields are shared by that
 * callback and the scroll listener. The listener given to ApiHelper opens SongByCatActivity for a
 * chosen category.
 */
package app.albums;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braverel.musicplayer.DownloadActivity;
import com.braverel.musicplayer.OfflineMusicActivity;
import com.braverel.musicplayer.R;
import com.braverel.musicplayer.SongByCatActivity;

import com.braverel.utils.ApiHelper;
import com.braverel.utils.EndlessScrollListener;
import com.braverel.utils.RecyclerItemClickListener;

import app.adapters.CategoryAdapter;
import app.tasks.CategoryListTask;
import app.listeners.CategoryListListener;
import app.interfaces.ItemClickListener;
import app.models.Category;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class CategoriesFragment extends Fragment {

    private RecyclerView recyclerView;
    private CircularProgressBar progressBar;
    private CategoryAdapter adapter;
    private GridLayoutManager layoutManager;
    private ArrayList<Category> categories;
    private ApiHelper apiHelper;
    private String errorMessage;
    private FrameLayout emptyContainer;
    /**
     * Set in onCreateOptionsMenu and read by searchListener to tell whether the search box is
     * expanded.
     */
    private SearchView searchView;
    /**
     * Becomes true once the server returns an empty page; from then on scroll events reset the
     * adapter instead of loading.
     */
    private Boolean endReached = false;
    /**
     * Next page to request; only a non-empty result advances it, e.g. from 1 to 2 after the first
     * page arrives.
     */
    private int page = 1;
    /**
     * loading blocks a second scroll-triggered request while one is pending; reloading makes
     * refreshAdapter notify the existing adapter instead of building one.
     */
    private Boolean loading = false, reloading = false;

    private void loadCategories() {
        if (apiHelper.isNetworkAvailable()) {
            new CategoryListTask(new CategoryListListener() {
                @Override
                public void onStart() {
                    // The spinner replaces the grid only while nothing has been loaded; later
                    // pages arrive behind the visible list.
                    if (categories.size() == 0) {
                        categories.clear();
                        emptyContainer.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onResult(String success, String authentication, String message, ArrayList<Category> categoryArrayList) {
                    // Results reaching a fragment without an activity are ignored, since getString
                    // and the views need it attached.
                    if (getActivity() != null) {
                        if (success.equals("1")) {
                            // A successful reply with authentication "-1" only shows a dialog;
                            // page and list stay unchanged.
                            if (authentication.equals("-1")) {
                                apiHelper.showErrorDialog(getString(R.string.error_unauth_access), message);
                            } else if (categoryArrayList.size() != 0) {
                                page = page + 1;
                                categories.addAll(categoryArrayList);
                                refreshAdapter();
                            } else {
                                // An empty page ends paging; if categories were already loaded,
                                // showContentOrEmpty keeps the grid, otherwise the no-data layout
                                // appears.
                                endReached = true;
                                errorMessage = getString(R.string.err_no_cat_found);
                                showContentOrEmpty();
                            }
                        } else {
                            errorMessage = getString(R.string.err_server);
                            showContentOrEmpty();
                        }
                        // Cleared after every attached outcome so the next scroll may request
                        // again.
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                    }
                }
            }, apiHelper.buildRequest("cat_list", page, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null)).execute(String.valueOf(page));
        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            showContentOrEmpty();
            loading = false;
        }
    }

    private void refreshAdapter() {
        // The first result attaches a new adapter over the shared categories list;
        // scroll-triggered results only notify it.
        if (!reloading) {
            adapter = new CategoryAdapter(getActivity(), categories);
            recyclerView.setAdapter(adapter);
            showContentOrEmpty();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @SuppressWarnings("ConstantConditions")
    public void showContentOrEmpty() {
        if (categories.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // Emptying the container first stops repeated calls from stacking layouts.
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = null;
            // The layout follows from which of the three known messages was stored; each one holds
            // the message view and the three buttons wired below.
            if (errorMessage.equals(getString(R.string.err_no_cat_found))) {
                view = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                view = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                view = inflater.inflate(R.layout.layout_err_server, null);
            }
            TextView tvError = view.findViewById(R.id.tv_empty_msg);
            tvError.setText(errorMessage);
            view.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Retry reuses the current page number, because failed or offline loads never
                    // advance it.
                    loadCategories();
                }
            });
            view.findViewById(R.id.btn_empty_downloads).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), DownloadActivity.class);
                    startActivity(intent);
                }
            });
            view.findViewById(R.id.btn_empty_music_lib).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), OfflineMusicActivity.class);
                    startActivity(intent);
                }
            });
            emptyContainer.addView(view);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared so only the search entry from menu_search remains.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        // 9: show if room, collapsible action view
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(searchListener);
    }

    SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            // Typing does nothing until the first page has created the adapter.
            if (adapter != null) {
                // Filtering runs only while the search box is expanded, so text changes reported
                // while it is collapsed leave the grid as it is.
                if (!searchView.isIconified()) {
                    adapter.getFilter().filter(newText);
                    adapter.notifyDataSetChanged();
                }
            }
            // Returning true marks the change as handled by this listener.
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String text) {
            // Submitting adds nothing; the filter already follows each keystroke.
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_categories, container, false);
        apiHelper = new ApiHelper(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String itemId) {
                // The chosen category is read from the adapter rather than the categories list,
                // and its id and name go along as extras with the categories title as "type".
                Intent intent = new Intent(getActivity(), SongByCatActivity.class);
                intent.putExtra("type", getString(R.string.categories));
                intent.putExtra("id", adapter.getItem(position).getId());
                intent.putExtra("name", adapter.getItem(position).getName());
                startActivity(intent);
            }
        });
        // Must exist before loadCategories runs at the end of this method, since the task
        // callbacks read it.
        categories = new ArrayList<>();
        progressBar = view.findViewById(R.id.pb_cat);
        emptyContainer = view.findViewById(R.id.fl_empty);
        recyclerView = view.findViewById(R.id.rv_cat);
        layoutManager = new GridLayoutManager(getActivity(), 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                // Full-span positions take all three columns; every other item takes one cell.
                return adapter.isFullSpan(i) ? layoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                apiHelper.handleItemClick(position, "");
            }
        }));
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int i, int totalItemsCount) {
                // Before the end, a load is posted only when none is pending, and loading is set
                // first so later scroll events are ignored.
                if (!endReached) {
                    if (!loading) {
                        loading = true;
                        // The zero delay moves the load out of the scroll callback onto a later
                        // pass of the main looper.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                reloading = true;
                                loadCategories();
                            }
                        }, 0);
                    }
                } else {
                    // Once the end is reached, each further scroll-triggered call goes to
                    // adapter.reset instead.
                    adapter.reset();
                }
            }
        });
        // The first page loads as soon as the views exist, with reloading still false so its
        // result builds the adapter.
        loadCategories();
        setHasOptionsMenu(true);
        return view;
    }

}
