/*
 * Entry screen that signs the user in and preloads the data the channel screens need, then hands
 * over to ChannelsActivity. onCreate shows either the login form or a plain loading screen,
 * depending on whether a login and password are already stored. onResume fetches server settings,
 * and then resumeUI decides whether to prefill the form, recreate with the other layout, or sign
 * in at once. A sign-in is a chain of Volley requests, each queued only from the previous one's
 * success: login, category list, channel list, favourite and paused content lists, then the
 * redirect. A failure at any step ends in printError, which offers reload and new-login buttons.
 */
package com.galvalor.tv.gp.mbl.tv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvalor.tv.gp.mbl.R;
import com.galvalor.tv.gp.mbl.components.EditTextHintRemoval;
import com.galvalor.tv.gp.mbl.components.Moovi;
import com.galvalor.tv.gp.mbl.components.MyJsonObjectRequest;
import com.galvalor.tv.gp.mbl.components.ZipManager;
import com.galvalor.tv.gp.mbl.models.Category;
import com.galvalor.tv.gp.mbl.models.Channel;
import com.galvalor.tv.gp.mbl.models.User;
import com.galvalor.tv.gp.mbl.tv.channels.ChannelsActivity;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    TextView errorText;
    TextView loginField;
    TextView passwordField;
    ZipManager zipManager;
    private static final long ZIP_LOGO_EXPIRED = 86400000;
    Moovi mooviApp;
    RequestQueue volleyQueue;
    public LoginActivity that;
    /**
     * Password of the request in flight; it is written to the cache only after the server accepts
     * it.
     */
    String localPassword;
    /**
     * Never changed in this class; while it is true, stored credentials lead straight to a
     * background sign-in.
     */
    boolean autoLogin = true;
    /**
     * Set only when the login answer carries error_description, so clickReload wipes a rejected
     * password but keeps one that failed only through a connection error.
     */
    boolean resetPasswordIfError = false;
    /**
     * Normalised manufacturer and model, filled by login and copied into the new User.
     */
    String device = "undefined";
    /**
     * Records which layout onCreate chose: true for the loading screen, false for the login form;
     * resumeUI uses it to tell whether a recreate is needed.
     */
    boolean firstLoadingScreen = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        that = this;

        //! Find user locale and change app to this
        final Locale locale = new Locale(Moovi.languageLocale);
        final Configuration conf = new Configuration();
        conf.setLocale(locale);
        conf.setLayoutDirection(locale);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            createConfigurationContext(conf);
        }

        // This screen extends AppCompatActivity directly, so it applies the locale itself in the
        // same way BaseActivity does.
        getResources().updateConfiguration(conf, null);

        // Init VolleyQueue
        volleyQueue = ((Moovi) getApplication()).getVolleyQueue();

        // Check for autologin
        if (!autoLogin || Moovi.mooviLogin.equals("") || Moovi.mooviPassword.equals("") ){
            // render login form
            setContentView(R.layout.activity_login);
            firstLoadingScreen = false;

            // init login/pass fields
            loginField = (TextView) findViewById(R.id.login);
            // loginField and passwordField are looked up only in this layout; on the loading
            // screen they stay null.
            passwordField = (TextView) findViewById(R.id.password);

            loginField.setOnFocusChangeListener(new EditTextHintRemoval(R.string.login_hint));
            passwordField.setOnFocusChangeListener(new EditTextHintRemoval(R.string.password_hint));
        } else {
            // render plain for autologin
            setContentView(R.layout.activity_loading);
            firstLoadingScreen = true;
        }

        // Init error field with link support
        errorText = (TextView) findViewById(R.id.error_text);
        // LinkMovementMethod makes links inside server error texts clickable.
        errorText.setMovementMethod(LinkMovementMethod.getInstance());

        // Init mooviApp
        mooviApp = (Moovi) getApplication();

        // Init zip module
        zipManager = new ZipManager();

        // Detect app version
        Moovi.appVersion = mooviApp.getAppVersion();
    }

    /**
     * Start request settings
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Screens whose diagonal exceeds Moovi.minTabletDiagonal switch on the wide-screen flag;
        // this code only ever sets it to true, never back to false.
        double screenSize = getScreenSize();
        Log.d("MOOVI", "Screen " + screenSize + "inch. detected");
        if (screenSize > Moovi.minTabletDiagonal){
            Moovi.useWideScreen = true;
        }

        // Settings are fetched on every resume; success continues into resumeUI, failure shows the
        // connection error.
        mooviApp.settingsGet(this,
                new Runnable() {
                    @Override
                    public void run() {
                        resumeUI();
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        printError(getResources().getString(R.string.connection_error));
                    }
                }
        );
    }

    /*
        Clear pending requests
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Pending requests are dropped when the screen leaves the foreground; the next onResume
        // fetches settings again, and that restarts the whole chain.
        mooviApp.clearVolleyQueue();
    }

    /**
     * Try to login with saved data from cache
     */
    public void resumeUI(){
        // Four cases. With credentials incomplete and a stored login, the loading screen recreates
        // (onCreate then picks the form) and the form gets prefilled. With complete credentials,
        // the loading screen signs in and the form recreates, so onCreate shows the loading
        // screen. With no stored login and incomplete credentials, nothing happens and the form
        // stays empty.
        if (!autoLogin || Moovi.mooviLogin.equals("") || Moovi.mooviPassword.equals("")){
            // if a login is stored, prefill the form with it
            if (!Moovi.mooviLogin.equals("")){
                // if its first run we have loading screen and hidden login field
                if (firstLoadingScreen){
                    that.recreate();
                } else {
                    // We have information about login who last time logged in
                    // Just remove loading and type this info in fields
                    if (findViewById(R.id.loading_progressbar) != null){
                        findViewById(R.id.loading_progressbar).setVisibility(View.GONE);
                    }

                    errorText.setText(R.string.login_description);
                    passwordField.setText(Moovi.mooviPassword);
                    loginField.setText(Moovi.mooviLogin);
                }
            }
        } else { // autologin is required and all data available
            if (firstLoadingScreen){
                // loading screen is displayed, login in background
                login(Moovi.mooviLogin, Moovi.mooviPassword);
            } else {
                // login form is displayed but credentials are available, reload to the loading screen
                that.recreate();
            }
        }
    }

    /**
     * Start login if user was push button "login"
     * @param view LoginButton
     */
    public void clickLogin(View view){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null){
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Empty fields stop here with an inline error; both checks use the empty_login string, and
        // the keyboard has already been hidden either way.
        if (loginField.getText().toString().equals("")){
            loginField.setError(getString(R.string.empty_login));
            return;
        }

        if (passwordField.getText().toString().equals("")){
            passwordField.setError(getString(R.string.empty_login));
            return;
        }

        // Only the login is cached here; the password follows once the server accepts it.
        mooviApp.storeLoginInCache(loginField.getText().toString());
        login(loginField.getText().toString(), passwordField.getText().toString());
    }

    public void login(String login, String password){
        // The progress bar may be absent from the current layout, hence the null check.
        if (findViewById(R.id.loading_progressbar) != null){
            findViewById(R.id.loading_progressbar).setVisibility(View.VISIBLE);
        }

        errorText.setText("");

        // Query parameters that Moovi.getApiUrl turns into the login request URL.
        Map<String,String> params = new HashMap<>();
        params.put("client_id", login);
        params.put("password", password);

        // Falls back to "na" if getMacAddr throws.
        String macAddress = "na";
        try {
            macAddress = getMacAddr();
        } catch (Exception e){
            //! its mac address request and it didn't work. Do nothing and use default
        }
        // For example, a MANUFACTURER of "Foo" and a MODEL of "Bar-9 X" become "foo_bar9_x":
        // spaces turn into underscores, hyphens are removed, then everything is lowercased.
        device = Build.MANUFACTURER + " " + Build.MODEL;
        device = device.replace(" ", "_");
        device = device.replace("-", "");
        device = device.toLowerCase();

        params.put("Mac", macAddress);
        params.put("model", device);
        params.put("firmware", mooviApp.getAppVersion());
        params.put("device", "androidMobile");

        // Kept for the success callback; the error flag is reset so an earlier rejection does not
        // carry over to this attempt.
        localPassword = password;
        resetPasswordIfError = false;

        MyJsonObjectRequest jsObjRequest =
                new MyJsonObjectRequest(Request.Method.GET,
                        Moovi.getApiUrl("login", params), null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    Log.d("MOOVI", "Login response received");
                                    // A rejected login arrives as a normal response with
                                    // error_description; setting resetPasswordIfError makes Reload
                                    // clear the stored password.
                                    if (response.has("error_description")){
                                        resetPasswordIfError = true;
                                        printError(response.getString("error_description"));
                                        return;
                                    }

                                    mooviApp.storePasswordInCache(localPassword);
                                    User user = new User();
                                    // clientId is taken from Moovi.mooviLogin rather than from the
                                    // login argument.
                                    user.clientId = Moovi.mooviLogin;
                                    user.authKey = response.getString("authkey");
                                    user.refreshAuthkeyExpire();
                                    user.operatorName = response.getString("provider");
                                    user.deviceUid = device;
                                    user.showStandby = response.getBoolean("show_stand_by");
                                    user.providerLogo = response.getString("provider_logo");

                                    // Static default bitmap read from the no_logo drawable; the
                                    // cast requires that drawable to be a BitmapDrawable.
                                    User.defaultNoLogoIcon = ((BitmapDrawable)that.getResources().getDrawable(R.drawable.no_logo )).getBitmap();

                                    // org.json getString throws JSONException when the key is
                                    // missing, which jumps to the catch below without reaching
                                    // setCurrentUser.
                                    String unsubscribed = response.getString("unsubscribed_content");
                                    // For showForbiddenContent, "hide" forces 0 and sets
                                    // blockLockedSettings. Otherwise a current value of 2 is
                                    // resolved from the server: "hide_default" to 0, anything else
                                    // to 1. A current 0 or 1 is left unchanged. A value of 1 later
                                    // adds full=1 to the category and channel requests.
                                    if (unsubscribed == null || unsubscribed.equals("hide")){
                                        Moovi.showForbiddenContent = 0;
                                        Moovi.blockLockedSettings = true;
                                    } else if (Moovi.showForbiddenContent == 2) {
                                        if (unsubscribed.equals("hide_default")){
                                            Moovi.showForbiddenContent = 0;
                                        } else {
                                            Moovi.showForbiddenContent = 1;
                                        }
                                    }

                                    // blockMegogoMenu becomes true only when tariff_options is
                                    // present and lacks the checked token; when the key is absent
                                    // the menu stays unblocked.
                                    if (response.has("tariff_options") && !response.getString("tariff_options").contains("megogo")){
                                        Moovi.blockMegogoMenu = true;
                                    } else {
                                        Moovi.blockMegogoMenu = false;
                                    }
                                    // Store user
                                    mooviApp.setCurrentUser(user);

                                    // Next step of the chain, started only after the user is
                                    // stored, because every later request reads its authkey.
                                    loadIconsList();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                try {
                                    // Network failures show the generic connection error and leave
                                    // resetPasswordIfError false, so Reload keeps the stored
                                    // password.
                                    printError(getResources().getString(R.string.connection_error));
                                } catch (Exception e){
                                    // ignore
                                }
                            }
                        });

        // Start request
        volleyQueue.add(jsObjRequest);
    }

    /**
     * Get Mac address
     * @return string with mac
     */
    public String getMacAddr() {
        // A cached value wins, so after the first call the same identifier, whether real MAC or
        // random UUID, is sent with every later login.
        String uuid = mooviApp.sharedCache.getString("mooviCachedUUID", "");
        if (!uuid.equals("")){
            Log.d("MOOVI", "uuid found in cache. Take it = " + uuid);
            return uuid;
        }

        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only the interface named wlan0 is considered.
                if (!nif.getName().equalsIgnoreCase("wlan0"))
                    continue;

                byte[] macBytes = nif.getHardwareAddress();
                // An interface without a readable hardware address is skipped and leaves uuid
                // unchanged.
                if (macBytes == null) {
                    continue;
                }

                StringBuilder macBuilder = new StringBuilder();
                for (byte b : macBytes) {
                    // Bytes become unpadded lowercase hex joined by colons, so 0x0A and 0xFF give
                    // "a:ff"; the & 0xFF stops negative bytes from printing as ffffffxx.
                    macBuilder.append(Integer.toHexString(b & 0xFF) + ":");
                }

                if (macBuilder.length() > 0) {
                    // Drops the trailing colon left by the loop.
                    macBuilder.deleteCharAt(macBuilder.length() - 1);
                }

                uuid = macBuilder.toString();
            }
        } catch (Exception ex) {
            // any bad things
        }

        // When no wlan0 address was found, or the lookup threw, a random UUID is used instead.
        if (uuid.equals("")){
            uuid = UUID.randomUUID().toString();
            Log.d("MOOVI", "Generate random uuid = " + uuid);
        }

        // save generated uuid in cache
        SharedPreferences.Editor editor = mooviApp.sharedCache.edit();
        editor.putString("mooviCachedUUID", uuid);
        editor.apply();

        Log.d("MOOVI", "MAC of this device = " + uuid);
        return uuid;
    }

    /**
     * Checks the login state and moves on to the category list; an invalid user recreates the
     * screen instead.
     */
    public void loadIconsList(){
        if (!mooviApp.getCurrentUser().valid){
            that.recreate();
            return;
        }

        loadCategoiesList();
    }

    public void loadCategoiesList(){
        // Check login state
        if (!mooviApp.getCurrentUser().valid){
            this.recreate();
            return;
        }

        // full=1 is requested only when showForbiddenContent resolved to 1 during login.
        Map<String,String> params = new HashMap<>();
        params.put("client_id", Moovi.mooviLogin);
        params.put("authkey", mooviApp.getCurrentUser().authKey);
        if (Moovi.showForbiddenContent == 1){
            params.put("full", "1");
        }

        MyJsonObjectRequest jsObjRequest =
                new MyJsonObjectRequest(Request.Method.GET,
                        Moovi.getApiUrl("category/list", params) ,
                        null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject categories) {
                                try {
                                    Log.d("MOOVI", "Response: " + categories.toString());

                                    // Have error description
                                    if (categories.has("error_description")){
                                        printError(categories.getString("error_description"));
                                        return;
                                    }

                                    // The category list is rebuilt from scratch on each sign-in.
                                    mooviApp.categories.clear();
                                    JSONArray categoriesArray = categories.getJSONArray("categories");
                                    for (int i = 0; i < categoriesArray.length(); i ++){
                                        // A category that fails to parse is skipped without
                                        // stopping the others.
                                        try {
                                            JSONObject parseCategory = categoriesArray.getJSONObject(i);
                                            Category newCategory = new Category();
                                            newCategory.fillFromJson(parseCategory);
                                            mooviApp.categories.add(newCategory);
                                        } catch (Exception e){
                                            e.printStackTrace();
                                        }

                                        // The Favorites category is inserted right after the first
                                        // server category, so A, B becomes A, Favorites, B. If the
                                        // first category failed to parse, Favorites comes first.
                                        // An empty array adds no Favorites at all.
                                        if (i == 0) {
                                            Category favoritesCategory = new Category();
                                            favoritesCategory.id = Category.FAVORITE_CATEGORY_ID;
                                            favoritesCategory.name = that.getResources().getString(R.string.favorites);
                                            mooviApp.categories.add(favoritesCategory);
                                        }
                                    }

                                    // This only queues the channel request; the auth key refresh
                                    // below runs before that request's answer arrives.
                                    loadChannelsList();

                                    User currentUser = mooviApp.getCurrentUser();
                                    if (currentUser != null && currentUser.valid){
                                        currentUser.refreshAuthkeyExpire();
                                    }
                                } catch (JSONException e) {
                                    // ignore
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            printError(getString(R.string.connection_error));
                        } catch (Exception e){
                            // ignore
                        }
                    }
                });

        // Start request
        volleyQueue.add(jsObjRequest);
    }

    public void loadChannelsList(){
        // Check login state
        if (!mooviApp.getCurrentUser().valid){
            this.recreate();
            return;
        }

        Map<String,String> params = new HashMap<>();
        params.put("client_id", Moovi.mooviLogin);
        params.put("authkey", mooviApp.getCurrentUser().authKey);
        if (Moovi.showForbiddenContent == 1){
            params.put("full", "1");
        }

        MyJsonObjectRequest jsObjRequest =
                new MyJsonObjectRequest(Request.Method.GET,
                        Moovi.getApiUrl("channel/list", params),
                        null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject channels) {
                                try {
                                    Log.d("MOOVI", "Response: " + channels.toString());

                                    // Have error description
                                    if (channels.has("error_description")){
                                        printError(channels.getString("error_description"));
                                        return;
                                    }

                                    // Channels live on the current user and are rebuilt on each
                                    // load.
                                    mooviApp.getCurrentUser().channels.clear();
                                    JSONArray channelsArray = channels.getJSONArray("channels");
                                    for (int i = 0; i < channelsArray.length(); i++){
                                        try {
                                            JSONObject parseChannel = channelsArray.getJSONObject(i);
                                            // Check parantal control
                                            if (mooviApp.hasParentalControl() && parseChannel.getInt("parent_control") >= 18){
                                                continue;
                                            }

                                            Channel newChannel = new Channel();

                                            // Logo size in pixels comes from dimension resources,
                                            // so it scales with screen density.
                                            int logoWidth = getResources().getDimensionPixelSize(R.dimen.channel_logo_width);
                                            int logoHeight = getResources().getDimensionPixelSize(R.dimen.channel_logo_height);
                                            newChannel.setIconSize(logoWidth, logoHeight);

                                            // Icons get a disk cache directory only when
                                            // Moovi.useArchiveIcons is set.
                                            if (Moovi.useArchiveIcons){
                                                newChannel.iconCacheDir = getCacheDir().toString();
                                            }

                                            newChannel.fillFromJson(parseChannel);
                                            // Get user audio track bind
                                            newChannel.selectedTrack = mooviApp.getChannelTrackFromCache(newChannel.id);

                                            mooviApp.getCurrentUser().channels.add(newChannel);

                                            // The first channel kept becomes the current one only
                                            // when none is set yet, with 0 meaning unset.
                                            if (mooviApp.getCurrentUser().currentChannelId == 0){
                                                mooviApp.getCurrentUser().currentChannelId = newChannel.id;
                                            }
                                        } catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }

                                    // Next step of the chain: favourites, then paused content,
                                    // then the redirect.
                                    fillFavoritesContentList();

                                    User currentUser = mooviApp.getCurrentUser();
                                    if (currentUser != null && currentUser.valid){
                                        currentUser.refreshAuthkeyExpire();
                                    }

                                    // Repeats the login response's tariff_options check, so this
                                    // later answer decides the final value.
                                    if (channels.has("tariff_options") && !channels.getString("tariff_options").contains("megogo")){
                                        Moovi.blockMegogoMenu = true;
                                    } else {
                                        Moovi.blockMegogoMenu = false;
                                    }
                                } catch (JSONException e) {
                                    // ignore
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            printError(getString(R.string.connection_error));
                        } catch (Exception e){
                            // ignore
                        }
                    }
                });

        // Start request
        volleyQueue.add(jsObjRequest);
    }

    public void fillFavoritesContentList(){
        // The boolean chooses which list fillMyContentList loads: true here for favourites, false
        // below for paused content.
        mooviApp.fillMyContentList(new Runnable() {
            @Override
            public void run() {
                fillPausedContentList();
            }
        }, new Runnable() {
            @Override
            public void run() {
                printError(getString(R.string.connection_error));
            }
        }, true);
    }

    public void fillPausedContentList(){
        mooviApp.fillMyContentList(new Runnable() {
            @Override
            public void run() {
                // The screen is left only after both content lists have loaded successfully.
                redirectToChannels();
            }
        }, new Runnable() {
            @Override
            public void run() {
                printError(getString(R.string.connection_error));
            }
        }, false);
    }

    public void redirectToChannels(){
        // fill categories with channels
        for (Category category : mooviApp.categories){
            if (category.id == Category.FAVORITE_CATEGORY_ID){
                category.fillWithFavorites(mooviApp);
                continue;
            }

            category.syncCategoryChannels(mooviApp.getCurrentUser().channels);
        }

        Intent intent = new Intent(this, ChannelsActivity.class);
        // Clearing the task removes this login screen, so back from the channels screen does not
        // return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Print error in area and
     * show reload button
     * @param error string with error description
     */
    public void printError(String error){
        // Clear settings server blacklist
        Moovi.settingsUrlPoolBlackList.clear();
        // The cleared blacklist is also written to the cache, so the cleared state persists.
        mooviApp.storeSettingsUrlPoolBlackListInCache();
        errorText.setText(error);
        // The reload and new-login buttons may be absent from the current layout, so each lookup
        // is null-checked.
        if (findViewById(R.id.reload_button) != null){
            findViewById(R.id.reload_button).setVisibility(View.VISIBLE);
        }

        if (findViewById(R.id.newlogin_button) != null){
            findViewById(R.id.newlogin_button).setVisibility(View.VISIBLE);
        }

        if (findViewById(R.id.loading_progressbar) != null){
            findViewById(R.id.loading_progressbar).setVisibility(View.GONE);
        }
    }

    /**
     * Get screen size
     * @return inches (double)
     */
    public double getScreenSize(){
        try {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Pixels divided by dots per inch give inches; for example, 1080 by 1920 pixels at 480
            // dpi gives 2.25 and 4 inches, and a diagonal of about 4.59.
            float widthInches = metrics.widthPixels / metrics.xdpi;
            float heightInches = metrics.heightPixels / metrics.ydpi;
            double diagonalInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));

            return diagonalInches;
        } catch (Exception e){
            e.printStackTrace();
        }

        // Any failure returns 0.
        return 0;
    }

    public void clickReload(View view){
        // Only a password the server rejected is wiped; after a plain connection error, the
        // recreate retries with the stored one.
        if (resetPasswordIfError){
            localPassword = "";
            mooviApp.storePasswordInCache("");
        }
        that.recreate();
    }

    /**
     * Always clears the local and cached password before recreating the screen.
     */
    public void clickNewlogin(View view){
        localPassword = "";
        mooviApp.storePasswordInCache("");
        that.recreate();
    }
}
