/*
 * Shows a dismissible alert with a clickable, linkified message and a coloured single button as
 * soon as it is constructed, unless the activity is finishing. The context passed in must be an
 * Activity.
 */
package ru.dralelor.vkt3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Класс NotClosingActivityExceptionHandler.java
 * ---------------
 * Класс NotClosingActivityExceptionHandler обрабатывает исключения для тех случаев, когда нет возможности закрывать активити
 */

public class NotClosingActivityExceptionHandler {
    VktSessionManager VktSession;
    HashMap<String, String> user;
    String title;
    String message;
    String button_text;
    Context ctx;
    String balance;

    NotClosingActivityExceptionHandler(Context context, String error_text, String dialog_title, String dialog_message, String button_message){
        ctx = context;
        title = dialog_title;
        message = dialog_message;
        button_text = button_message;
        final SpannableString s = new SpannableString(message);
        // Turns emails, phone numbers, web and map addresses into link spans; setting the movement
        // method at the end makes them respond to taps.
        Linkify.addLinks(s, Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.WEB_URLS | Linkify.MAP_ADDRESSES);
        // The cast throws if the context is not an Activity; a finishing activity gets no dialog.
        if (!(((Activity) ctx).isFinishing()))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(title)
                    .setMessage(s)
                    .setCancelable(true)
                    .setPositiveButton(button_text, null);
            AlertDialog alert = builder.create();
            alert.show();
            // Read after show(), because the dialog creates its buttons only when it is shown.
            Button bp = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            bp.setTextColor(ContextCompat.getColor(ctx, R.color.vkt_dialog_buttons_colors));
            ((TextView)alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
