/*
 * Builds the shared activity_base layout, the drawer toggle and the player panel, whose buttons
 * send action intents to PlayerService. The panel shows the song in AppState.playQueue at playPos,
 * and PlayerService.player decides whether the button reads play or pause. Between onStart and
 * onStop the activity is registered on the event bus, and it redraws the panel on each sticky
 * Album event that PlayerService posts.
 */
package com.braverel.musicplayer;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.braverel.utils.ApiHelper;
import com.braverel.utils.AppState;
import com.braverel.utils.EventBusHelper;
import com.google.android.material.navigation.NavigationView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

import app.items.Album;
import app.items.Song;

/**
 * The shell every screen runs in: toolbar, drawer and the sliding player panel that drives
 * PlayerService. Subclasses inflate their own layout into content_frame.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Views from activity_base, found once in onCreate; BackActivity uses drawer, toolbar and
     * slidingPanel directly, so they are null until super.onCreate has run.
     */
    DrawerLayout drawer;
    Toolbar toolbar;
    NavigationView navigationView;
    SlidingUpPanelLayout slidingPanel;
    Dialog dialog;
    ApiHelper appHelper;
    TextView tvTitle, tvArtist, btnPlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        drawer = findViewById(R.id.drawer_layout);
        toolbar = findViewById(R.id.toolbar);
        navigationView = findViewById(R.id.nav_view);
        slidingPanel = findViewById(R.id.sliding_layout);
        tvTitle = findViewById(R.id.tv_player_title);
        tvArtist = findViewById(R.id.tv_player_artist);
        btnPlay = findViewById(R.id.iv_player_play);
        setSupportActionBar(toolbar);
        // The toggle links the drawer to the toolbar's navigation button; syncState sets its icon
        // to match whether the drawer is open or closed.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        appHelper = new ApiHelper(this);

        btnPlay.setOnClickListener(v -> sendAction("action.ACTION_TOGGLE"));
        findViewById(R.id.iv_player_next).setOnClickListener(v -> sendAction("action.ACTION_NEXT"));
        findViewById(R.id.iv_player_prev).setOnClickListener(v -> sendAction("action.ACTION_PREVIOUS"));
    }

    private void sendAction(String action) {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(action);
        // startService creates PlayerService if it is not running and hands the intent to its
        // onStartCommand; nothing is bound.
        startService(intent);
    }

    // shows the song in the panel without playing it
    public void loadSong(Song song, String from) {
        tvTitle.setText(song.getTitle());
        tvArtist.setText(song.getArtist());
        // With no player yet, or with a paused one, the button shows play.
        boolean playing = PlayerService.player != null && PlayerService.player.getPlayWhenReady();
        btnPlay.setText(playing ? R.string.pause : R.string.play);
        btnPlay.setActivated(playing);
        // A hidden panel comes back collapsed; a collapsed or expanded panel is left as it is.
        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN)
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    // the panel shows the queue's current song, and hides while the queue is empty
    private void refreshPanel() {
        // For example, with three songs playPos 2 shows the third song, while playPos 3, or 0 on
        // an empty queue, hides the panel.
        if (AppState.playPos < AppState.playQueue.size()) {
            loadSong(AppState.playQueue.get(AppState.playPos), "");
        } else {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }
    }

    public Boolean checkStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public void setOfflineMode() {
        AppState.isOnline = false;
    }

    // the device's songs become the queue
    public void loadOfflineSongs() {
        // Clearing the queue and resetting playPos to 0 makes the panel show the first device
        // song; if the device has none, refreshPanel hides the panel.
        AppState.playQueue.clear();
        AppState.playPos = 0;
        AppState.playQueue.addAll(getDeviceSongs(MediaStore.Audio.Media.IS_MUSIC + " != 0", null));
        AppState.currentQueueCategory = "offline";
        refreshPanel();
    }

    // the device's songs that match the selection, by title; they play from their files
    ArrayList<Song> getDeviceSongs(String selection, String[] args) {
        ArrayList<Song> songs = new ArrayList<>();
        // The column order fixes the cursor indexes below: 0 id, 1 title, 2 artist, 3 album, 4
        // duration, 5 file path.
        String[] columns = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA};
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                selection, args, MediaStore.Audio.Media.TITLE);
        // query may return null, and then the empty list is returned.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The url stays empty and the path is set, so PlayerService plays this song from
                // its file.
                Song song = new Song(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), "", cursor.getString(4));
                song.setPath(cursor.getString(5));
                songs.add(song);
            }
            cursor.close();
        }
        return songs;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button goes through onBackPressed, so BackActivity's rule of
        // collapsing the panel first applies to it too.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // If PlayerService has already posted an Album, registering delivers it here at once as a
        // sticky event.
        EventBusHelper.getBus().register(this);
        // the lists' fragments take the sticky "equaliser changed" event first: show the song anyway
        refreshPanel();
    }

    @Override
    protected void onStop() {
        EventBusHelper.getBus().unregister(this);
        super.onStop();
    }

    /**
     * The Album's fields are ignored, and any post just redraws the panel from AppState. MAIN mode
     * runs this on the UI thread, where views may be changed.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEqualiserChange(Album event) {
        refreshPanel();
    }
}
