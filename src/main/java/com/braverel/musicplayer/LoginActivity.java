/*
 * Each tap on the login button builds a new ApiTask from the two fields' current text and executes
 * it. That task's onPostExecute then handles the outcome according to the response's code.
 */
package com.braverel.musicplayer;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.braverel.utils.ApiHelper;
import com.braverel.utils.ApiTask;

/**
 * The login screen: posts the email and password; on success the user is saved and the screen closes.
 */
public class LoginActivity extends AppCompatActivity {

    EditText emailText, passwordText;
    ApiHelper apiHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        apiHelper = new ApiHelper(this);
        emailText = findViewById(R.id.et_login_email);
        passwordText = findViewById(R.id.et_login_password);
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        // Email and password fill two positions of buildRequest's arguments; the other text slots
        // stay empty.
        new ApiTask(ApiHelper.buildRequest("login", 0, "", "", "", "", "", "", "", "",
                emailText.getText().toString(), passwordText.getText().toString(), "", "", "", "", "", null)) {
            @Override
            protected void onPostExecute(String status) {
                if (code().equals("1")) {
                    // The User built from the response's "user" object is passed to saveUser, and
                    // only then is the screen closed.
                    apiHelper.saveUser(user(json.optJSONObject("user")));
                    LoginActivity.this.finish();
                } else {
                    // Otherwise a status of "1" shows the server's message, and any other status,
                    // for example "0", shows the err_server text.
                    apiHelper.showMessageDialog(status.equals("1") ? message() : getString(R.string.err_server));
                }
            }
        }.execute();
    }
}
