/*
 * Lays out activity_profile under BackActivity's toolbar, then sends a "profile" request with
 * AppState.user's id and fills the name and email views from the response. AppState.user must be
 * set before this screen is created.
 */
package com.braverel.musicplayer;

import android.os.Bundle;
import android.widget.TextView;

import com.braverel.utils.ApiHelper;
import com.braverel.utils.ApiTask;
import com.braverel.utils.AppState;

import app.items.User;

/**
 * The logged-in user's details, as the server has them.
 */
public class ProfileActivity extends BackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent(R.layout.activity_profile, getString(R.string.profile));
        final ApiHelper apiHelper = new ApiHelper(this);
        new ApiTask(ApiHelper.buildRequest("profile", 0, "", "", "", "", "", "", "", "", "", "", "", "", "",
                AppState.user.getId(), "", null)) {
            @Override
            protected void onPostExecute(String status) {
                // Code "1" fills the fields, code "-1" shows an error dialog with the server's
                // message, and any other code falls through to a message dialog.
                if (code().equals("1")) {
                    User user = user(json.optJSONObject("user"));
                    ((TextView) findViewById(R.id.tv_profile_name)).setText(user.getName());
                    ((TextView) findViewById(R.id.tv_profile_email)).setText(user.getEmail());
                } else if (code().equals("-1")) {
                    apiHelper.showErrorDialog(getString(R.string.error_unauth_access), message());
                } else {
                    // Here a status of "1" shows the server's message, and any other status shows
                    // the err_server text.
                    apiHelper.showMessageDialog(status.equals("1") ? message() : getString(R.string.err_server));
                }
            }
        }.execute();
    }
}
