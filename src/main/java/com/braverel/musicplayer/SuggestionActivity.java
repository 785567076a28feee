/*
 * Trims the typed text and stops blank input with a toast before any request, then posts the text
 * as a "suggestion" with the saved user's id. The server's reply picks the dialog, and the field
 * is cleared only when the reply's code is "1".
 */
package com.braverel.musicplayer;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.braverel.utils.ApiHelper;
import com.braverel.utils.ApiTask;
import com.braverel.utils.AppState;

/**
 * Sends the user's suggestion to the server and shows its answer.
 */
public class SuggestionActivity extends BackActivity {

    EditText suggestionText;
    ApiHelper apiHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent(R.layout.activity_suggestion, getString(R.string.suggestion));
        apiHelper = new ApiHelper(this);
        suggestionText = findViewById(R.id.et_suggestion);
        findViewById(R.id.btn_suggestion_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        String message = suggestionText.getText().toString().trim();
        if (message.isEmpty()) {
            Toast.makeText(this, getString(R.string.err_suggestion_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        // The text fills the message slot and the user id its own slot; every other slot is empty.
        // onPostExecute runs back on the main thread, so it can touch the dialogs and the field.
        new ApiTask(ApiHelper.buildRequest("suggestion", 0, "", "", "", "", "", "", "", "", "", "", message, "", "",
                AppState.user.getId(), "", null)) {
            @Override
            protected void onPostExecute(String status) {
                // Code "-1" shows the unauthorized-access error with the server's own message.
                if (code().equals("-1")) {
                    apiHelper.showErrorDialog(getString(R.string.error_unauth_access), message());
                } else {
                    if (code().equals("1")) {
                        suggestionText.setText("");
                    }
                    // status is "1" only when JSON came back, so a failed post shows the generic
                    // server error.
                    apiHelper.showMessageDialog(status.equals("1") ? message() : getString(R.string.err_server));
                }
            }
        }.execute();
    }
}
