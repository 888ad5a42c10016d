package ru.dralelor.vkt3;

import android.app.Activity;
import android.content.Context;

/**
 * Класс JSONExceptionHandler.java
 * ---------------
 * Показывает тот же диалог, что и NotClosingActivityExceptionHandler, но может создаваться и из
 * doInBackground: диалог всегда строится в потоке интерфейса. Контекст должен быть Activity.
 */

public class JSONExceptionHandler {
    Context ctx;
    String trace_error;
    String title;
    String message;
    String button_text;

    JSONExceptionHandler(Context context, String error_text, String dialog_title, String dialog_message, String button_message) {
        ctx = context;
        trace_error = error_text;
        title = dialog_title;
        message = dialog_message;
        button_text = button_message;
        // On the UI thread runOnUiThread runs the dialog at once; from a background thread it is
        // posted to the UI thread.
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new NotClosingActivityExceptionHandler(ctx, trace_error, title, message, button_text);
            }
        });
    }
}
