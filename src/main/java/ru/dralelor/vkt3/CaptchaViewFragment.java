package ru.dralelor.vkt3;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The captcha: four images loaded from the backend with the session id passed in the "PHPSESSION"
 * argument. The user puts them in order in the RecyclerView (drag an image, or tap it to move it one
 * place to the left), and getCaptchaArray returns the indexes of the images in the backend's array, in the order
 * now shown.
 */
public class CaptchaViewFragment extends Fragment {

    String PHPSession;
    RecyclerView recyclerView;
    ProgressBar captchaProgressBar;
    MyRecyclerViewAdapter capchaAdapter;

    public CaptchaViewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_captcha_view, container, false);

        PHPSession = getArguments().getString("PHPSESSION");

        captchaProgressBar = (ProgressBar) view.findViewById(R.id.captcha_progressbar);
        recyclerView = (RecyclerView) view.findViewById(R.id.captcha_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0) {
            @Override
            public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder dragged, RecyclerView.ViewHolder target) {
                capchaAdapter.moveImage(dragged.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }
        }).attachToRecyclerView(recyclerView);

        new CaptchaImagesRequest().execute("https://app.example/api/all.php?action=get_images", "", PHPSession);

        return view;
    }

    /**
     * The four indexes into the backend's images array, in the order the user arranged them. Until
     * the images arrive it is the order they come in.
     */
    public int[] getCaptchaArray() {
        int[] captchaArray = {0, 1, 2, 3};
        if (capchaAdapter != null) {
            for (int i = 0; i < captchaArray.length; i++) {
                captchaArray[i] = capchaAdapter.getImageIndex(i);
            }
        }
        return captchaArray;
    }

    private class CaptchaImagesRequest extends VktInvalidTask {
        @Override
        protected void onPostExecute(String api_response) {
            super.onPostExecute(api_response);

            // The fragment may have been replaced by a newer captcha while the request ran.
            if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                return;
            }

            captchaProgressBar.setVisibility(View.GONE);

            if (api_response == null) {
                new NotClosingActivityExceptionHandler(getActivity(), "empty_response", getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
            } else {
                try {
                    JSONObject res = new JSONObject(api_response);
                    if (res.has("code") && res.getString("code").equals("200")) {
                        JSONArray imagesJsonArray = res.getJSONArray("images");
                        ArrayList<Bitmap> images = new ArrayList<>();
                        for (int i = 0; i < imagesJsonArray.length(); i++) {
                            byte[] imageBytes = Base64.decode(imagesJsonArray.getString(i), Base64.DEFAULT);
                            images.add(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));
                        }
                        capchaAdapter = new MyRecyclerViewAdapter(getActivity(), images);
                        recyclerView.setAdapter(capchaAdapter);
                    } else {
                        new NotClosingActivityExceptionHandler(getActivity(), "captcha_code", getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
                    }
                } catch (JSONException e) {
                    new NotClosingActivityExceptionHandler(getActivity(), "captcha_json", getResources().getString(R.string.error), getResources().getString(R.string.error_occurred_while_processing_data), getResources().getString(R.string.error_ok));
                }
            }
        }
    }
}
