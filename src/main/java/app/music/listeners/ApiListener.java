/*
 * Reports a request's start, then its status, code and message.
 */
package app.music.listeners;

public interface ApiListener {
    void onStart();

    void onEnd(String status, String code, String message);
}
