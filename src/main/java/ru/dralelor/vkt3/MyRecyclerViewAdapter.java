package ru.dralelor.vkt3;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * The captcha images in the order the user arranges them. positions holds, for each place shown,
 * the index of its image in the backend's array. A tap on an image moves it one place to the left;
 * CaptchaViewFragment's drag moves it through moveImage too.
 */
public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {

    LayoutInflater lInflater;
    ArrayList<Bitmap> images;
    ArrayList<Integer> positions = new ArrayList<>();

    MyRecyclerViewAdapter(Context context, ArrayList<Bitmap> captchaImages) {
        lInflater = LayoutInflater.from(context);
        images = captchaImages;
        for (int i = 0; i < images.size(); i++) {
            positions.add(i);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = lInflater.inflate(R.layout.captcha_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.captchaImage.setImageBitmap(images.get(positions.get(position)));
    }

    @Override
    public int getItemCount() {
        return positions.size();
    }

    /**
     * Index in the backend's images array of the image shown at this place.
     */
    int getImageIndex(int position) {
        return positions.get(position);
    }

    /**
     * Moves the image shown at place from to place to.
     */
    void moveImage(int from, int to) {
        positions.add(to, positions.remove(from));
        notifyItemMoved(from, to);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView captchaImage;

        ViewHolder(View itemView) {
            super(itemView);
            captchaImage = (ImageView) itemView.findViewById(R.id.captcha_image);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            if (position > 0) {
                moveImage(position, position - 1);
            }
        }
    }
}
