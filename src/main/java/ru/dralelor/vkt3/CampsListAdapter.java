package ru.dralelor.vkt3;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter for the campaigns list: status icon, network icon, name, type and link of each campaign.
 * The row's tag R.string.login_restore_password holds the campaign's task_id (its index in the
 * list the screen holds), which the row click reads. The rows hold no focusable views, so the
 * list's item clicks reach them.
 */
public class CampsListAdapter extends VktListAdapter<Product> {

    CampsListAdapter(Context context, ArrayList<Product> products) {
        super(context, products);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.camps_item, parent, false);
        }

        Product product = (Product) getItem(position);
        view.setTag(R.string.login_restore_password, Integer.valueOf(product.task_id));

        // Statuses and networks without an icon come as 0, which clears the image.
        ((ImageView) view.findViewById(R.id.camps_item_status_icon)).setImageResource(product.image);
        ((ImageView) view.findViewById(R.id.camps_item_soc_icon)).setImageResource(product.wtype_image);
        ((TextView) view.findViewById(R.id.camps_item_name)).setText(product.task_name);
        ((TextView) view.findViewById(R.id.camps_item_type)).setText(product.task_type);
        ((TextView) view.findViewById(R.id.camps_item_url)).setText(product.task_url);

        return view;
    }
}
