/*
 * Hosts the app's main screen. It has a navigation drawer, and each item either swaps a fragment
 * into the content area or starts another activity, beneath a sliding player panel inherited from
 * BaseActivity. On creation it inflates the main content and sets the login menu item from
 * AppState.isLogged. It then branches on network availability: online, a version check's callback
 * starts the SyncManager and the online data load; offline, they start at once with offline data,
 * and either way the dashboard is shown first. openFragment keeps the dashboard as the root and
 * stacks every other screen over it with a back stack entry that onBackPressed later pops. The
 * downloads screen waits on a storage permission whose result callback opens it.
 */
package com.braverel.musicplayer;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.music.asyncs.CheckVersionTask;
import app.albums.AlbumsFragment;
import app.albums.AllSongsFragment;
import app.albums.ArtistsFragment;
import app.albums.DashboardFragment;
import app.albums.DownloadsFragment;
import app.music.fragments.FavouriteFragment;
import app.albums.MyPlaylistFragment;
import app.albums.PlaylistFragment;
import app.music.listeners.ApiListener;
import app.music.listeners.SyncListener;

import com.google.android.exoplayer2.SimpleExoPlayer;

import com.google.android.material.navigation.NavigationView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.braverel.utils.ApiHelper;
import com.braverel.utils.AppState;
import com.braverel.utils.SyncManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.EventListener;
import java.util.List;

/**
 * Implements the drawer listener itself, so the navigation view routes item clicks to
 * onNavigationItemSelected once onCreate registers it.
 */
