package com.braverel.utils;

import android.content.Context;

import app.music.listeners.SyncListener;

/**
 * Refreshes the saved login from the server when online (the ApiHelper has loaded it into AppState; offline it
 * stays as saved), then calls onComplete().
 */
public class SyncManager {
    private ApiHelper apiHelper;
    private SyncListener listener;

    public SyncManager(Context context, SyncListener listener) {
        this.apiHelper = new ApiHelper(context);
        this.listener = listener;
    }

    public void start() {
        // With no network or no login there is nothing to refresh, but the caller still gets
        // onComplete.
        if (!apiHelper.isNetworkAvailable() || !AppState.isLogged) {
            listener.onComplete();
            return;
        }
        new ApiTask(ApiHelper.buildRequest("profile", 0, "", "", "", "", "", "", "", "", "", "", "", "", "",
                AppState.user.getId(), "", null)) {
            @Override
            protected void onPostExecute(String status) {
                // "1" saves the fresh user and "-1" clears the login. Any other code keeps the
                // saved one. onComplete follows in every case.
                if (code().equals("1")) {
                    apiHelper.saveUser(user(json.optJSONObject("user")));
                } else if (code().equals("-1")) {
                    apiHelper.clearUser();
                }
                listener.onComplete();
            }
        }.execute();
    }
}
