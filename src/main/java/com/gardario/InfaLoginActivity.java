/*
 * Login and account-setup screen. The user enters an account name, username and password, an
 * InfaValidateLoginTask checks them, and each account it reports valid is saved through
 * InfaDBHelper as a tvg source plus a playlist. Once all are saved, the "inited" preference is set
 * and the app restarts into MainActivity with the guide-update flag raised for
 * InfaHelper.updateGuide. On later launches onCreate forwards straight to MainActivity unless the
 * intent carries addAccount. One message banner reports progress and errors; showMessage and
 * hideMessageLater share the pendingHide runnable, so a new message can cancel an older one's
 * timed hide.
 */
package com.gardario;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import mel.tvplayer.tv.ui.MainActivity;

public class InfaLoginActivity extends Activity implements View.OnFocusChangeListener, View.OnClickListener, LoginTaskResponse {
    public static String INFA_LOGIN_PREF = "infaLoginPref";
    Button btn_login;
    EditText et_username, et_password, etAccountName;
    LinearLayout loginFormContainer, multiAccountContainer;
    Button btnAddAccount;
    FrameLayout messageContainer;
    TextView messageText;
    InfaDBHelper dbHelper;
    private static final int MESSAGE_TYPE_NORMAL = 0;
    private static final int MESSAGE_TYPE_ERROR = 1;
    private static final int MESSAGE_TYPE_SUCCESS = 2;
    /**
     * While true, the multi-account panel stays hidden, the form is shown from the start and back
     * always leaves the screen.
     */
    private static boolean IS_SINGLE_APP = true;
    ArrayList<InfaMUDBHelper.UserModel> userModelArrayList;
    /**
     * The last scheduled banner hide, kept so showMessage can cancel it before it fires.
     */
    private Runnable pendingHide;

    public static String PK_USERNAME = "LU.USERNAME";
    public static String PK_STATUS = "LU.ACCOUNT.STATUS";
    public static String PK_EXPIRY = "LU.EXPIRY.DATE";
    public static String PK_IS_TRIAL = "LU.IS.TRIAL";
    public static String PK_ACTIVE_CONNECTIONS = "LU.ACTIVE.CONNECTIONS";
    public static String PK_CREATED_AT = "LU.CREATED.AT";
    public static String PK_MAX_CONNECTIONS = "LU.MAX.CONNECTIONS";
    public static String PK_PLAYLIST_ID = "LU.PLAYLIST.ID";

    private boolean getInfaInit() {
        SharedPreferences sp = getSharedPreferences(INFA_LOGIN_PREF, MODE_PRIVATE);
        return sp.getBoolean("inited", false);
    }

    /**
     * Clears and disables the inputs, then runs two 300 ms scale animations together: the form
     * shrinks to its centre and is set GONE when it ends, while the account panel is made visible
     * as it grows. Fill-after keeps each view at its final scale.
     */
    private void hideLoginForm() {

        etAccountName.setText("");
        et_username.setText("");
        et_password.setText("");

        toggleInputFields(false);

        final Animation animationShow = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        animationShow.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                multiAccountContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animationShow.setFillEnabled(true);
        animationShow.setFillAfter(true);
        animationShow.setDuration(300);

        final Animation animationHide = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        animationHide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                loginFormContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animationHide.setFillEnabled(true);
        animationHide.setFillAfter(true);
        animationHide.setDuration(300);

        loginFormContainer.startAnimation(animationHide);
        multiAccountContainer.startAnimation(animationShow);
    }

