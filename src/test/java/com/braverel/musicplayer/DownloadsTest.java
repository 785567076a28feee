/*
 * Tests song downloads. Picking "Download" in a row's popup menu saves the song, and the test
 * waits for the resulting toast. The Downloads screen is then expected to list only songs whose
 * .wav file exists under the app's temp folder on external storage, to filter them through the
 * toolbar search, and to play the local file. Storage permission is granted before Downloads is
 * opened, since the drawer opens that screen only once storage is allowed. The static helpers
 * search and layOut are also called from MusicLibraryTest.
 */
package com.braverel.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.braverel.utils.AppState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import app.adapters.LatestSongAdapter;
import app.items.Song;

/** Downloads. */
public class DownloadsTest extends AppTestBase {

    /** Types text into the screen's search box, as a user would (submit: presses search). */
    static void search(Activity activity, String text, boolean submit) {
        // The search item is looked up on the given activity's toolbar, so the helper works for
        // any screen that has that toolbar. Expanding the item opens the search box before its
        // text is set.
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, submit);
        idle();
    }

    /** Lays a list out on a phone screen, so its first rows are there to touch. */
    static void layOut(RecyclerView rows) {
        // A 720 by 1280 layout binds the first rows, so findViewHolderForAdapterPosition returns a
        // holder for them.
        rows.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 720, 1280);
    }

    private File tempDir() {
        // Gives the folder that the tests expect to hold the downloaded files named by song id:
        // "<app_name>/temp" under external storage.
        return new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name) + "/temp");
    }

    /** Picks "Download" in the menu of the row at position. */
    private Song download(RecyclerView rows, int position) {
        // The toast count is read before the tap. Waiting for it to grow covers both outcomes, the
        // "downloaded" toast or the download error toast.
        int toasts = ShadowToast.shownToastCount();
        layOut(rows);
        rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iv_row_action).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Robolectric does not show popup menus, so the menu's click listener is called directly
        // with item id 1.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(1));
        waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        // Returns the song at that row so the caller knows its id and title.
        return ((LatestSongAdapter) rows.getAdapter()).getItem(position);
    }

    private void openDownloads() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(R.id.nav_downloads);
        waitUntil(() -> list(R.id.rv_song_by_cat).getAdapter() != null);
    }

    @Test
    public void downloadedSongsAreListedFilteredAndPlayFromTheirFile() {
        startApp();
        pick(R.id.nav_allsongs);
        waitUntil(() -> list(R.id.rv_latest).getAdapter().getItemCount() > 0);
        download(list(R.id.rv_latest), 0);
        Song second = download(list(R.id.rv_latest), 1);
        assertEquals(activity.getString(R.string.downloaded), ShadowToast.getTextOfLatestToast());

        openDownloads();
        RecyclerView rows = list(R.id.rv_song_by_cat);
        assertEquals(2, rows.getAdapter().getItemCount());
        // The test expects typing the second song's title, without submitting, to leave exactly
        // one row.
        search(activity, second.getTitle(), false);
        waitUntil(() -> rows.getAdapter().getItemCount() == 1);
        tapRow(rows, 0);
        runService();
        // The player must be given the absolute path of the file, for example <temp>/<id>.wav,
        // rather than the server URL.
        assertEquals(new File(tempDir(), second.getId() + ".wav").getAbsolutePath(),
                PlayerService.player.getCurrentMediaItem().playbackProperties.uri.toString());
        assertEquals(second.getId(), AppState.playQueue.get(AppState.playPos).getId());
    }

    @Test
    public void onlySongsWhoseFileIsThereAreListed() throws Exception {
        startApp();
        pick(R.id.nav_allsongs);
        waitUntil(() -> list(R.id.rv_latest).getAdapter().getItemCount() > 0);
        Song gone = download(list(R.id.rv_latest), 0);
        // the user deletes the file; then the folder cannot be made, so a download fails
        File dir = tempDir();
        // The file is deleted first, because File.delete removes a directory only when it is
        // empty. Creating a plain file at the directory's path then stops the folder from being
        // made, so the next download fails.
        new File(dir, gone.getId() + ".wav").delete();
        dir.delete();
        dir.createNewFile();
        download(list(R.id.rv_latest), 1);
        assertEquals(activity.getString(R.string.err_download), ShadowToast.getTextOfLatestToast());

        openDownloads();
        // The first song's file is gone and the second song failed, so the list is empty and shows
        // the "no songs found" message.
        assertEquals(0, list(R.id.rv_song_by_cat).getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.err_no_songs_found),
                ((TextView) view(R.id.tv_empty_msg)).getText().toString());
    }

    @Test
    public void idsSharingDigitsAreListedOnceAndAReopenedListPlaysTheTappedRow() {
        startApp();
        // The category screen is built directly with category extras for id "4", whose ten songs
        // include ids 3 and 33.
        SongByCatActivity ambient = Robolectric.buildActivity(SongByCatActivity.class, new Intent(activity, SongByCatActivity.class)
                .putExtra("type", activity.getString(R.string.categories)).putExtra("id", "4").putExtra("name", "Ambient")).setup().get();
        RecyclerView songs = ambient.findViewById(R.id.rv_song_by_cat);
        waitUntil(() -> songs.getAdapter().getItemCount() == 10);
        download(songs, 0); // id 3
        download(songs, 6); // id 33, file 33.wav
        openDownloads();
        // The ids are sorted because the listed order is not fixed. Each of "3" and "33" must
        // appear exactly once.
        LatestSongAdapter listed = (LatestSongAdapter) list(R.id.rv_song_by_cat).getAdapter();
        String[] ids = {listed.getItem(0).getId(), listed.getItem(1).getId()};
        Arrays.sort(ids);
        assertEquals("[3, 33]", Arrays.toString(ids));
        // Finds whichever row holds id 33, so that its own file is the one played.
        int row = listed.getItem(0).getId().equals("33") ? 0 : 1;
        tapRow(list(R.id.rv_song_by_cat), row);
        runService();
        assertEquals(new File(tempDir(), "33.wav").getAbsolutePath(), PlayerService.player.getCurrentMediaItem().playbackProperties.uri.toString());

        // After a third download, a newly created DownloadActivity must list three rows. Tapping
        // row 2 must play that row's song from its file, with the queue pointing at the same song.
        download(songs, 1);
        RecyclerView reopened = Robolectric.buildActivity(DownloadActivity.class).setup().get().findViewById(R.id.rv_song_by_cat);
        waitUntil(() -> reopened.getAdapter().getItemCount() == 3);
        tapRow(reopened, 2);
        runService();
        String id = ((LatestSongAdapter) reopened.getAdapter()).getItem(2).getId();
        assertEquals(id, AppState.playQueue.get(AppState.playPos).getId());
        assertEquals(new File(tempDir(), id + ".wav").getAbsolutePath(), PlayerService.player.getCurrentMediaItem().playbackProperties.uri.toString());
    }
}