public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, EventListener {


    /**
     * Drawer menu items looked up in onCreate and updated by updateLoginMenu; the login item
     * toggles between login and logout.
     */
    MenuItem loginMenuItem;
    MenuItem suggestMenuItem;
    MenuItem profileMenuItem;
    FragmentManager fragmentManager;
    /**
     * Used here for window setup, network checks, message and error dialogs and the login action.
     */
    ApiHelper sessionManager;

    /**
     * Started on one path of onCreate: immediately when offline, or from the version check
     * callback when online.
     */
    SyncManager syncManager;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context routes view inflation through ViewPump, which has to be in
        // place before any layout is inflated.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    @Override
    public Boolean checkStoragePermission(){
        // Returns true only when write storage is already granted. Otherwise it returns false so
        // the caller stops, and on API 23 and up it asks for storage and phone state together
        // under request code 1. Below API 23 nothing is requested.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            if (Build.VERSION.SDK_INT >= 23) {
                requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE},1);
            }
            return false;
        }
        return true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout mainLayout = (FrameLayout)findViewById(R.id.content_frame);
        // The main content goes into the base layout's content_frame rather than being set as the
        // content view.
        getLayoutInflater().inflate(R.layout.content_main, mainLayout);


        // Menu items must be fetched before updateLoginMenu, which does nothing while
        // loginMenuItem is null.
        Menu nav_Menu = navigationView.getMenu();
        loginMenuItem = nav_Menu.findItem(R.id.nav_login);
        profileMenuItem = nav_Menu.findItem(R.id.nav_profile);
        suggestMenuItem = nav_Menu.findItem(R.id.nav_suggest);

        updateLoginMenu();


        AppState.isAppOpen = true;

        sessionManager = new ApiHelper(this);
        sessionManager.setupWindow(getWindow());

        fragmentManager = getSupportFragmentManager();

        navigationView.setNavigationItemSelectedListener(this);

        syncManager = new SyncManager(this, new SyncListener() {
            @Override
            public void onComplete() {
                // Nothing to do once syncing is done
            }
        });

        if (sessionManager.isNetworkAvailable()){
            checkAppVersion();
        }else {
            // Offline there is no version check, so syncing and the offline data load start at
            // once, along with the offline song list.
            syncManager.start();
            appHelper.loadOfflineData();
            setOfflineMode();
            loadOfflineSongs();
        }
        // Runs on both branches, without waiting for the version check to finish.
        showDashboard();
    }

    private void showDashboard(){
        openFragment(new DashboardFragment(), getResources().getString(R.string.dashboard), this.fragmentManager);
        navigationView.setCheckedItem(R.id.nav_home);
    }



    @Override
    protected void onResume() {
        // Refreshes the menu on each return, so it follows whatever AppState.isLogged holds when
        // the activity comes back to the front.
        updateLoginMenu();
        super.onResume();
    }

    private void updateLoginMenu(){
        if (loginMenuItem != null) {
            // The profile item is shown only when logged in, and the login item's title and icon
            // switch to logout.
            if (AppState.isLogged) {
                profileMenuItem.setVisible(true);
                loginMenuItem.setTitle(getResources().getString(R.string.logout));
                loginMenuItem.setIcon(getResources().getDrawable(R.mipmap.logout));
            } else {
                profileMenuItem.setVisible(false);
                loginMenuItem.setTitle(getResources().getString(R.string.login));
                loginMenuItem.setIcon(getResources().getDrawable(R.mipmap.login));
            }
        }
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        Fragment f;
        Intent intent;
        // Fragment items go through openFragment with their title string as tag; activity items
        // start a new screen and leave the fragment stack untouched.
        switch (item.getItemId()) {
            case R.id.nav_home:
                f = new DashboardFragment();
                openFragment(f, getString(R.string.dashboard),this.fragmentManager);
                break;
            case R.id.nav_favourite:
                f = new FavouriteFragment();
                openFragment(f, getString(R.string.favourite),this.fragmentManager);
                break;
            case R.id.nav_myplaylist:
                f = new MyPlaylistFragment();
                openFragment(f, getString(R.string.myplaylist),this.fragmentManager);
                break;
            case R.id.nav_playlist:
                f = new PlaylistFragment();
                openFragment(f, getString(R.string.playlist),this.fragmentManager);
                break;
            case R.id.nav_artist:
                f = new ArtistsFragment();
                openFragment(f, getString(R.string.artist),this.fragmentManager);
                break;
            case R.id.nav_albums:
                f = new AlbumsFragment();
                openFragment(f, getString(R.string.albums),this.fragmentManager);
                break;
            case R.id.nav_allsongs:
                f = new AllSongsFragment();
                openFragment(f, getString(R.string.all_songs),this.fragmentManager);
                break;
            case R.id.nav_downloads:
                // When permission is missing this opens nothing now; onRequestPermissionsResult
                // opens the Downloads fragment if the user grants it.
                if (checkStoragePermission()) {
                    f = new DownloadsFragment();
                    openFragment(f, getString(R.string.downloads), this.fragmentManager);
                }
                break;
            case R.id.nav_music_library:
                intent = new Intent(this, OfflineMusicActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_settings:
                intent = new Intent(this, SettingActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_profile:
                intent = new Intent(this, ProfileActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_suggest:
                intent = new Intent(this, SuggestionActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_login:
                sessionManager.handleLogin();
                break;
        }

        // The drawer closes for every item, and returning true marks the item as selected.
        DrawerLayout drawer = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    //region openFragment
    public void openFragment(Fragment fragment,String baseTag,FragmentManager fragmentManager){

        // Remove all fragments from stack
        for(int i = 0; i < fragmentManager.getBackStackEntryCount(); ++i) {
            fragmentManager.popBackStackImmediate();
        }

        // The tag doubles as the action bar title, so callers pass the screen's display string.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        // Non-dashboard screens are stacked. The dashboard, found by its tag, is detached rather
        // than removed so its instance is kept, the new fragment is added under baseTag, and the
        // back stack entry lets Back reverse both steps. For example, choosing Albums leaves the
        // dashboard detached and Albums shown with one stack entry.
        if(!baseTag.equals(getString(R.string.dashboard))) {
            int pos = fragmentManager.getBackStackEntryCount();
            List<Fragment> list = fragmentManager.getFragments();
            // The dashboard is the visible one once the stack is popped, and it is detached; it need
            // not be first in the fragment list, where a popped-back fragment goes last.
            Fragment currentFragment = fragmentManager.findFragmentByTag(getString(R.string.dashboard));
            transaction.detach(currentFragment);
            transaction.add(R.id.fragment, fragment, baseTag);
            transaction.addToBackStack(baseTag);
        }else{
            // The dashboard replaces whatever is in the container and gets no back stack entry, so
            // it is the root that Back ends on.
            transaction.replace(R.id.fragment, fragment, baseTag);
        }

        transaction.commit();
        getSupportActionBar().setTitle(baseTag);

        // Collapses an expanded player panel so the newly opened screen is visible.
        if(slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED)
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }
    //endregion



    public void checkAppVersion(){
        new CheckVersionTask(this, new ApiListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(String response, String responseCode, String message) {
                // Codes -1 and -2 are failures: -2 shows the returned message, -1 shows it under
                // an unauthorized access title, and neither starts syncing.
                if(responseCode.equals("-1")||responseCode.equals("-2")) {
                    if(responseCode.equals("-2")) {
                        sessionManager.showMessageDialog(message);
                    }else{
                        sessionManager.showErrorDialog(getString(R.string.error_unauth_access),message);
                    }
                }else {
                    String versionCode = "";
                    try {
                        // The installed versionCode is compared as a string against
                        // AppState.latestVersionCode. If the package lookup fails, the stack trace
                        // is printed and the initial value is used.
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        versionCode = String.valueOf(pInfo.versionCode);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }


                    // Sync and online loading start only when no update is required or the
                    // installed version already equals the latest; otherwise this callback leaves
                    // them unstarted.
                    if (!AppState.isUpdateRequired||AppState.latestVersionCode.equals(versionCode)) {
                        syncManager.start();
                        appHelper.loadOnlineData();

                    }

                }
            }
        }).execute();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back is consumed by the first open layer in this order: drawer, inherited dialog,
        // expanded player panel, then the fragment back stack.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }else if (dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }else if (slidingPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)){
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            int pos = this.fragmentManager.getBackStackEntryCount();
            if (pos != 0) {
                List<Fragment> list = this.fragmentManager.getFragments();

                // Before popping, the second last fragment in the manager's list is taken as the
                // screen Back returns to. For example, with Dashboard then Albums, it reads the
                // dashboard tag, sets it as title and checks the home item.
                String currentFragmentTag = list.get(list.size() - 2).getTag();
                if(currentFragmentTag.equals(getString(R.string.dashboard))||currentFragmentTag.equals(getString(R.string.home))||currentFragmentTag.equals(getString(R.string.categories))||currentFragmentTag.equals(getString(R.string.latest)))
                    navigationView.setCheckedItem(R.id.nav_home);

                getSupportActionBar().setTitle(currentFragmentTag);
                // The base implementation pops the back stack entry added in openFragment.
                super.onBackPressed();
            }else
            {
                // With an empty back stack, the user must confirm before the activity finishes.
                showExitDialog();
            }
        }
    }

    private void showExitDialog(){
        AlertDialog.Builder exitAlert;
        // The themed builder is used on API 21 and up; older versions get the default dialog
        // style.
        if(Build.VERSION.SDK_INT>=21){
            exitAlert = new AlertDialog.Builder(this, R.style.ThemeDialog);
        }else{
            exitAlert = new AlertDialog.Builder(this);
        }

        exitAlert.setTitle(getString(R.string.exit));
        exitAlert.setMessage(getString(R.string.sure_exit));
        exitAlert.setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        exitAlert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            // Cancel does nothing beyond the dialog's own dismissal.
            public void onClick(DialogInterface dialog, int which) { }
        });
        exitAlert.show();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // Request code 1 comes from checkStoragePermission, and grantResults[0] is the write
            // storage result. An empty array, as on a cancelled request, counts as denied and
            // shows the toast.
            case 1: {
                boolean isPermissionGranted = false;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    isPermissionGranted = true;
                    openFragment(new DownloadsFragment(), getString(R.string.downloads),this.fragmentManager);
                }
                if (!isPermissionGranted)
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.err_cannot_use_features), Toast.LENGTH_SHORT).show();

                break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        AppState.isAppOpen = false;

        //Close Service
        SimpleExoPlayer instance = PlayerService.player;
        // The service is told to stop only when a player exists and is not set to play, so music
        // that is playing keeps going after the activity is gone.
        if (instance != null && !instance.getPlayWhenReady()) {
            Intent intent = new Intent(getApplicationContext(), PlayerService.class);
            intent.setAction("action.ACTION_STOP");
            startService(intent);
        }

        super.onDestroy();
    }
}
