/*
 * Moves WebView cookies for seven social domains between the CookieManager store and a local
 * SQLite table, keyed by the uid from VktSessionManager's user details. The constructor does the
 * work, picked by an action code. Action 1 reads the newest row for the user and writes each
 * stored cookie back into CookieManager. Action 2 reads the current cookies of each domain,
 * updates that newest row or inserts one, and then wipes every cookie from the store. The private
 * helper owns the schema of the single table.
 */
package ru.dralelor.vkt3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.HashMap;

public class CookieDbWorker {
    /**
     * action selects the operation run in the constructor: 1 restores, 2 saves and clears, any
     * other value only opens the database.
     */
    Context ctx;int action;
    VktSessionManager VktSession;
    HashMap<String, String> user;
    DBHelper dbHelper;

    /**
     * The session is read once here, so the uid used by both actions is the one current at
     * construction time.
     */
    CookieDbWorker(Context context,int _action){
        ctx = context;action=_action;
        VktSession = new VktSessionManager(ctx);
        user = VktSession.getUserDetails();
        dbHelper = new DBHelper(ctx);
        // Opening the writable database makes DBHelper create cookieTable on first use.
        SQLiteDatabase db = dbHelper.getWritableDatabase();


        CookieManager cookieManager = CookieManager.getInstance();
        switch (action) {
            case 1:
                // ORDER BY id desc LIMIT 1 picks the most recently inserted row for the uid, so
                // even if several rows exist only the newest is used.
                String selectQuery = "SELECT * FROM cookieTable " +
                        " WHERE uid=? ORDER BY id desc LIMIT 1";

                        // String.valueOf turns a missing uid into the text "null", which matches
                        // no integer uid, so no row is found.
                        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(user.get("uid"))});
                        // Перемещаемся на первую запись
                        if (c.moveToFirst()) {
                            int idColIndex = c.getColumnIndex("id");
                            int uidColIndex = c.getColumnIndex("uid");
                            int vkColIndex = c.getColumnIndex("vkcookie");
                            int fbColIndex = c.getColumnIndex("fbcookie");
                            int twColIndex = c.getColumnIndex("twcookie");
                            int inColIndex = c.getColumnIndex("incookie");
                            int ytColIndex = c.getColumnIndex("ytcookie");
                            int gpColIndex = c.getColumnIndex("gpcookie");
                            int okColIndex = c.getColumnIndex("okcookie");
                            // Stored values are in CookieManager.getCookie form, "a=1; b=2";
                            // splitting on whitespace yields "a=1;" and "b=2", and each piece is
                            // set as one cookie for the domain.
                            String[] ck_vk = c.getString(vkColIndex).split("\\s+");
                            for (String s : ck_vk) {
                                cookieManager.setCookie(".vk.com",s);
                            }
                            String[] ck_fb = c.getString(fbColIndex).split("\\s+");
                            for (String s : ck_fb) {
                                cookieManager.setCookie(".facebook.com",s);
                            }
                            String[] ck_tw = c.getString(twColIndex).split("\\s+");
                            for (String s : ck_tw) {
                                cookieManager.setCookie(".twitter.com",s);
                            }
                            String[] ck_in = c.getString(inColIndex).split("\\s+");
                            for (String s : ck_in) {
                                // Cookies saved from .instagram.com are restored to that same
                                // domain string.
                                cookieManager.setCookie(".instagram.com",s);
                            }
                            String[] ck_yt = c.getString(ytColIndex).split("\\s+");
                            for (String s : ck_yt) {
                                cookieManager.setCookie(".youtube.com",s);
                            }
                            String[] ck_gp = c.getString(gpColIndex).split("\\s+");
                            for (String s : ck_gp) {
                                cookieManager.setCookie(".plus.google.com",s);
                            }
                            String[] ck_ok = c.getString(okColIndex).split("\\s+");
                            for (String s : ck_ok) {
                                cookieManager.setCookie(".ok.ru",s);
                            }

                        }
                        // закрываем курсор
                        c.close();

