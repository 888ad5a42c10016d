package ru.dralelor.vkt3;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter for the task list. Rows whose task index is in the done or complain arrays are marked
 * and coloured differently; ListTasks does not open them.
 */
public class ListListAdapter extends VktListAdapter<listTask> {
    int[] doneTasksIds;
    int[] complainTasksIds;

    ListListAdapter(Context context, ArrayList<listTask> tasks, int[] done_tasks_ids, int[] complain_tasks_ids) {
        super(context, tasks);
        doneTasksIds = done_tasks_ids;
        complainTasksIds = complain_tasks_ids;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.list_item, parent, false);
        }

        listTask task = getListTask(position);
        // ListTasks reads the task's index back from this keyed tag when the row is clicked.
        view.setTag(R.string.login_restore_password, Integer.valueOf(task.id));

        ((ImageView) view.findViewById(R.id.list_item_wtype_icon)).setImageResource(task.wtypeIcon);
        ((ImageView) view.findViewById(R.id.list_item_soc_icon)).setImageResource(task.socIcon);
        ((TextView) view.findViewById(R.id.list_item_name)).setText(task.name);
        ((TextView) view.findViewById(R.id.list_item_price)).setText(task.price + ctx.getResources().getString(R.string.list_item_rub));

        TextView statusView = (TextView) view.findViewById(R.id.list_item_status);
        // Done and invalid lists show the completion date in the status line.
        if (task.completedDate != null) {
            statusView.setText(task.completedDate);
        } else {
            statusView.setText(task.url);
        }

        // Recycled rows must get their colour back, so every branch sets it.
        if (ListTasks.contains(doneTasksIds, task.id)) {
            statusView.setText(ctx.getResources().getString(R.string.list_item_done));
            view.setBackgroundColor(ContextCompat.getColor(ctx, R.color.list_item_done_background));
        } else if (ListTasks.contains(complainTasksIds, task.id)) {
            statusView.setText(ctx.getResources().getString(R.string.list_item_complained));
            view.setBackgroundColor(ContextCompat.getColor(ctx, R.color.list_item_complained_background));
        } else {
            view.setBackgroundColor(ContextCompat.getColor(ctx, R.color.list_item_background));
        }

        return view;
    }

    listTask getListTask(int position) {
        return ((listTask) getItem(position));
    }
}
