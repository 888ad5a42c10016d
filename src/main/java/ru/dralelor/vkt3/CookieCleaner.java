/*
 * Shows a confirmation dialog as soon as it is constructed, and on confirmation blanks or expires
 * the cookies of one social site, picked by wtype, in the shared WebView cookie store. The dialog
 * message is linkified so URLs in it can be tapped. For most wtype values the positive handler
 * overwrites a fixed list of named cookies for one domain through CookieManager. For wtype 2 it
 * instead runs a script in the supplied WebView. Every confirmed choice ends by finishing the host
 * Activity and starting it again with the same Intent, so pages reload with the changed cookies.
 */
package ru.dralelor.vkt3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;

public class CookieCleaner{
    /**
     * Chooses which site's cookies the positive button touches: 1, 2, 3, 4, 5 or 7, and 8 each
     * have a branch, and any other value skips straight to the Activity restart.
     */
    int wtype;
    Context ctx;
    String title,message,button_cancell,button_ok,balance;
    VktSessionManager VktSession;
    WebView mwebview;
    HashMap<String, String> user;
    CookieManager cookieManager;

    /**
     * All the work happens here: building the object creates and shows the dialog, so callers need
     * no further method call. The context is cast to Activity in the click handler, so it must be
     * an Activity.
     */
    CookieCleaner(WebView _mwebview, Context context, int _wtype, String error_text, String dialog_title, String dialog_message, String _button_cancell, String _button_ok){
        ctx = context;
        title = dialog_title;
        message = dialog_message;
        button_cancell = _button_cancell;
        button_ok = _button_ok;
        wtype = _wtype;
        mwebview = _mwebview;
        // The message is wrapped in a SpannableString so Linkify can attach URL, email, phone and
        // map spans to it before it is handed to the builder.
        SpannableString s = new SpannableString(message);
        Linkify.addLinks(s, Linkify.ALL);
        cookieManager = CookieManager.getInstance();
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder .setTitle(title)
                .setMessage(s)
                .setCancelable(true)
                .setNegativeButton(button_cancell,null)
                .setPositiveButton(button_ok,
                        new DialogInterface.OnClickListener() {
                    // Runs only on the positive button; the negative button has a null listener
                    // and cancelling just dismisses the dialog.
                    public void onClick(DialogInterface dialog, int id) {
                        switch (wtype) {
                            case 1:
                            // Each call writes the named cookie with an empty value for the
                            // .vk.com domain, replacing whatever value the store held for that
                            // name.
                            CookieManager.getInstance().setCookie(".vk.com","_ym_uid=");
                            CookieManager.getInstance().setCookie(".vk.com","audio_vol=");
                            CookieManager.getInstance().setCookie(".vk.com","remixab=");
                            CookieManager.getInstance().setCookie(".vk.com","remixdt=");
                            CookieManager.getInstance().setCookie(".vk.com","remixflash=");
                            CookieManager.getInstance().setCookie(".vk.com","remixgroups_messages_btn_tt=");
                            CookieManager.getInstance().setCookie(".vk.com","remixlang=");
                            CookieManager.getInstance().setCookie(".vk.com","remixmdevice=");
                            CookieManager.getInstance().setCookie(".vk.com","remixrefkey=");
                            CookieManager.getInstance().setCookie(".vk.com","remixscreen_depth=");
                            CookieManager.getInstance().setCookie(".vk.com","remixseenads=");
                            CookieManager.getInstance().setCookie(".vk.com","remixsid=");
                            CookieManager.getInstance().setCookie(".vk.com","remixsslsid=");
                            CookieManager.getInstance().setCookie(".vk.com","remixtst=");
                                break;
                            case 2:
                                // This branch works through the page instead of CookieManager: it
                                // points the WebView at the site, then runs a script that rewrites
                                // cookies from inside the page.
                                mwebview.loadUrl("https://www.facebook.com");

                                // evaluateJavascript exists only from API 19 (KitKat), so older
                                // devices get the same script through a javascript: URL.
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                // The script splits document.cookie on ";", trims leading spaces,
                                // and replaces each value with an empty one whose expiry is the
                                // current time on path /, so the page expires every cookie it can
                                // see; errors are swallowed by the try/catch.
                                mwebview.evaluateJavascript("var FunctionOne = function () {  try{document.cookie.split(\";\").forEach(function(c) { document.cookie = c.replace(/^ +/, \"\").replace(/=.*/, \"=;expires=\" + new Date().toUTCString() + \";path=/\"); });;}catch(e){}};FunctionOne();",null);
                                } else {
                                mwebview.loadUrl("javascript:var FunctionOne = function () {  try{document.cookie.split(\";\").forEach(function(c) { document.cookie = c.replace(/^ +/, \"\").replace(/=.*/, \"=;expires=\" + new Date().toUTCString() + \";path=/\"); });}catch(e){}};FunctionOne();");
                                }

                                break;
                            case 3:
                                // Same pattern as the .vk.com branch, blanking a fixed list of
                                // cookie names under .twitter.com.
                                CookieManager.getInstance().setCookie(".twitter.com","__utma=");
                                CookieManager.getInstance().setCookie(".twitter.com","__utmz=");
                                CookieManager.getInstance().setCookie(".twitter.com","_ga=");
                                CookieManager.getInstance().setCookie(".twitter.com","_gat=");
                                CookieManager.getInstance().setCookie(".twitter.com","_twitter_sess=");
                                CookieManager.getInstance().setCookie(".twitter.com","auth_token=");
                                CookieManager.getInstance().setCookie(".twitter.com","ct0=");
                                CookieManager.getInstance().setCookie(".twitter.com","guest_id=");
                                CookieManager.getInstance().setCookie(".twitter.com","kdt=");
                                CookieManager.getInstance().setCookie(".twitter.com","lang=");
                                CookieManager.getInstance().setCookie(".twitter.com","moments_profile_moments_nav_tooltip_other=");
                                CookieManager.getInstance().setCookie(".twitter.com","moments_profile_moments_nav_tooltip_self=");
                                CookieManager.getInstance().setCookie(".twitter.com","netpu=");
                                CookieManager.getInstance().setCookie(".twitter.com","remember_checked_on=");
                                CookieManager.getInstance().setCookie(".twitter.com","twid=");
                                CookieManager.getInstance().setCookie(".twitter.com","twitter_ads_id=");

                                break;
                            case 4:
                                CookieManager.getInstance().setCookie(".www.instagram.com","__csrftoken=");
                                CookieManager.getInstance().setCookie(".www.instagram.com","__ds_user_id=");
                                CookieManager.getInstance().setCookie(".www.instagram.com","ig_pr=");
                                CookieManager.getInstance().setCookie(".www.instagram.com","ig_vw=");
                                CookieManager.getInstance().setCookie(".www.instagram.com","mid=");
                                CookieManager.getInstance().setCookie(".www.instagram.com","s_network=");
                                CookieManager.getInstance().setCookie(".www.instagram.com","sessionid=");

                                break;
                            case 5:
                            case 7:
                                CookieManager.getInstance().setCookie(".www.youtube.com","APISID=");
                                CookieManager.getInstance().setCookie(".www.youtube.com","HSID=");
                                CookieManager.getInstance().setCookie(".www.youtube.com","LOGIN_INFO=");
                                CookieManager.getInstance().setCookie(".www.youtube.com","PREF=");
                                CookieManager.getInstance().setCookie(".www.youtube.com","SAPISID=");
                                CookieManager.getInstance().setCookie(".www.youtube.com","SID=");
                                CookieManager.getInstance().setCookie(".www.youtube.com","SSID=");
                                CookieManager.getInstance().setCookie(".www.youtube.com","VISITOR_INFO1_LIVE=");
                                CookieManager.getInstance().setCookie(".www.youtube.com","YSC=");
                                CookieManager.getInstance().setCookie(".www.youtube.com","_ga=");
                                CookieManager.getInstance().setCookie(".www.youtube.com","tKm6q.resume=");

                                // The second half of the shared branch repeats several of the
                                // names above, this time for the Google Plus domain.
                                CookieManager.getInstance().setCookie(".plus.google.com","APISID=");
                                CookieManager.getInstance().setCookie(".plus.google.com","HSID=");
                                CookieManager.getInstance().setCookie(".plus.google.com","NID=");
                                CookieManager.getInstance().setCookie(".plus.google.com","OTZ=");
                                CookieManager.getInstance().setCookie(".plus.google.com","S=");
                                CookieManager.getInstance().setCookie(".plus.google.com","SAPISID=");
                                CookieManager.getInstance().setCookie(".plus.google.com","SID=");
                                CookieManager.getInstance().setCookie(".plus.google.com","SSID=");
                                break;
                            case 8:
                                // Blanks the listed .ok.ru cookies; this is the last site-specific
                                // branch.
                                CookieManager.getInstance().setCookie(".ok.ru","AUTHCODE=");
                                CookieManager.getInstance().setCookie(".ok.ru","CDN=");
                                CookieManager.getInstance().setCookie(".ok.ru","JSESSIONID=");
                                CookieManager.getInstance().setCookie(".ok.ru","LASTSRV=");
                                CookieManager.getInstance().setCookie(".ok.ru","TD=");
                                CookieManager.getInstance().setCookie(".ok.ru","TZ=");
                                CookieManager.getInstance().setCookie(".ok.ru","TDZ=");
                                CookieManager.getInstance().setCookie(".ok.ru","_flashVersion=");
                                CookieManager.getInstance().setCookie(".ok.ru","_fo4cl=");
                                CookieManager.getInstance().setCookie(".ok.ru","_ym_uid=");
                                CookieManager.getInstance().setCookie(".ok.ru","bci=");
                                CookieManager.getInstance().setCookie(".ok.ru","community-lang=");
                                CookieManager.getInstance().setCookie(".ok.ru","cudr=");
                                CookieManager.getInstance().setCookie(".ok.ru","klos=");
                                CookieManager.getInstance().setCookie(".ok.ru","msg_conf=");
                                CookieManager.getInstance().setCookie(".ok.ru","nbp=");
                                CookieManager.getInstance().setCookie(".ok.ru","viewport=");
                                break;
                            // Unknown wtype values, including 6, change no cookies but still reach
                            // the Activity restart below.
                            default:
                                break;
                            }
                        ((Activity)ctx).finish();
                        // Restarts the current screen with its original Intent after finish(), so
                        // the new instance loads with the updated cookie store.
                        ctx.startActivity(((Activity)ctx).getIntent());
                    }
                });
        // Buttons and the message view of an AlertDialog only exist after show(), so the colour
        // and link handling below must follow this call.
        AlertDialog alert = builder.create();
        alert.show();
        // Only the positive button is recoloured from the app's colour resource; the negative
        // button keeps its default style.
        Button bp = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        bp.setTextColor(ContextCompat.getColor(ctx, R.color.vkt_dialog_buttons_colors));
        ((TextView)alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

    }

}
