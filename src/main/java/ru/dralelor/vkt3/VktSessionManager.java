/*
 * Keeps a user's login state in private SharedPreferences and logs in again against the server
 * when asked. createLoginSession writes the profile, credentials and session id, getUserDetails
 * reads them back, and isSessionSet treats a stored session id as being logged in. recreateSession
 * posts the stored credentials on a background task. That task's result handler shows an error
 * dialog, or logs out and opens LoginActivity, or stores the new session, sets WebView cookies and
 * restarts the calling activity. The context passed to recreateSession must be an Activity, since
 * the success path casts it.
 */
package ru.dralelor.vkt3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class VktSessionManager {
    // Shared Preferences
    Context appContext;
    /**
     * Session id parsed from the Set-Cookie header on the background thread and read later in
     * onPostExecute on the main thread.
     */
    private String PHPSession;
    /**
     * Snapshot of stored details taken by recreateSession, reused after a successful login to save
     * the same login and password again.
     */
    HashMap<String, String> user_data;
    /**
     * One editor, created in the constructor, is shared by every write; each write path ends with
     * commit.
     */
    SharedPreferences.Editor editor;
    SharedPreferences pref;
    /**
     * 0 is the value of Context.MODE_PRIVATE, so only this app can read the file.
     */
    int PRIVATE_MODE = 0;
    /**
     * Context given to recreateSession, used by the background task's result handler for
     * resources, dialogs and starting activities.
     */
    private Context ctx;
    private static final String PREF_NAME = "Vkt_secret_pref";
    private static final String IS_LOGIN = "IsLoggedIn";
    public static final String USER_PASSWORD = "USERPASSWORD";
    public static final String USER_LOGIN = "USERLOGIN";
    public static final String USER_NAME = "name";
    public static final String UID = "uid";
    public static final String EMAIL = "email";
    public static final String PHPSESSION = "PHPSESSID";

    public VktSessionManager(Context context){
        this.appContext = context;
        pref = appContext.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }
    /**
     * commit writes synchronously, so all seven values are stored before the CookieDbWorker is
     * created.
     */
    public void createLoginSession(String user_name, String email, String uid, String PHPSESSID, String user_login, String user_password){
        // Storing login value as TRUE
        editor.putBoolean(IS_LOGIN, true);
        editor.putString(USER_NAME, user_name);
        editor.putString(USER_LOGIN, user_login);
        editor.putString(USER_PASSWORD, user_password);
        editor.putString(UID, uid);
        editor.putString(EMAIL, email);
        editor.putString(PHPSESSION, PHPSESSID);

        // commit changes
        editor.commit();
        new CookieDbWorker(appContext, 1);
    }
    /**
     * Keys missing from preferences map to null, so after logoutUser every value in the returned
     * map is null.
     */
    public HashMap<String, String> getUserDetails(){
        HashMap<String, String> user = new HashMap<String, String>();
        // username
        user.put(USER_NAME, pref.getString(USER_NAME, null));
        // user email
        user.put(EMAIL, pref.getString(EMAIL, null));
        // user uid
        user.put(UID, pref.getString(UID, null));
        user.put(PHPSESSION, pref.getString(PHPSESSION, null));
        user.put(USER_LOGIN, pref.getString(USER_LOGIN, null));
        user.put(USER_PASSWORD, pref.getString(USER_PASSWORD, null));
        // return user
        return user;
    }
    public void checkLogin(){
        // Check login status
        if (!this.isSessionSet()){
            // user is not logged in redirect him to Login Activity
            Intent i = new Intent(appContext, LoginActivity.class);
            // Closing all the Activities
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // NEW_TASK is needed because appContext may not be an Activity, and Android requires
            // this flag when starting an activity from a non-Activity context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(i);
        }
    }
    /**
     * Only the session id is replaced; the profile, credentials and login flag stay as they were.
     */
    public void changePHPSession(String PHPSESSID){
        editor.putString(PHPSESSION, PHPSESSID);
        editor.commit();

    }
    /**
     * clear removes every key, PHPSESSID included, so isSessionSet returns false afterwards.
     */
    public void logoutUser(){
        new CookieDbWorker(appContext, 2);
        // Clearing all data from Shared Preferences
        editor.clear();
        editor.commit();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(".service.example", "youtube_expired=0");

    }
    // Check for login
    public boolean isSessionSet(){
        // Only the presence of the key counts; the IS_LOGIN flag is written but never read here.
        return pref.contains(PHPSESSION);
    }

    public void recreateSession(Context context){
        String sURL = "https://taskboard.example/api/all.php";
        ctx = context;
        String urlParameters;
        user_data = getUserDetails();
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Form-encode the stored login so characters like '&' or '+' stay inside their values
        String encodedLogin = user_data.get("USERLOGIN");
        String encodedPassword = user_data.get("USERPASSWORD");
        try {
            encodedLogin = URLEncoder.encode(encodedLogin, "UTF-8");
            encodedPassword = URLEncoder.encode(encodedPassword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // For a stored login "a&b" the body starts "action=auth&email=a%26b&password=", and js_on
        // carries the current calendar year as decimal digits.
        urlParameters = "action=auth&email="+encodedLogin +"&password="+encodedPassword+"&js_on="+ Integer.toString(year);
        // Returns at once; the outcome is handled later in VktPostRequest.onPostExecute on the
        // main thread.
        new VktPostRequest().execute(sURL, urlParameters);
    }
    /**
     * Same POST flow as VktInvalidTask but without a session cookie, and it also takes the new
     * session id from the response headers into the outer PHPSession field.
     */
    private class VktPostRequest extends AsyncTask<String, Void, String> {
        private Exception exceptionToBeThrown;

        protected  String doInBackground(String... params) {
            //params comes from the execute() call: params[0] is the url.
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String api_response =null;
            try {
                URL url = new URL(params[0]);
                String urlParameters = params[1];
                urlConnection = (HttpURLConnection) url.openConnection();
                byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
                int postDataLength = postData.length;
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setRequestProperty("OS-HEADER", "android");
                urlConnection.setRequestProperty("Content-Length", Integer.toString( postDataLength ));
                urlConnection.setUseCaches( false );
                urlConnection.setDoOutput(true);
                try ( DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream())) {
                    wr.write(postData);
                }
                urlConnection.connect();
                int status = urlConnection.getResponseCode();
                if (status == 404 || status == 500) {
                    exceptionToBeThrown = new MyNewException();
                } else {
                    InputStream inputStream = urlConnection.getInputStream();
                    // If the server sends several Set-Cookie headers, getHeaderField returns only
                    // the last one.
                    String header = urlConnection.getHeaderField("Set-Cookie");
                    // Captures the value up to the next semicolon, so "PHPSESSID=abc123; path=/"
                    // yields "abc123".
                    Pattern p = Pattern.compile("PHPSESSID=([^;]+)");
                    Matcher m = p.matcher(header);
                    List<String> listMatches = new ArrayList<String>();
                    while(m.find())
                    {
                        listMatches.add(m.group(1));

                    }
                    // The first match is used; with no match get(0) throws
                    // IndexOutOfBoundsException, and the catch records it, so onPostExecute shows
                    // the server error dialog.
                    PHPSession = listMatches.get(0);
                    StringBuffer buffer = new StringBuffer();
                    if (inputStream == null) {
                        // Nothing to do.
                    }
                    else {
                        reader = new BufferedReader(new InputStreamReader(inputStream));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            buffer.append(line+"\n");
                        }
                        if (buffer.length() ==0) {
                            // Stream was empty.  No point in parsing.
                        }
                        else {
                            api_response = buffer.toString();
                        }
                    }
                }
            }
            catch (Exception e)
            {
                exceptionToBeThrown = e;
            }
            finally
            {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException ignored) {
                    }
                }
            }
            return(api_response);
        }

        protected void onPostExecute(String api_response) {
            super.onPostExecute(api_response);
            // A recorded exception takes priority and is always reported as "500", even when the
            // cause was a missing cookie or a network error rather than an HTTP status.
            if (exceptionToBeThrown  != null) {
                String error_code = "500";
                new NotClosingActivityExceptionHandler(ctx, error_code, ctx.getResources().getString(R.string.error), ctx.getResources().getString(R.string.error_server_request), ctx.getResources().getString(R.string.error_ok));
            } else if (api_response == null || api_response.equals("")){
                String error_code = "empty_response";
                new NotClosingActivityExceptionHandler(ctx, error_code, ctx.getResources().getString(R.string.error), ctx.getResources().getString(R.string.error_server_request), ctx.getResources().getString(R.string.error_ok));
            } else if (api_response.trim().equals("Невмозожно установить соединение с базой данных, приносим свои извинения.")){
                String error_code = "db_bad";
                new NotClosingActivityExceptionHandler(ctx, error_code, ctx.getResources().getString(R.string.error), ctx.getResources().getString(R.string.error_server_request), ctx.getResources().getString(R.string.error_ok));
            }
            else {
                try {
                    JSONObject dataJsonObj = new JSONObject(api_response);
                    // Any "code" key, whatever its value, counts as a refused login: stored data
                    // is cleared and the login screen opens.
                    if (dataJsonObj.has("code")) {
                        logoutUser();
                        // user is not logged in redirect him to Login Activity
                        Intent i = new Intent(ctx, LoginActivity.class);
                        // Closing all the Activities
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        ctx.startActivity(i);
                    } else {
                        // Retrive values
                        String name = dataJsonObj.getString("first");
                        String uid = dataJsonObj.getString("uid");
                        String email = dataJsonObj.getString("email");
                        CookieManager cookieManager = CookieManager.getInstance();
                        // These cookies go to the WebView's shared cookie store, so pages loaded
                        // there use the new session id.
                        cookieManager.setCookie(".taskboard.example", "mobile_os=android");
                        cookieManager.setCookie(".service.example", "youtube_expired=0");
                        cookieManager.setCookie(".taskboard.example", "PHPSESSID="+PHPSession);
                        // Saves the fresh session id and profile fields together with the
                        // credentials kept in user_data, which were read before the request.
                        createLoginSession(name, email, uid, PHPSession, user_data.get("USERLOGIN"), user_data.get("USERPASSWORD"));
                        // Restarts the calling activity with its original intent so it reloads
                        // under the new session; this cast is why ctx must be an Activity.
                        Intent intent = ((Activity) ctx).getIntent();
                        ((Activity) ctx).finish();
                        ctx.startActivity(intent);
                    }
                } catch (JSONException e) {
                    // Reached when the body is not valid JSON or lacks "first", "uid" or "email";
                    // the exception text is passed as the error code.
                    new NotClosingActivityExceptionHandler(ctx, e.toString(), ctx.getResources().getString(R.string.error), ctx.getResources().getString(R.string.error_occurred_while_processing_data), ctx.getResources().getString(R.string.error_ok));
                }
            }
        }
    }

}
