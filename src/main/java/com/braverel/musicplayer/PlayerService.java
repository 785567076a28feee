/*
 * Plays AppState.playQueue through one static ExoPlayer that BaseActivity also reads. Playback is
 * driven by action intents to onStartCommand and by the end of each track. Each change to playback
 * is followed by a sticky empty Album, which makes BaseActivity redraw; stop releases the player
 * and nulls it.
 */
package com.braverel.musicplayer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.braverel.utils.AppState;
import com.braverel.utils.DownloadsDatabase;
import com.braverel.utils.EventBusHelper;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import app.items.Album;
import app.items.Song;

public class PlayerService extends Service implements Player.Listener {

    public static SimpleExoPlayer player;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null || intent.getAction() == null ? "" : intent.getAction();
        switch (action) {
            case "action.ACTION_PLAY":
                AppState.isNewQueue = false;
                play();
                break;
            case "action.ACTION_TOGGLE":
                if (player == null) {
                    play();
                } else {
                    player.setPlayWhenReady(!player.getPlayWhenReady());
                    changed();
                }
                break;
            case "action.ACTION_NEXT":
                move(1);
                break;
            case "action.ACTION_PREVIOUS":
                move(-1);
                break;
            case "action.ACTION_STOP":
                // stop releases the player first, so the stop in onDestroy finds it null and only
                // posts the event again.
                stop();
                stopSelf();
                break;
        }
        return START_NOT_STICKY;
    }

    // plays AppState.playQueue[playPos]: a device or downloaded song from its file, else from its url
    private void play() {
        if (AppState.playQueue.isEmpty()) return;
        if (player == null) {
            player = new SimpleExoPlayer.Builder(this).build();
            player.addListener(this);
        }
        // playPos must be inside the queue here; move keeps it there with its modulo.
        Song song = AppState.playQueue.get(AppState.playPos);
        // A non-empty path, as set by getDeviceSongs, plays from the file; an empty path falls
        // back to the url.
        player.setMediaItem(MediaItem.fromUri(song.getPath().isEmpty() ? song.getUrl() : song.getPath()));
        player.prepare();
        player.play();
        new DownloadsDatabase(this).addRecentSong(song);
        changed();
    }

    // steps through the queue, wrapping at either end
    private void move(int step) {
        int size = AppState.playQueue.size();
        if (size == 0) return;
        // Adding size keeps the value non-negative: with 3 songs, playPos 0 and step -1 give (0 -
        // 1 + 3) % 3 = 2, the last song.
        AppState.playPos = (AppState.playPos + step + size) % size;
        play();
    }

    private void stop() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        changed();
    }

    // the "equaliser changed" event: lists and the player panel redraw
    private void changed() {
        // The event is sticky, so a BaseActivity that registers later still gets the latest one;
        // the Album carries no data.
        EventBusHelper.getBus().postSticky(new Album("", "", "", "", ""));
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        // move(1) starts the next song and wraps to the first after the last; a one-song queue
        // replays it, since (0 + 1 + 1) % 1 = 0.
        if (state == Player.STATE_ENDED) move(1);
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }
}
