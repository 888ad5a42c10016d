/*
 * Shows a modal error dialog from its constructor as soon as the object is built. The title,
 * message and button label come from the caller, and tapping the single button finishes the
 * hosting activity. The context must be an Activity, because it is cast to one both for the
 * finishing check and in the click handler.
 */
package ru.dralelor.vkt3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.widget.Button;

import java.util.HashMap;

public class ClosingActivityExceptionHandler {
    Context ctx;
    String trace_error;
    String title;
    String message;
    String button_text;
    VktSessionManager VktSession;
    HashMap<String, String> user;
    String balance;
    ClosingActivityExceptionHandler(Context context, String error_text, String dialog_title, String dialog_message, String button_message) {
        ctx = context;
        title = dialog_title;
        message = dialog_message;
        button_text = button_message;
        trace_error = error_text;
        // When the activity is already finishing, no dialog is built or shown at all.
        if(!((Activity) ctx).isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(title)
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(button_text,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    ((Activity) ctx).finish();
                                }
                            });
            AlertDialog alert = builder.create();
            // Because the dialog is cancelable, the back key dismisses it without finishing the
            // activity; only the positive button calls finish().
            alert.show();
            // The dialog's buttons exist only after show(), so the positive button is recolored
            // after the dialog is displayed; before that, getButton returns null.
            Button bp = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            bp.setTextColor(ContextCompat.getColor(ctx, R.color.vkt_dialog_buttons_colors));
        }
    }
}
