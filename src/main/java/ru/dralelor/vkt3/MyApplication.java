/*
 * Polls a task list from a web API while the app is in the background and posts a status-bar
 * notification when there are new tasks. onCreate registers a Foreground listener. Going to the
 * background reads the "isTaskNotificationsPermitted" preference and, if it is set, starts a Timer
 * whose MyTimerTask runs every 40 seconds. Coming to the foreground cancels that timer. Each tick
 * clears the last notification and, when a network is connected, starts a VktGetList request with
 * the session cookie. Its onPostExecute parses the reply, shows a notification that opens
 * ListTasks, and pushes the next poll back five minutes.
 */
package ru.dralelor.vkt3;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс MyApplication.java
 * ---------------
 * Класс MyApplication отслеживает события, когда приложение не активно
 * и, в случае необходимости, показывает уведомление (нотификацию) в строке уведомлений
 */

public class MyApplication extends Application {

    /**
     * Null while the app is in the foreground; onPostExecute reschedules only when this is
     * non-null, so a reply that arrives after returning to the foreground does not restart
     * polling.
     */
    private Timer mTimer;
    private MyTimerTask mMyTimerTask;
    /**
     * One id for every task notification, so a new one replaces the old, and MyTimerTask removes
     * it by the same id.
     */
    private static final int NOTIFY_ID = 101;
    VktSessionManager VktSession;
    HashMap<String, String> user;
    JSONArray tasksJsonArray;
    int currentYear;
    private static MyApplication singleton; // Ссылка на экземпляр синглтона (паттерн программирования Singleton)
    /**
     * Built once in onCreate, so the year and version it carries stay fixed for the life of the
     * process.
     */
    String getListApiUrl;
    /**
     * These defaults are what the URL carries if the package lookup below fails.
     */
    String versionName = "no";
    int versionCode = -1;
    String apiUrl = "";
    boolean isTaskNotificationsPermitted;
    private static final String PREF_NAME = "tasksNotificationsPrefs";
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    public static MyApplication getInstance() {
        return singleton;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        VktSession = new VktSessionManager(getApplicationContext());
        user = VktSession.getUserDetails();
        // Assigned before the listener is registered, because onBecameBackground reads preferences
        // through singleton.
        singleton = this;
        Foreground.init(singleton);
        Foreground.Listener myListener = new Foreground.Listener() {
            public void onBecameForeground() {
                if(mTimer != null){
                    mTimer.cancel();
                }
                mTimer = null;
            }
            public void onBecameBackground() {
                // The session is read again on each move to the background, so the cookie reflects
                // a login or logout made while the app was in front.
                VktSession = new VktSessionManager(getApplicationContext());
                user = VktSession.getUserDetails();
                // Any running timer is cancelled first, so two timers never poll at the same time.
                if(mTimer != null){
                    mTimer.cancel();
                }
                pref = singleton.getSharedPreferences(PREF_NAME, MODE_PRIVATE);

                editor = pref.edit();
                // Defaults to false, so polling stays off until the flag has been stored as true.
                isTaskNotificationsPermitted = pref.getBoolean("isTaskNotificationsPermitted", false);
                if(isTaskNotificationsPermitted){
                    mTimer = new Timer();
                    mMyTimerTask = new MyTimerTask();
                    // The first poll comes after 10 s, then every 40 s; going to the background at
                    // t=0 gives polls at 10 s, 50 s, 90 s and so on.
                    mTimer.schedule(mMyTimerTask, 10000, 40000);
                }

            }
        };
        Foreground.get(this).addListener(myListener);
        Calendar calendar = Calendar.getInstance();
        currentYear = calendar.get(Calendar.YEAR);
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The offset is always 0; js_on carries the year read above, followed by the version name
        // and code.
        getListApiUrl = "https://service.example/api/all.php?action=get_list&offset=0" + "&js_on="+ currentYear +"&version_name=" + versionName + "&version_code=" + versionCode;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            // Clearing on every tick means a notification stays up only until the next poll, about
            // five minutes after it was shown given the delay set in onPostExecute.
            cancelNotification(MyApplication.this, NOTIFY_ID);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            sdf.format(new Date());
            // When offline the tick only clears the notification and sends no request.
            if(isNetworkAvailable()){
                new VktGetList().execute(getListApiUrl);
            }
        }
    }

    public static void cancelNotification(Context ctx, int notifyId) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        nMgr.cancel(notifyId);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when there is an active network and it reports itself connected; no active
        // network gives null and so false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Returns the response body, or null on any failure. A 404, a 500 or an empty body is stored
     * in exceptionToBeThrown for onPostExecute; other exceptions are swallowed.
     */
    private class VktGetList
            extends AsyncTask<String, Void, String> {

        /**
         * Set in doInBackground and read in onPostExecute; any non-null value stops a notification
         * from being shown.
         */
        private Exception exceptionToBeThrown;
        @Override
        protected String doInBackground(String... params) {

            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String apiResponse = null;
            try {
                URL url = new URL(params[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("OS-HEADER", "android");
                urlConnection.setRequestProperty("Cookie", "PHPSESSID=" + user.get("PHPSESSID") +"; a=1");
                urlConnection.connect();
                int statusCode = urlConnection.getResponseCode();
                // Only 404 and 500 are flagged here; other error codes reach getInputStream, which
                // throws for them, and the empty catch leaves apiResponse null.
                if(statusCode ==  404){
                    this.exceptionToBeThrown = new MyNewException();
                }
                else if(statusCode ==  500){
                    this.exceptionToBeThrown = new MyNewException();
                }
                else{
                    InputStream inputStream = urlConnection.getInputStream();
                    StringBuffer buffer = new StringBuffer();

                    if (inputStream == null) {
                        this.exceptionToBeThrown = new MyNewException();
                    }
                    else{
                        reader = new BufferedReader(new InputStreamReader(inputStream));
                        String line;
                        while((line = reader.readLine()) != null){
                            // Each line gets a newline again, so a one-line body ends in "\n"; the
                            // trim in onPostExecute allows for that.
                            buffer.append(line + "\n");
                        }

                        if (buffer.length() == 0) {
                            this.exceptionToBeThrown = new MyNewException();
                        }
                        else{
                            apiResponse = buffer.toString();
                        }
                    }
                }
            } catch (Exception e) {
            } finally {
                // Runs on every path, including the silently caught exceptions, so the connection
                // and reader are always released.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                    }
                }
            }
            return apiResponse;
        }
        @Override
        protected void onPostExecute(String apiResponse) {
            // If any of these holds, nothing happens: no notification and the timer is left as it
            // is.
            if(
                    this.exceptionToBeThrown != null
                            || apiResponse == null
                            || apiResponse.equals("")
                            || apiResponse.trim().equals("Невмозожно установить соединение с базой данных, приносим свои извинения.")
            ){

            }
            else{
                try {
                    // A JSON object whose desc is "Authorization failed" ends the handling with no
                    // notification; a JSON array makes this constructor throw, the catch ignores
                    // it, and handling goes on.
                    JSONObject dataJsonObj = new JSONObject(apiResponse);
                    if (dataJsonObj.has("desc") && dataJsonObj.get("desc").equals("Authorization failed")) {
                        return;
                    }
                } catch (JSONException e) {

                }
                try {
                    JSONObject dataJsonObj = new JSONObject(apiResponse);
                    if (dataJsonObj.has("desc") && dataJsonObj.get("desc").equals("Authorization failed")) {
                        return;
                    }
                } catch (JSONException e) {

                }
                try {
                    Context context = getApplicationContext();
                    Intent list_intent = new Intent(context, ListTasks.class);
                    // The reply is read as a JSON array whose element 0 holds user_balance; the
                    // task count shown is the length minus one.
                    tasksJsonArray = new JSONArray(apiResponse);
                    int array_length = tasksJsonArray.length();
                    // At least two elements are needed; a length of 1 means zero tasks and no
                    // notification.
                    if(array_length -1 < 1){
                    }
                    else{
                        int[] done_tasks_ids_array = {};
                        int[] complain_tasks_ids_array = {};
                        list_intent.putExtra("complain_tasks_array", complain_tasks_ids_array);
                        list_intent.putExtra("done_tasks_array", done_tasks_ids_array);
                        list_intent.putExtra("tasks_string", tasksJsonArray.toString());
                        // If element 0 has no user_balance, getString throws, the catch below ends
                        // the handling, and no notification is shown.
                        list_intent.putExtra("balance", tasksJsonArray.getJSONObject(0).getString("user_balance"));
                        list_intent.putExtra("is_request_from_task_performing", "yepyepyep");
                        list_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request
                        // code 0, so tapping opens ListTasks with the latest extras.
                        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, list_intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        Resources res = context.getResources();
                        Notification.Builder builder = new Notification.Builder(context);
                        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        String tasks_text;
                        // Chooses the Russian plural form by task count: 1 gives the singular, 2
                        // to 4 the second form, anything else the third; for example 3 tasks gives
                        // "У вас 3 новых задания".
                        switch(array_length-1) {
                            case 1:
                                tasks_text = "новое задание";
                                break;
                            case 2:
                            case 3:
                            case 4:
                                tasks_text = "новых задания";
                                break;
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                                tasks_text = "новых заданий";
                                break;
                            default:
                                tasks_text = "новых заданий";
                                break;
                        }
                        builder.setContentIntent(contentIntent)
                                .setSmallIcon(R.drawable.vkt_app_icon_opacity)
                                // большая картинка
                                .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.vkt_app_icon))
                                .setTicker("DraleLor уведомление")
                                .setSound(uri)
                                .setWhen(System.currentTimeMillis())
                                .setAutoCancel(true)
                                .setContentTitle("Внимание")
                                .setContentText("У вас " + (tasksJsonArray.length()-1) + " " + tasks_text);
                        Notification notification = builder.build();
                        NotificationManager notificationManager = (NotificationManager) context .getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify(NOTIFY_ID, notification);
                        // After a notification the next poll waits 300000 ms (five minutes), then
                        // runs every 40 s; this is skipped if returning to the foreground already
                        // cleared the timer.
                        if(mTimer != null){
                            mTimer.cancel();
                            mTimer = new Timer();
                            mMyTimerTask = new MyTimerTask();
                            mTimer.schedule(mMyTimerTask, 300000, 40000);
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }
    }
}
