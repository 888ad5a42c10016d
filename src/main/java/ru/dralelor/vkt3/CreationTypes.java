/*
 * Creates a task for one network: on start it checks the connection, asks the server for the
 * network's task types and fills the spinner with their type_name values, showing the form only
 * when at least one type came back. typesJsonArray is shared state: the spinner listener and the
 * add button both index it by the spinner position, so its order must match the adapter's. The add
 * button builds a form-encoded add_task body and blocks itself until the reply arrives. Both
 * requests hand the URL, body and PHPSESSID to a VktInvalidTask subclass, whose onPostExecute
 * handles the reply.
 */
package ru.dralelor.vkt3;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;


import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creation of a task for one network (String extra "wtype", "1".."8"): the network's task types
 * come from the server, the user picks one and fills the name, the link (or the text, for the
 * types whose text_needed is 1) and the quantity, and the task is created. On success the
 * campaigns list opens; a refusal shows the server's desc.
 */
public class CreationTypes extends VktMenuActivity {

    /**
     * Session details; only PHPSESSID is read, and it is passed as the third execute argument of
     * both requests.
     */
    HashMap<String, String> user;
    /**
     * Network id from the launching intent, concatenated unchanged into both request bodies; if
     * the extra is missing, concatenation sends the text "null".
     */
    String wtype;
    /**
     * Types from the get_task_types reply, in the spinner's order. It stays null until that reply
     * parses as an array, and it is assigned even when the array is empty.
     */
    JSONArray typesJsonArray;
    ImageView backButton;
    RelativeLayout loadingImage;
    LinearLayout creationForm, errorBlock;
    TextView noTypesTextView, typePriceTextView, errorText;
    Spinner typesSpinner;
    EditText taskNameEditText, taskUrlEditText, taskQuantityEditText;
    Button addTaskButton;
    ProgressBar littleProgressBar;
    /**
     * Sent as js_on in both request bodies.
     */
    int currentYear;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.creation_menu, menu);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creation_types);
        setToolbar(R.id.creation_types_toolbar);
        startSession();
        user = VktSession.getUserDetails();
        currentYear = Calendar.getInstance().get(Calendar.YEAR);

        wtype = getIntent().getStringExtra("wtype");

        backButton = (ImageView) findViewById(R.id.vkt_creation_types_backbutton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loadingImage = (RelativeLayout) findViewById(R.id.main_progressbar);
        creationForm = (LinearLayout) findViewById(R.id.creation_form);
        noTypesTextView = (TextView) findViewById(R.id.creation_no_types);
        typePriceTextView = (TextView) findViewById(R.id.creation_type_price);
        errorBlock = (LinearLayout) findViewById(R.id.creation_error_block);
        errorText = (TextView) findViewById(R.id.creation_error_text);
        typesSpinner = (Spinner) findViewById(R.id.creation_types_spinner);
        taskNameEditText = (EditText) findViewById(R.id.creation_task_name);
        taskUrlEditText = (EditText) findViewById(R.id.creation_task_url);
        taskQuantityEditText = (EditText) findViewById(R.id.creation_task_quantity);
        littleProgressBar = (ProgressBar) findViewById(R.id.little_progressbar);
        // Tints the spinner drawable by multiplying its pixels with the app colour.
        littleProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.vkt_progressbar_circle_color), PorterDuff.Mode.MULTIPLY);

        // The link field asks for the task's text instead when the picked type needs a text.
        typesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The position indexes the array directly because the adapter's names were
                    // built from it in the same order. For a reply
                    // [{type_name:"A",...},{type_name:"B",...}], picking "B" reads element 1.
                    JSONObject typeObj = typesJsonArray.getJSONObject(position);
                    typePriceTextView.setText(getResources().getString(R.string.creation_type_price, typeObj.getString("price")));
                    if (typeObj.getInt("text_needed") == 1) {
                        taskUrlEditText.setHint(R.string.creation_task_text_hint);
                    } else {
                        taskUrlEditText.setHint(R.string.creation_task_url_hint);
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        addTaskButton = (Button) findViewById(R.id.creation_add_task_button);
        addTaskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked on every tap as well as at start, since the connection can drop after
                // the types have loaded.
                if (!isNetworkAvailable()) {
                    new NotClosingActivityExceptionHandler(CreationTypes.this, "", getResources().getString(R.string.error), getResources().getString(R.string.error_not_connection), getResources().getString(R.string.error_ok));
                } else {
                    try {
                        JSONObject typeObj = typesJsonArray.getJSONObject(typesSpinner.getSelectedItemPosition());
                        String taskUrl = "";
                        String taskText = "";
                        String encodedTaskName = "";
                        String encodedValue = "";
                        try {
                            // Both fields are URL-encoded as UTF-8, so "my page" is sent as
                            // "my+page". UTF-8 is always supported, so the catch is not reached in
                            // practice.
                            encodedTaskName = URLEncoder.encode(taskNameEditText.getText().toString(), "UTF-8");
                            encodedValue = URLEncoder.encode(taskUrlEditText.getText().toString(), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // Only one of url and text carries the value and the other is sent empty.
                        // For a type with text_needed 1 and input "hi there", the body holds
                        // "&url=&text=hi+there".
                        if (typeObj.getInt("text_needed") == 1) {
                            taskText = encodedValue;
                        } else {
                            taskUrl = encodedValue;
                        }

                        String apiUrl = "https://campaigns.example/api/all.php";
                        String urlParameters = "action=add_task" +
                                "&wtype=" + wtype +
                                "&type=" + typeObj.getString("type") +
                                "&task_name=" + encodedTaskName +
                                "&url=" + taskUrl +
                                "&text=" + taskText +
                                "&quantity=" + taskQuantityEditText.getText().toString() +
                                "&js_on=" + Integer.toString(currentYear);

                        // The previous refusal is hidden, and the button is made unclickable so a
                        // second tap cannot send a duplicate request while the spinner shows.
                        // VktAddTaskRequest undoes both.
                        errorBlock.setVisibility(View.GONE);
                        addTaskButton.setClickable(false);
                        littleProgressBar.bringToFront();
                        littleProgressBar.setVisibility(View.VISIBLE);
                        new VktAddTaskRequest().execute(apiUrl, urlParameters, user.get("PHPSESSID"));
                    } catch (JSONException e) {
                        // Reached when the chosen type lacks "type" or "text_needed". No request
                        // is sent and the button stays clickable.
                        StringWriter errors = new StringWriter();
                        e.printStackTrace(new PrintWriter(errors));
                        String error_text = errors.toString();
                        new JSONExceptionHandler(CreationTypes.this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_occurred_while_processing_data), getResources().getString(R.string.error_ok));
                    }
                }
            }
        });

        if (!isNetworkAvailable()) {
            // Only the types reply reveals the form, so when there is no connection at start the
            // screen stays without a form.
            loadingImage.setVisibility(View.GONE);
            new NotClosingActivityExceptionHandler(CreationTypes.this, "", getResources().getString(R.string.error), getResources().getString(R.string.error_not_connection), getResources().getString(R.string.error_ok));
        } else {
            loadingImage.setVisibility(View.VISIBLE);
            new VktGetTypesRequest().execute("https://campaigns.example/api/all.php", "action=get_task_types&wtype=" + wtype + "&js_on=" + Integer.toString(currentYear), user.get("PHPSESSID"));
        }
    }

    /**
     * True only when there is an active network and it reports itself connected. A null active
     * network counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Shows the text in the error block. The next add attempt hides the block again.
     */
    private void showError(String text) {
        errorText.setText(text);
        errorBlock.setVisibility(View.VISIBLE);
    }

    private class VktGetTypesRequest extends VktInvalidTask {
        @Override
        protected void onPostExecute(String api_response) {
            super.onPostExecute(api_response);
            // Hidden before any branch, so the loading view never stays up after a failure.
            loadingImage.setVisibility(View.GONE);

            if (api_response == null) {
                new JSONExceptionHandler(CreationTypes.this, "empty_response", getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
                return;
            }

            // A normal answer is an array; an expired session answers with an object.
            try {
                JSONObject dataJsonObj = new JSONObject(api_response);
                // desc is compared as the string "Authorization failed". The method returns after
                // recreating the session, so the object is never parsed as an array.
                if (dataJsonObj.has("desc") && dataJsonObj.get("desc").equals("Authorization failed")) {
                    VktSession.recreateSession(CreationTypes.this);
                    return;
                }
            } catch (JSONException e) {
            }

            try {
                typesJsonArray = new JSONArray(api_response);
                if (typesJsonArray.length() == 0) {
                    // An empty array shows the no-types text and keeps the form hidden.
                    noTypesTextView.setVisibility(View.VISIBLE);
                } else {
                    ArrayList<String> typeNames = new ArrayList<>();
                    for (int i = 0; i < typesJsonArray.length(); i++) {
                        // An element without type_name throws into the catch below, which leaves
                        // the spinner unset and the form hidden.
                        typeNames.add(typesJsonArray.getJSONObject(i).getString("type_name"));
                    }
                    ArrayAdapter<String> typesAdapter = new ArrayAdapter<>(CreationTypes.this, android.R.layout.simple_spinner_item, typeNames);
                    typesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    typesSpinner.setAdapter(typesAdapter);
                    creationForm.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                String error_text = errors.toString();
                new JSONExceptionHandler(CreationTypes.this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_occurred_while_processing_data), getResources().getString(R.string.error_ok));
            }
        }
    }

    private class VktAddTaskRequest extends VktInvalidTask {
        @Override
        protected void onPostExecute(String api_response) {
            super.onPostExecute(api_response);
            // The button and spinner are restored before the reply is checked, so every path,
            // errors included, ends with the button usable.
            addTaskButton.setClickable(true);
            littleProgressBar.setVisibility(View.GONE);

            if (api_response == null) {
                new JSONExceptionHandler(CreationTypes.this, "empty_response", getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
                return;
            }

            try {
                JSONObject res = new JSONObject(api_response);
                if (res.has("code") && res.getString("code").equals("200")) {
                    Intent campsIntent = new Intent(CreationTypes.this, Camps.class);
                    // NEW_TASK with CLEAR_TASK clears the back stack, so going back from the
                    // campaigns list does not return to this screen or the screens that led to it.
                    campsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(campsIntent);
                    finish();
                } else {
                    // Any code other than 200, or no code at all, shows the server's desc in the
                    // error block. A reply without desc throws into the catch.
                    showError(res.getString("desc"));
                }
            } catch (JSONException e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                String error_text = errors.toString();
                new JSONExceptionHandler(CreationTypes.this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_occurred_while_processing_data), getResources().getString(R.string.error_ok));
            }
        }
    }
}
