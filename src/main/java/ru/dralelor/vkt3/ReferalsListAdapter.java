package ru.dralelor.vkt3;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter for the referrals list: name and id of each referral, and the income earned from them.
 * The rows hold no focusable views, so the list's item clicks (the details dialog) reach them.
 */
public class ReferalsListAdapter extends VktListAdapter<ReferalsItem> {

    ReferalsListAdapter(Context context, ArrayList<ReferalsItem> referals) {
        super(context, referals);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.referals_item, parent, false);
        }

        ReferalsItem item = (ReferalsItem) getItem(position);

        ((TextView) view.findViewById(R.id.referals_item_name)).setText(item.ref_name);
        ((TextView) view.findViewById(R.id.referals_item_uid)).setText(ctx.getResources().getString(R.string.referals_item_uid, item.ref_uid));
        ((TextView) view.findViewById(R.id.referals_item_income)).setText(ctx.getResources().getString(R.string.referals_item_income, item.income));

        return view;
    }
}
