package app.albums;

/**
 * Every song, newest first: the latest list.
 */
public class AllSongsFragment extends LatestFragment {
}