    /**
     * The collapse starts 2000 ms from now. The pivot at y 0 shrinks the banner toward its top
     * edge, and setting it GONE at the end is what lets the next showMessage scale it in again.
     */
    private void hideMessageLater() {
        messageContainer.postDelayed(pendingHide = new Runnable() {
            @Override
            public void run() {

                Animation scaleDown = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .0f);
                scaleDown.setFillAfter(true);
                scaleDown.setDuration(200);
                scaleDown.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        messageContainer.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                messageContainer.startAnimation(scaleDown);
            }
        }, 2000);
    }

    // Schedules a restart into MainActivity and kills the current process
    private void jump() {

        // commit writes synchronously, which matters because the process is killed a few lines
        // below, where an asynchronous write could be lost. InfaHelper.updateGuide checks this
        // flag after the restart.
        SharedPreferences sp = getSharedPreferences(INFA_LOGIN_PREF, MODE_PRIVATE);
        sp.edit().putBoolean("infa_guide_update", true).commit();

        // FLAG_CANCEL_CURRENT replaces any pending intent still held under request code 123456, so
        // repeated calls leave only one restart. The alarm is set before the kill so that the
        // system, not this process, starts MainActivity 100 ms later.
        PendingIntent mPendingIntent = PendingIntent.getActivity(InfaLoginActivity.this, 123456, new Intent(InfaLoginActivity.this, MainActivity.class),
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100,
                mPendingIntent);
        Process.killProcess(Process.myPid());
    }

    private void setInfaInit() {
        SharedPreferences sp = getSharedPreferences(INFA_LOGIN_PREF, MODE_PRIVATE);
        // Committed synchronously for the same reason as in jump, which follows it directly in
        // onLoginSuccess.
        sp.edit().putBoolean("inited", true).commit();
    }

    /**
     * The EPG source is saved first so its id can be linked as the playlist's main tvg source. If
     * that id is not positive, the column is left unset (NULL). Returns false when the playlist
     * could not be saved.
     */
    private boolean setM3uUser(final UserAccountModel user) {
        ContentValues epgContentValue = new ContentValues();
        epgContentValue.put("name", user.accountName + ".epg");
        epgContentValue.put("url", user.m3uEpgUrl);
        epgContentValue.put("time_offset", 0);
        // When the url is already saved, setEpg returns the existing id, so adding the same
        // account again links to the same source row.
        int epgId = dbHelper.setEpg(epgContentValue);
        // Counted before the insert below: with 0 playlists saved, the new one gets
        // use_default_as_main_tvg_source 1; with 1 or more it gets 0.
        int playlistCount = dbHelper.getPlaylistCount();
        Log.d("Infa-log", "Playlist count : "+playlistCount);


        ContentValues cv = new ContentValues();
        cv.put("name", user.accountName);
        cv.put("url", user.m3uUrl);
        cv.put("is_vod", 0);
        cv.put("is_enabled", 1);
        cv.put("auto_update", 1);
        cv.put("include_vod", 1);
        cv.put("is_expanded", 1);
        cv.put("channel_count", 0);
        cv.put("tvg_urls", "");
        cv.put("tvg_shift", 0);
        cv.put("is_visible_in_all_channels", 1);
        cv.put("is_visible_in_all_favorites", 1);
        cv.put("logos_priority", 1);
        cv.put("prev_groups_sorting", 1);
        cv.put("groups_sorting", 1);
        if (epgId > 0) {
            cv.put("main_tvg_source_id", epgId);
        }
        cv.put("use_default_as_main_tvg_source", playlistCount > 0? 0 : 1);
        cv.put("use_default_as_additional_tvg_source",0);
        int res = dbHelper.setPlaylist(cv);
        // Failure shows an error banner; the caller then stops before marking setup done.
        if(res<0){
            showMessage(MESSAGE_TYPE_ERROR,"Unknown Error While Saving Account!");
            hideMessageLater();
        }
        return res >= 0;
    }
    /**
     * Works like setM3uUser, except that both urls are built from the server url and the
     * credentials: the guide from xmltv.php and the playlist from get.php as m3u_plus with ts
     * output. Uri.encode percent-encodes the username and password, so characters such as '$', '@'
     * or '&' cannot break the query string.
     */
    private boolean setXCUser(final UserAccountModel user) {
        ContentValues epgContentValue = new ContentValues();
        epgContentValue.put("name", user.accountName + ".epg");
        epgContentValue.put("url", user.url + "/xmltv.php?username=" + Uri.encode(user.username) + "&password=" + Uri.encode(user.password));
        epgContentValue.put("time_offset", 0);
        int epgId = dbHelper.setEpg(epgContentValue);
        int playlistCount = dbHelper.getPlaylistCount();
        Log.d("Infa-log", "Playlist count : "+playlistCount);


        ContentValues cv = new ContentValues();
        cv.put("name", user.accountName);
        cv.put("url", user.url + "/get.php?username=" + Uri.encode(user.username) + "&password=" + Uri.encode(user.password) + "&type=m3u_plus&output=ts");
        cv.put("is_vod", 0);
        cv.put("is_enabled", 1);
        cv.put("auto_update", 1);
        cv.put("include_vod", 1);
        cv.put("is_expanded", 1);
        cv.put("channel_count", 0);
        cv.put("tvg_urls", "");
        cv.put("tvg_shift", 0);
        cv.put("is_visible_in_all_channels", 1);
        cv.put("is_visible_in_all_favorites", 1);
        cv.put("logos_priority", 1);
        cv.put("prev_groups_sorting", 1);
        cv.put("groups_sorting", 1);
        if (epgId > 0) {
            cv.put("main_tvg_source_id", epgId);
        }
        cv.put("use_default_as_main_tvg_source", playlistCount > 0? 0 : 1);
        cv.put("use_default_as_additional_tvg_source",0);
        // A row id of 0 or more counts as saved; only the -1 failure value triggers the error
        // banner.
        int res = dbHelper.setPlaylist(cv);
        if(res<0){
            showMessage(MESSAGE_TYPE_ERROR,"Unknown Error While Saving Account!");
            hideMessageLater();
        }
        return res >= 0;
    }

    /**
     * Mirror of hideLoginForm: the account panel scales out and the form scales in.
     */
    private void showLoginForm() {
        final Animation animationShow = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        animationShow.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                loginFormContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animationShow.setFillEnabled(true);
        animationShow.setFillAfter(true);
        animationShow.setDuration(300);


        final Animation animationHide = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        animationHide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                multiAccountContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animationHide.setFillEnabled(true);
        animationHide.setFillAfter(true);
        animationHide.setDuration(300);

        // Enabling also clears the three inputs, so the form always opens empty.
        toggleInputFields(true);

        multiAccountContainer.startAnimation(animationHide);
        loginFormContainer.startAnimation(animationShow);


    }
    /**
     * Background alpha 0xd7 keeps each colour slightly translucent. The text is set through post,
     * so it is applied on the view's message queue. The scale-in runs only when the banner is
     * GONE, so a new message over a visible one changes only its colour and text. An earlier
     * message's pending hide is cancelled, so it cannot collapse this one.
     */
    private void showMessage(int messageType,String message){
        messageContainer.removeCallbacks(pendingHide);

        switch (messageType){
            case MESSAGE_TYPE_ERROR:
                messageContainer.setBackgroundColor(Color.parseColor("#d7690615"));
                break;
            case MESSAGE_TYPE_NORMAL:
                messageContainer.setBackgroundColor(Color.parseColor("#d7615701"));
                break;
            case MESSAGE_TYPE_SUCCESS:
                messageContainer.setBackgroundColor(Color.parseColor("#d7037002"));
                break;
            // Any other type keeps the banner's previous background colour.
            default:
                break;
        }

        messageText.post(new Runnable() {
            @Override
            public void run() {
                messageText.setText(message);
            }
        });

        if(messageContainer.getVisibility()==View.GONE){
            final Animation scaleUp = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .0f);
            scaleUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    messageContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            scaleUp.setFillAfter(true);
            scaleUp.setDuration(300);
            messageContainer.startAnimation(scaleUp);
        }
    }

    @Override
    public void onBackPressed() {
        // Back returns from the form to the account panel only in multi-account mode; otherwise
        // the activity handles it as usual.
        if (loginFormContainer.getVisibility() == View.VISIBLE && !IS_SINGLE_APP) hideLoginForm();
        else super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == btn_login) {
            // Inputs are disabled first, so the button cannot start a second validation while one
            // runs. The empty-field branch below and onLoginFailed re-enable them, which also
            // clears their text.
            toggleInputFields(false);
            String user = et_username.getText().toString();
            String pass = et_password.getText().toString();
            String accountName = etAccountName.getText().toString();
            if (user.isEmpty() || pass.isEmpty() || accountName.isEmpty()) {
                showMessage(MESSAGE_TYPE_ERROR,"Please fill all fields.");
                hideMessageLater();
                toggleInputFields(true);
            }
            else {
                UserAccountModel accountModel = new UserAccountModel();
                accountModel.setAccountName(accountName);
                accountModel.setUsername(user);
                accountModel.setPassword(pass);
                showMessage(MESSAGE_TYPE_NORMAL,"Validating login details. Please wait...");
                // The activity serves as both the context and the LoginTaskResponse that receives
                // onLoginSuccess or onLoginFailed.
                new InfaValidateLoginTask(this, this, accountModel).execute();
            }
        } else if (view == btnAddAccount) {
            showLoginForm();
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Once setup is done, launches skip this screen unless they come from
        // InfaHelper.infaOnClick, which sets addAccount.
        if (getInfaInit() && !getIntent().getBooleanExtra("addAccount",false)){
            Intent intent = new Intent(this,MainActivity.class);
            finish();
            startActivity(intent);
        }
        dbHelper = new InfaDBHelper(getApplicationContext());
        // The layout is looked up by name at run time rather than through a generated resource id,
        // and the views below are found by their tags rather than their ids.
        int resId = getResources().getIdentifier("activity_infa_routing", "layout", getPackageName());
        View loginView = getLayoutInflater().inflate(resId, null);
        setContentView(loginView);


        et_username = loginView.findViewWithTag("1");
        et_password = loginView.findViewWithTag("2");
        btn_login = loginView.findViewWithTag("3");
        btnAddAccount = loginView.findViewWithTag("btn_add_account");
        multiAccountContainer = loginView.findViewWithTag("multi_account_container");
        loginFormContainer = loginView.findViewWithTag("login_form_container");
        messageContainer = loginView.findViewWithTag("4");
        messageText = loginView.findViewWithTag("5");
        etAccountName = loginView.findViewWithTag("etAccountName");

        // Without a touchscreen, focus is the only sign of the selected control. The three fields
        // and the login button therefore grow to full size when focused and shrink back to 90%
        // when focus leaves.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
            et_username.setOnFocusChangeListener(this);
            et_password.setOnFocusChangeListener(this);
            etAccountName.setOnFocusChangeListener(this);
            btn_login.setOnFocusChangeListener(this);
            et_username.clearFocus();
        }

        btn_login.setOnClickListener(this);
        btnAddAccount.setOnClickListener(this);

        if (IS_SINGLE_APP) {
            multiAccountContainer.setVisibility(View.GONE);
            loginFormContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            scaleView(view, 0.9f, 1f);
        } else {
            scaleView(view, 1f, 0.9f);
        }
    }

    @Override
    public void onLoginFailed(final String failureMessage) {

        // The task may call back off the main thread, so the view changes are posted to the UI
        // thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMessage(MESSAGE_TYPE_ERROR,"Login Failed! : "+failureMessage);
                hideMessageLater();
                toggleInputFields(true);
            }
        });
    }

    @Override
    public void onLoginSuccess(final ArrayList<UserAccountModel> validUsers) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMessage(MESSAGE_TYPE_SUCCESS,"Login Success!");
                // i starts at 1 and grows once for every saved account, named or not, so if the
                // third account's url matches no host it is named SAMPLETV3.
                int i = 1;
                // Account name depends on which server the account belongs to
                for (UserAccountModel validUser : validUsers) {
                    // Hosts are tested in this order and the first url match decides the name.
                    if(validUser.url.contains("first-host.example")){
                        validUser.accountName = "T-S-One";
                    }
                    else if(validUser.url.contains("second-host")){
                        validUser.accountName = "T-S-Two";
                    }
                    else if(validUser.url.contains("third-host.example")){
                        validUser.accountName = "T-S-TP";
                    }
                    else if(validUser.url.contains("fourth-host.example")){
                        validUser.accountName = "T-S-FLIX";
                    }
                    else if(validUser.url.contains("fifth-host.example")){
                        // For this host the username's last character picks the name: '$' and '@'
                        // give the two FLIX variants, and anything else gives the plain one.
                        if(validUser.username.endsWith("$")){
                            validUser.accountName = "T-S~FLIX";
                        }
                        else if(validUser.username.endsWith("@")){
                            validUser.accountName = "T-S~TP-FLIX";
                        }
                        else{
                            validUser.accountName = "T-S~TP";
                        }
                    }
                    else if(validUser.url.contains("sixth-host.example")){
                        validUser.accountName = "T-S-Flix";
                    }
                    else {
                        validUser.accountName = "SAMPLETV" + i;
                    }
                    boolean saved;
                    // Any account type other than "xc", compared ignoring case, is saved as an m3u
                    // account from its own playlist and guide urls.
                    if(validUser.accountType.equalsIgnoreCase("xc")){
                        saved = setXCUser(validUser);
                    }
                    else{
                        saved = setM3uUser(validUser);
                    }
                    // A failed save keeps its error up and reopens the form; setup is not marked done.
                    if(!saved){
                        toggleInputFields(true);
                        return;
                    }
                    i++;
                }
                // Reached only when the loop saved every account, or when the list was empty.
                // Setup is then marked done and the app restarts into MainActivity.
                setInfaInit();
                jump();
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Scales about the view's centre over 300 ms. Fill-after keeps the end scale, so a view left
     * at 0.9 stays that size until it regains focus.
     */
    public void scaleView(View v, float startScale, float endScale) {
        Animation anim = new ScaleAnimation(
                startScale, endScale, // Start and end values for the X axis scaling
                startScale, endScale, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
        anim.setFillAfter(true); // Needed to keep the result of the animation
        anim.setDuration(300);
        v.startAnimation(anim);
    }

    /**
     * true clears the three inputs before enabling them, while false only disables them, which is
     * why hideLoginForm clears the text itself. The login button loses focus in both cases.
     */
    void toggleInputFields(boolean isEnabled) {
        if (isEnabled) {
            et_username.setText("");
            et_password.setText("");
            etAccountName.setText("");
        }
        et_username.setEnabled(isEnabled);
        et_password.setEnabled(isEnabled);
        etAccountName.setEnabled(isEnabled);
        btn_login.setEnabled(isEnabled);
        btn_login.clearFocus();
    }
}
