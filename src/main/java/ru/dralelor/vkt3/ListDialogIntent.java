package ru.dralelor.vkt3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.widget.Button;

/**
 * Success dialog shown once a task check has credited the balance. Its button returns to the task
 * list, which rebuilds itself from the extras without a request: the task list the check left in
 * the activity's intent, the new balance, and the done tasks with this one added.
 * The context must be the task screen (TaskPerforming), whose intent holds tasks_info_string,
 * taskId, done_tasks_array and complain_tasks_array.
 */
public class ListDialogIntent {
    Context ctx;
    String title;
    String message;
    String button_text;
    String balance;
    /**
     * 1, the only mode the callers use: the button goes back to the task list.
     */
    int mode;

    ListDialogIntent(Context context, String dialog_title, String dialog_message, String button_message, String new_balance, int dialog_mode) {
        ctx = context;
        title = dialog_title;
        message = dialog_message;
        button_text = button_message;
        balance = new_balance;
        mode = dialog_mode;
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(button_text,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent taskIntent = ((Activity) ctx).getIntent();
                                int[] doneTasksIds = taskIntent.getIntArrayExtra("done_tasks_array");
                                // The performed task's index joins the done ones, so its row is
                                // marked and no longer opens.
                                int[] newDoneTasksIds = new int[doneTasksIds.length + 1];
                                System.arraycopy(doneTasksIds, 0, newDoneTasksIds, 0, doneTasksIds.length);
                                newDoneTasksIds[doneTasksIds.length] = taskIntent.getIntExtra("taskId", 0);
                                Intent listIntent = new Intent(ctx, ListTasks.class);
                                listIntent.putExtra("is_request_from_task_performing", "yepyepyep");
                                listIntent.putExtra("tasks_string", taskIntent.getStringExtra("tasks_info_string"));
                                listIntent.putExtra("balance", balance);
                                listIntent.putExtra("done_tasks_array", newDoneTasksIds);
                                listIntent.putExtra("complain_tasks_array", taskIntent.getIntArrayExtra("complain_tasks_array"));
                                // ListTasks sits below in the stack: it and the screens above it
                                // are closed, and it is created again with these extras.
                                listIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                ctx.startActivity(listIntent);
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
        // The button exists only after show().
        Button bp = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        bp.setTextColor(ContextCompat.getColor(ctx, R.color.vkt_dialog_buttons_colors));
    }
}
