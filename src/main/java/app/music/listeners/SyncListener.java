/*
 * One callback, onComplete, with no arguments and no result.
 */
package app.music.listeners;

public interface SyncListener {
    void onComplete();
}
