package app.interfaces;

/**
 * Called by a song list adapter with the clicked row's position.
 */
public interface SongClickListener {
    void onSongClick(int position);

    // the adapter's list changed, e.g. a row was removed
    void onDismiss();
}
