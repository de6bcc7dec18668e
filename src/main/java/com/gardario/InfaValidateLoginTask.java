/*
 * Sends the entered username and password as query parameters in one GET to the configured sign-in
 * address, then turns the JSON array it answers with into UserAccountModel objects. Every outcome
 * reaches the LoginTaskResponse from doInBackground. A non-200 status, a network or JSON error, or
 * an empty array goes to onLoginFailed, and one or more accounts go to onLoginSuccess. The
 * constructor reads the address once, so the Context is needed only when the task is built.
 */
package com.gardario;

import android.content.Context;
import android.os.AsyncTask;

import com.mmedia.tivimate.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * Asks the sign-in service (the login_url setting) for the user's accounts on a background thread
 * and hands them, or the reason of a refusal, to the LoginTaskResponse.
 */
public class InfaValidateLoginTask extends AsyncTask<Void, Void, Void> {
    private final String loginUrl;
    private final LoginTaskResponse response;
    private final UserAccountModel user;

    public InfaValidateLoginTask(Context context, LoginTaskResponse response, UserAccountModel user) {
        this.loginUrl = context.getString(R.string.login_url);
        this.response = response;
        this.user = user;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(loginUrl
                    + "?username=" + URLEncoder.encode(user.username, "UTF-8")
                    + "&password=" + URLEncoder.encode(user.password, "UTF-8")).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                InputStream error = connection.getErrorStream();
                // When the server sends an error body, that body becomes the refusal reason;
                // otherwise the HTTP status text does.
                response.onLoginFailed(error == null ? connection.getResponseMessage() : read(error));
                return null;
            }
            JSONArray accounts = new JSONArray(read(connection.getInputStream()));
            ArrayList<UserAccountModel> validUsers = new ArrayList<>();
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                UserAccountModel model = new UserAccountModel();
                // Each account keeps the name typed at login, since the service's entries carry no
                // name of their own.
                model.accountName = user.accountName;
                model.accountType = account.getString("type");
                model.url = account.getString("url");
                model.username = account.getString("username");
                model.password = account.getString("password");
                // optString gives an empty string instead of throwing when m3u_url or epg_url is
                // absent. The four getString fields are required, and a missing one fails the
                // whole login through JSONException.
                model.m3uUrl = account.optString("m3u_url");
                model.m3uEpgUrl = account.optString("epg_url");
                validUsers.add(model);
            }
            if (validUsers.isEmpty()) {
                response.onLoginFailed("No accounts found");
            } else {
                response.onLoginSuccess(validUsers);
            }
        } catch (IOException | JSONException e) {
            response.onLoginFailed(e.getMessage());
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        // The \A delimiter matches only the start of input, so a single next() returns the whole
        // stream; an empty stream has no token and yields an empty string.
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }
}
