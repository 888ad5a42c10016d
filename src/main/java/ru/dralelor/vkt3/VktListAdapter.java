package ru.dralelor.vkt3;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * What the list adapters of the task list, the campaigns and the referrals share: the items, one
 * row each, and the inflater of the rows. getView is each list's own.
 */
public abstract class VktListAdapter<T> extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<T> objects;

    VktListAdapter(Context context, ArrayList<T> items) {
        ctx = context;
        objects = items;
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
