package com.braverel.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braverel.utils.AppState;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void onlineStartShowsTheDashboardWithHomeRows() {
        startApp();
        assertEquals(10, list(R.id.rv_home_songs).getAdapter().getItemCount());
        assertEquals("Home", activity.getSupportActionBar().getTitle());
        tapRow(list(R.id.rv_home_songs), 1);
        runService();
        assertEquals(1, AppState.playPos);
        assertTrue(PlayerService.player.getPlayWhenReady());
        assertEquals(AppState.playQueue.get(1).getUrl(),
                PlayerService.player.getCurrentMediaItem().playbackProperties.uri.toString());
    }
}
