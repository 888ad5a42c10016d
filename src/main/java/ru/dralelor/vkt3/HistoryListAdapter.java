/*
 * Feeds a ListView of HistoryItem rows and lets the user cancel rows shown with the clock icon.
 * getView inflates or reuses a row, reformats its date and shows or hides a cancel button
 * depending on the icon. After a confirmation dialog, VktGetRequest sends a GET with the session
 * cookie. onPostExecute then shows the activity's success or error overlay for two seconds and
 * restarts the activity on success. The constructor expects the context to be the Activity that
 * holds the spinner and the two overlays.
 */
package ru.dralelor.vkt3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<HistoryItem> objects;
    ProgressBar littleProgressBar;
    RelativeLayout littleProgressBarSuccess;
    RelativeLayout littleProgressBarError;
    VktSessionManager VktSession;
    HashMap<String, String> user;
    /**
     * Set by getView on each successful date parse and read right after. A failed parse leaves the
     * value from an earlier row in place.
     */
    String formattedDate;
    /**
     * Set to the tapped row's list position when its cancel button is pressed.
     */
    int clickedPosition;

    /**
     * The context is cast to Activity to find the three progress views. A non-Activity context
     * throws ClassCastException, and a layout missing these ids leads to a NullPointerException.
     * The spinner is tinted once here using MULTIPLY.
     */
    HistoryListAdapter(Context context, ArrayList<HistoryItem> items) {
        ctx = context;
        littleProgressBar = (ProgressBar) ((Activity) ctx).findViewById(R.id.little_progressbar);
        littleProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(ctx, R.color.vkt_progressbar_circle_color),
                PorterDuff.Mode.MULTIPLY);
        littleProgressBarSuccess = (RelativeLayout) ((Activity) ctx).findViewById(R.id.little_progressbar_success);
        littleProgressBarError = (RelativeLayout) ((Activity) ctx).findViewById(R.id.little_progressbar_error);
        objects = items;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The session is loaded once; every cancel request reads its PHPSESSID entry for the
        // cookie.
        VktSession = new VktSessionManager(ctx);
        VktSession.checkLogin();
        user = VktSession.getUserDetails();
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
        // The position serves as the id; HistoryItem.itemId is kept as a view tag in getView
        // instead.
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Reuses a recycled row when the ListView offers one. Because rows are reused, each branch
        // below must undo what the other sets: the cancel button's visibility and the date's
        // right-alignment rule.
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.history_item, parent, false);
        }

        HistoryItem item = getHistoryItem(position);
        // The string resource id is used only as a unique tag key; the row's itemId is stored
        // under it as an Integer.
        view.setTag(R.string.login_restore_password, Integer.valueOf(item.itemId));

        // The stored date is parsed with one pattern and written back with a two-digit-year
        // pattern. Any parse exception is swallowed, and the row then shows the previous
        // formattedDate.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-mm-dd");
        try {
            Date new_date = dateFormat.parse(item.itemDate);
            SimpleDateFormat dateFormat1 = new SimpleDateFormat("dd.mm.yy");
            formattedDate = dateFormat1.format(new_date);
        } catch (Exception e) {

        }

        // Clock rows: addRule with 0 removes ALIGN_PARENT_RIGHT, so the date no longer sticks to
        // the right edge and the cancel button fits beside it.
        if (item.itemIcon == R.drawable.history_clock) {
            TextView historyDate = (TextView) view.findViewById(R.id.history_item_date);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) historyDate.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            historyDate.setLayoutParams(params);
            final float scale = ctx.getResources().getDisplayMetrics().density;
            Button cancellWithdraw = (Button) view.findViewById(R.id.history_cancel_withdraw);
            Drawable cancelWithdrawButtonImg = ResourcesCompat.getDrawable(ctx.getResources(), R.drawable.history_cancell_withdraw, null);
            // Bounds are dp values turned into pixels with +0.5 rounding. At density 2.0, x runs
            // from 40 to 80 and y from -10 to 30, a 40 by 40 px square, moved right and slightly
            // up.
            cancelWithdrawButtonImg.setBounds(((int) (20 * scale + 0.5f)), -((int) (5 * scale + 0.5f)), ((int) (40 * scale + 0.5f)), ((int) (15 * scale + 0.5f)));

            // setCompoundDrawables uses the bounds set just above rather than the drawable's own
            // size.
            cancellWithdraw.setCompoundDrawables(cancelWithdrawButtonImg, null, null, null);
            cancellWithdraw.setVisibility(View.VISIBLE);
        }

        // Non-clock rows: hide the button and restore right alignment, undoing what a recycled
        // clock row may have set.
        if (item.itemIcon != R.drawable.history_clock) {
            Button cancellWithdraw = (Button) view.findViewById(R.id.history_cancel_withdraw);
            cancellWithdraw.setVisibility(View.GONE);
            TextView historyDate = (TextView) view.findViewById(R.id.history_item_date);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) historyDate.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            historyDate.setLayoutParams(params);
        }

        // The listener is attached on every bind, but a GONE button cannot be tapped, so only
        // clock rows trigger it.
        Button cancellWithdraw = (Button) view.findViewById(R.id.history_cancel_withdraw);
        cancellWithdraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Walks up two parents: the button must be a direct child of the row, and the row
                // a direct child of the ListView, or the ListView cast fails.
                View parentRow = (View) v.getParent();
                ListView listView = (ListView) parentRow.getParent();
                clickedPosition = listView.getPositionForView(parentRow);
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(ctx.getResources().getString(R.string.history_attention))
                    .setMessage(ctx.getResources().getString(R.string.history_sure_about_decline))
                    .setCancelable(true)
                    .setNegativeButton(ctx.getResources().getString(R.string.history_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                // Only the Yes button sends the request; No just cancels the dialog.
                builder.setPositiveButton(ctx.getResources().getString(R.string.history_yes),
                new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        String currentRequest = "cancel_withdraw";
                        String apiUrl = "https://service.example/api/all.php?action=" + currentRequest;
                        // The spinner shown here is hidden again in onPostExecute, on success and
                        // on failure alike.
                        littleProgressBar.setVisibility(View.VISIBLE);
                        // A new task for every confirmation, since an AsyncTask instance can be
                        // executed only once.
                        VktGetRequest myVktGetRequest = new VktGetRequest();
                        myVktGetRequest.execute(apiUrl);
                        }
                });
                AlertDialog alert = builder.create();
                alert.show();
                // The buttons are coloured after show(), once the dialog has created them.
                Button nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                nbutton.setTextColor(ContextCompat.getColor(ctx, R.color.vkt_dialog_buttons_colors));
                Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                pbutton.setTextColor(ContextCompat.getColor(ctx, R.color.vkt_dialog_buttons_colors));
            }
        });

        ((ImageView) view.findViewById(R.id.statusImage))
                .setImageResource(item.itemIcon);
        ((TextView) view.findViewById(R.id.history_item_sum)).setText(item.itemSum);
        ((TextView) view.findViewById(R.id.history_item_date)).setText(formattedDate);

        return view;
    }

    HistoryItem getHistoryItem(int position) {
        return ((HistoryItem) getItem(position));
    }

    /**
     * Runs the GET off the UI thread and returns the whole body as text. It returns null on an
     * IOException, a null stream or an empty body, and onPostExecute handles the result on the UI
     * thread.
     */
    private class VktGetRequest extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String api_response;

            try {
                URL url = new URL(params[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("OS-HEADER", "android");
                // The stored PHPSESSID is sent as a cookie to tie the request to the logged-in
                // session. If the map has no such key, the text null is sent.
                urlConnection.setRequestProperty("Cookie", "PHPSESSID=" + user.get("PHPSESSID") + "; a=1");
                urlConnection.connect();

                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                if (inputStream == null) {
                    // Nothing to do.
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line is joined back with a newline, so the body ends with one; JSON
                    // parsing ignores it.
                    buffer.append(line + "\n");
                }

                if (buffer.length() == 0) {
                    // Stream was empty.  No point in parsing.
                    return null;
                }
                api_response = buffer.toString();
            } catch (IOException e) {
                return null;
            } finally{
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                    }
                }
            }
            return api_response;
        }
        @Override
        protected void onPostExecute(String api_response) {
            super.onPostExecute(api_response);
            littleProgressBar.setVisibility(View.GONE);

            // A failed request yields null; let it go through the JSON error path.
            if (api_response == null) {
                // The JSONObject constructor throws on an empty string, which sends a failed
                // request into the catch block below.
                api_response = "";
            }
            try {
                final JSONObject dataJsonObj = new JSONObject(api_response);
                // A body without a code key shows nothing: neither overlay appears.
                if(dataJsonObj.has("code")){
                    // Only code 200 counts as success; every other code shows the error overlay.
                    if (dataJsonObj.getInt("code") == 200) {
                        // Todo: Проверить не нужно ли объединить два блока Runnable ниже в один + правильно ли работают значения переключателей
                        littleProgressBarSuccess.bringToFront();
                        littleProgressBarSuccess.setVisibility(View.VISIBLE);
                        // After 2000 ms the success overlay hides, and the activity finishes and
                        // restarts with its own intent, so the screen is rebuilt.
                        littleProgressBarSuccess.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                littleProgressBarSuccess.setVisibility(View.INVISIBLE);
                                Intent intent = ((Activity) ctx).getIntent();
                                ((Activity) ctx).finish();
                                ctx.startActivity(intent);
                            }
                        }, 2000);
                    }
                    else {
                        littleProgressBarError.bringToFront();
                        littleProgressBarError.setVisibility(View.VISIBLE);
                        // The error path only hides its overlay after 2000 ms and leaves the list
                        // as it is.
                        littleProgressBarError.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                littleProgressBarError.setVisibility(View.INVISIBLE);
                            }
                        }, 2000);
                    }
                }
            } catch (final JSONException e) {
                // The stack trace is turned into text and passed to JSONExceptionHandler together
                // with the error title, message and button strings.
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                String error_text = errors.toString();
                JSONExceptionHandler myJsonExceptionHandler = new JSONExceptionHandler(ctx, error_text,
                        ctx.getResources().getString(R.string.error),
                        ctx.getResources().getString(R.string.error_server_request),
                        ctx.getResources().getString(R.string.error_ok));
            }
        }
    }
}
