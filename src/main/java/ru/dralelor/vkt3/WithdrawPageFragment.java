/*
 * One page of WithdrawNew's pager per payout method. The page index, passed in through the
 * fragment arguments, picks both the account hint and the method name sent to the server.
 * purseHints and METHODS must therefore keep the pager's order 0 to 4. A click checks the fields,
 * posts a withdraw request through VktWithdrawRequest and shows the outcome in the page's message
 * line. On success it writes the new balance into the host's userBalanceString and toolbarMoney.
 */
package ru.dralelor.vkt3;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tab of the withdrawal screen: the method's account and the sum. The sum is checked against
 * the balance WithdrawNew holds; a valid request creates the pending withdrawal on the backend and
 * the new balance replaces the one the activity holds and shows.
 */
public class WithdrawPageFragment extends Fragment {

    /**
     * Key of the page index in the fragment's arguments Bundle.
     */
    static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";
    /**
     * Indexed by pageNumber in the same order as purseHints; for example, page 2 sends
     * method=yandex.
     */
    static final String[] METHODS = {"mobile", "qiwi", "yandex", "webmoney", "paypal"};

    int pageNumber;
    EditText purseEditText, sumEditText;
    TextView messageTextView;
    Button withdrawButton;
    ProgressBar littleProgressBar;
    HashMap<String, String> user;

    /**
     * The position is passed through arguments rather than a field, so it survives the fragment
     * being recreated by the framework.
     */
    static Fragment newInstance(int position) {
        WithdrawPageFragment pageFragment = new WithdrawPageFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_PAGE_NUMBER, position);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
        // Session details are read once per fragment creation; PHPSESSID goes with each request.
        user = new VktSessionManager(getActivity().getApplicationContext()).getUserDetails();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_withdraw_page, container, false);

        // Hint of the account field, per method: phone number, QIWI, Yandex, WebMoney wallet, PayPal e-mail.
        int[] purseHints = {R.string.withdraw_purse_mobile, R.string.withdraw_purse_qiwi, R.string.withdraw_purse_yandex, R.string.withdraw_purse_webmoney, R.string.withdraw_purse_paypal};

        purseEditText = (EditText) view.findViewById(R.id.withdraw_purse);
        // A pageNumber outside 0 to 4 would throw here.
        purseEditText.setHint(purseHints[pageNumber]);
        sumEditText = (EditText) view.findViewById(R.id.withdraw_sum);
        messageTextView = (TextView) view.findViewById(R.id.withdraw_message);
        littleProgressBar = (ProgressBar) view.findViewById(R.id.withdraw_progressbar);
        littleProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.vkt_progressbar_circle_color), PorterDuff.Mode.MULTIPLY);

        withdrawButton = (Button) view.findViewById(R.id.withdraw_button);
        withdrawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String purse = purseEditText.getText().toString().trim();
                String sum = sumEditText.getText().toString().trim();
                float sumValue;
                try {
                    sumValue = Float.parseFloat(sum);
                } catch (NumberFormatException e) {
                    // An unparsable sum becomes -1 so that it fails the check below. For example,
                    // "abc" gives -1 and shows the fill-fields message; "0" is rejected the same
                    // way.
                    sumValue = -1;
                }

                if (purse.equals("") || sumValue <= 0) {
                    showMessage(getResources().getString(R.string.withdraw_fill_fields), false);
                } else if (sumValue > Float.parseFloat(((WithdrawNew) getActivity()).getUserBalanceString())) {
                    showMessage(getResources().getString(R.string.withdraw_sum_above_balance), false);
                } else {
                    String encodedPurse = purse;
                    try {
                        // Encodes characters such as '@' or '+' in the account so the form body
                        // stays intact. UTF-8 is a charset every Java platform must support.
                        encodedPurse = URLEncoder.encode(purse, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    Calendar now = Calendar.getInstance();
                    int currentYear = now.get(Calendar.YEAR);

                    String apiUrl = "https://service.example/api/all.php";
                    // The sum is sent as typed after trimming, e.g. "12.50", not the parsed float.
                    String urlParameters = "action=withdraw" +
                            "&method=" + METHODS[pageNumber] +
                            "&purse=" + encodedPurse +
                            "&sum=" + sum +
                            "&js_on=" + Integer.toString(currentYear);

                    // The old message is hidden and the button is blocked until onPostExecute
                    // makes it clickable again.
                    messageTextView.setVisibility(View.GONE);
                    withdrawButton.setClickable(false);
                    littleProgressBar.setVisibility(View.VISIBLE);
                    new VktWithdrawRequest().execute(apiUrl, urlParameters, user.get("PHPSESSID"));
                }
            }
        });

        return view;
    }

    private void showMessage(String text, boolean success) {
        messageTextView.setText(text);
        // Green or red text depending on the outcome; the same TextView serves both.
        messageTextView.setTextColor(ContextCompat.getColor(getActivity(), success ? R.color.success_text : R.color.error_text));
        messageTextView.setVisibility(View.VISIBLE);
    }

    /**
     * An inner class, so onPostExecute reaches this fragment's views and its host activity.
     */
    private class VktWithdrawRequest extends VktInvalidTask {
        @Override
        protected void onPostExecute(String api_response) {
            super.onPostExecute(api_response);

            // The answer may arrive after the fragment is detached or the activity is finishing.
            // Resources and views can't be used then, so it returns and leaves the button and
            // spinner untouched.
            if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                return;
            }

            withdrawButton.setClickable(true);
            littleProgressBar.setVisibility(View.GONE);

            if (api_response == null) {
                new NotClosingActivityExceptionHandler(getActivity(), "empty_response", getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
            } else {
                try {
                    JSONObject res = new JSONObject(api_response);
                    // The has check sends a body without "code" to the desc branch; if "desc" is
                    // missing too, that throws into the catch below.
                    if (res.has("code") && res.getString("code").equals("200")) {
                        String newBalance = res.getString("balance");
                        WithdrawNew withdrawActivity = (WithdrawNew) getActivity();
                        withdrawActivity.userBalanceString = newBalance;
                        // For example, balance "87.5" is shown as "87.50". String.format uses the
                        // default locale, so the decimal separator may be a comma.
                        withdrawActivity.toolbarMoney.setText(String.format("%.2f", Float.valueOf(newBalance)));
                        // The fields are cleared only on success, so a rejected request keeps the
                        // input for correction.
                        purseEditText.setText("");
                        sumEditText.setText("");
                        showMessage(getResources().getString(R.string.withdraw_success, String.format("%.2f", Float.valueOf(newBalance))), true);
                    } else {
                        showMessage(res.getString("desc"), false);
                    }
                } catch (JSONException e) {
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    String error_text = errors.toString();
                    new NotClosingActivityExceptionHandler(getActivity(), error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_occurred_while_processing_data), getResources().getString(R.string.error_ok));
                }
            }
        }
    }
}
