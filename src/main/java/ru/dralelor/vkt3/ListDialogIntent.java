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

    // dialog_mode is 1 with every caller: the button goes back to the task list.
    ListDialogIntent(Context context, String dialog_title, String dialog_message, String button_message, String new_balance, int dialog_mode) {
        ctx = context;
        title = dialog_title;
        message = dialog_message;
        button_text = button_message;
        balance = new_balance;
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(button_text,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent taskIntent = ((Activity) ctx).getIntent();
                                // The performed task's index joins the done ones, so its row is
                                // marked and no longer opens.
                                int[] newDoneTasksIds = withTask(taskIntent.getIntArrayExtra("done_tasks_array"), taskIntent.getIntExtra("taskId", 0));
                                ctx.startActivity(backToList(ctx, taskIntent.getStringExtra("tasks_info_string"), balance,
                                        newDoneTasksIds, taskIntent.getIntArrayExtra("complain_tasks_array")));
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
        // The button exists only after show().
        Button bp = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        bp.setTextColor(ContextCompat.getColor(ctx, R.color.vkt_dialog_buttons_colors));
    }

    /** The ids with the task's index added at the end. */
    static int[] withTask(int[] tasksIds, int taskId) {
        int[] newTasksIds = new int[tasksIds.length + 1];
        System.arraycopy(tasksIds, 0, newTasksIds, 0, tasksIds.length);
        newTasksIds[tasksIds.length] = taskId;
        return newTasksIds;
    }

    /**
     * The task list rebuilt from these extras. ListTasks sits below in the stack: it and the
     * screens above it are closed, and it is created again with them.
     */
    static Intent backToList(Context ctx, String tasksString, String balance, int[] doneTasksIds, int[] complainTasksIds) {
        Intent listIntent = new Intent(ctx, ListTasks.class);
        listIntent.putExtra("is_request_from_task_performing", "yepyepyep");
        listIntent.putExtra("tasks_string", tasksString);
        listIntent.putExtra("balance", balance);
        listIntent.putExtra("done_tasks_array", doneTasksIds);
        listIntent.putExtra("complain_tasks_array", complainTasksIds);
        listIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return listIntent;
    }
}
