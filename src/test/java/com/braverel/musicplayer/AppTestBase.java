package com.braverel.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.braverel.utils.ApiHelper;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.braverel.utils.AppState;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import app.items.User;
import musicserver.MusicServer;

/**
 * Runs the app as a user would: the music server stand-in, the network on, MainActivity started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static MusicServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected PlayerService service;

    @BeforeClass
    public static void startServer() {
        // Port 0 lets the system pick a free port, which is read back through port().
        server = MusicServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void freshState() {
        // static state outlives a test in Robolectric's sandbox
        AppState.playQueue.clear();
        AppState.playPos = 0;
        AppState.currentQueueCategory = "";
        AppState.isNewQueue = false;
        AppState.isOnline = true;
        AppState.isLogged = false;
        AppState.user = new User("", "", "");
        AppState.isUpdateRequired = false;
        AppState.latestVersionCode = "";
        AppState.searchText = "";
        AppState.albums.clear();
        AppState.artists.clear();
        // the test songs are short: a player without the service's end-of-song listener holds the song
        // a test looks at (and one left by an earlier test can't step this test's queue)
        if (PlayerService.player != null) PlayerService.player.release();
        PlayerService.player = new SimpleExoPlayer.Builder(RuntimeEnvironment.getApplication()).build();
        // commit, not apply, so the URL is written before the app reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(ApiHelper.PREFS, Context.MODE_PRIVATE).edit()
                .putString(ApiHelper.KEY_SERVER_URL, "http://127.0.0.1:" + server.port() + "/").commit();
        setNetwork(true);
    }

    protected static void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how "no connection" looks to the app.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Saves a login as the login screen does. */
    protected static void logIn(String id, String name, String email) {
        new ApiHelper(RuntimeEnvironment.getApplication()).saveUser(new User(id, name, email));
    }

    /** Starts MainActivity and, online, waits until the home rows are filled. */
    protected MainActivity startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        if (new ApiHelper(activity).isNetworkAvailable()) {
            // Offline the home rows are not loaded from the server, so there is nothing to wait
            // for.
            waitUntil(() -> list(R.id.rv_home_songs).getAdapter() != null);
        }
        idle();
        return activity;
    }

    /** Runs the main looper (AsyncTask, okhttp and the player answer on other threads) until done. */
    protected static void waitUntil(Callable<Boolean> done) {
        // 500 rounds, each of 10 ms on Robolectric's clock and about 10 ms of real sleep: roughly
        // 5 s before failing.
        for (int i = 0; i < 500; i++) {
            // the player's thread follows Robolectric's clock: let it run
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // An exception, such as a view or adapter not there yet, counts as not done.
                if (done.call()) return;
            } catch (Exception e) {
                // not there yet
            }
            pause();
        }
        // Fails the test with "timed out".
        assertTrue("timed out", false);
    }

    /** Lets tasks that should not have been started have their time. */
    protected static void settle() {
        // About 300 ms of real time. The caller then checks that nothing late changed the screen.
        for (int i = 0; i < 30; i++) {
            idle();
            pause();
        }
    }

    private static void pause() {
        try {
            Thread.sleep(10); // real time: SystemClock.sleep only moves Robolectric's clock
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the intents sent to PlayerService on to it, as Android would. */
    protected void runService() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // One service per test, made only when the first intent arrives.
            if (service == null) service = Robolectric.buildService(PlayerService.class).create().get();
            // Robolectric only records startService, so the intent is delivered by hand.
            service.onStartCommand(intent, 0, 0);
            idle();
        }
    }

    /** Starts the screen the app asked for, as Android would. */
    protected static <T extends Activity> T next(Class<T> screen) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails if another screen was started. With none started the intent is null and this
        // throws.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T started = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return started;
    }

    /** Picks a drawer item as a tap on it would. */
    protected void pick(int navId) {
        MenuItem item = activity.navigationView.getMenu().findItem(navId);
        activity.onNavigationItemSelected(item);
        idle();
    }

    /** The last visible fragment: the one on top of the screen. */
    protected Fragment top() {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // From the last added, so a fragment pushed on top wins over the one below it.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i).isVisible()) return fragments.get(i);
        }
        return null;
    }

    /** The view with that id in the top fragment, else in the activity. */
    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        Fragment f = top();
        View v = f != null && f.getView() != null ? f.getView().findViewById(id) : null;
        // The cast is unchecked: a wrong T throws ClassCastException at the caller.
        return (T) (v != null ? v : activity.findViewById(id));
    }

    protected RecyclerView list(int id) {
        return view(id);
    }

    /** Lays a list out and taps the row at position, as a finger would. */
    protected static void tapRow(RecyclerView list, int position) {
        // A detached list has no size. A fixed 720 x 1280 lets its rows be laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        list.scrollToPosition(position);
        // scrollToPosition takes effect only at the next layout.
        list.layout(0, 0, 720, 1280);
        // Throws if the row at position was not laid out.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // 50 ms between down and up keeps it a tap, not a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