                break;

            case 2:

                // getCookie returns null when a domain has no cookies; an empty string is stored
                // instead so every column gets text.
                String vk_cookie=cookieManager.getCookie(".vk.com");
                if(vk_cookie==null)vk_cookie="";
                String fb_cookie=cookieManager.getCookie(".facebook.com");
                if(fb_cookie==null)fb_cookie="";
                String tw_cookie=cookieManager.getCookie(".twitter.com");
                if(tw_cookie==null)tw_cookie="";
                String in_cookie=cookieManager.getCookie(".instagram.com");
                if(in_cookie==null)in_cookie="";
                String yt_cookie=cookieManager.getCookie(".youtube.com");
                if(yt_cookie==null)yt_cookie="";
                String gp_cookie=cookieManager.getCookie(".plus.google.com");
                if(gp_cookie==null)gp_cookie="";
                String ok_cookie=cookieManager.getCookie(".ok.ru");
                if(ok_cookie==null)ok_cookie="";

                ContentValues cv = new ContentValues();
                // The uid column is an integer, so the session uid must parse as a number; a
                // non-numeric value makes parseInt throw before anything is written.
                cv.put("uid", Integer.parseInt(user.get("uid")));
                cv.put("vkcookie", vk_cookie);
                cv.put("fbcookie", fb_cookie);
                cv.put("twcookie", tw_cookie);
                cv.put("incookie", in_cookie);
                cv.put("ytcookie", yt_cookie);
                cv.put("gpcookie", gp_cookie);
                cv.put("okcookie", ok_cookie);

                String selectQuery2 = "SELECT * FROM cookieTable " +
                        " WHERE uid=? ORDER BY id desc LIMIT 1";

                // The same newest-row lookup as action 1 decides between updating and inserting,
                // so each uid keeps one row unless rows were added some other way.
                Cursor c2 = db.rawQuery(selectQuery2, new String[]{String.valueOf(user.get("uid"))});
                        // Перемещаемся на первую запись
                if (c2.moveToFirst()) {
                    int idColIndex = c2.getColumnIndex("id");
                    String id=c2.getString(idColIndex);
                    // The id comes straight from the integer primary key column, so it is appended
                    // into the WHERE clause as a number.
                    db.update("cookieTable", cv, "id="+id, null);
                } else {
                    db.insert("cookieTable", null, cv);
                }
                c2.close();
                // Wiping runs only after the row is written, so the saved cookies survive while
                // the live store is emptied for the next login.
                CookieDbWorker.clearCookies(ctx);
                break;

            default:
                break;
        }
    }
    /**
     * Removes every cookie in the WebView store, for all domains and not only the seven saved
     * ones, and persists the removal.
     */
    private static void clearCookies(Context context)
    {
        // From API 22 removeAllCookies and flush are used; older releases need CookieSyncManager
        // started before, and synced after, the removal calls.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }
        else
        {
            CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager=CookieManager.getInstance();
            cookieManager.removeAllCookie();
            // removeSessionCookie runs after removeAllCookie and targets cookies that have no
            // expiry date.
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }


    /**
     * Opens the "myDB" database at schema version 1; onCreate runs only when the database file
     * does not exist yet.
     */
    private class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context) {
            // конструктор суперкласса
            super(context, "myDB", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // One row per save: id is assigned automatically, uid links the row to the app user,
            // and each site gets one text column holding its cookie string.
            db.execSQL("create table cookieTable ("
                    + "id integer primary key autoincrement,"
                    + "uid integer,"
                    + "vkcookie text,"
                    + "fbcookie text,"
                    + "twcookie text,"
                    + "incookie text,"
                    + "ytcookie text,"
                    + "gpcookie text,"
                    + "okcookie text"
                    + ");");
        }

        /**
         * Left empty; with the version fixed at 1 this is never called.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
    }
}
