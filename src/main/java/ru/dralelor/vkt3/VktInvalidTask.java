/*
 * Sends a form-encoded POST on a background thread with a session cookie and returns the response
 * body as a string. doInBackground expects three strings: the URL, the already-encoded body, and
 * the session id for the Cookie header. A 404 or 500 status, an empty body or any thrown exception
 * leaves the result null and records an exception in a field instead of throwing. onPostExecute
 * only calls the superclass.
 */
package ru.dralelor.vkt3;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class VktInvalidTask extends AsyncTask<String, Void, String> {
    /**
     * Set on every path that returns null, so a null result always comes with a recorded cause.
     */
    private Exception exceptionToBeThrown;

    protected  String doInBackground(String... params) {
        //params comes from the execute() call: params[0] is the url.
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        String api_response =null;
        try {
            URL url = new URL(params[0]);
            String urlParameters = params[1];
            String phpsession = params[2];
            urlConnection = (HttpURLConnection) url.openConnection();
            // The length is the UTF-8 byte count, not the character count, so a two-byte letter in
            // the body adds 2 to Content-Length.
            byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
            int postDataLength = postData.length;
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("charset", "utf-8");
            urlConnection.setRequestProperty("OS-HEADER", "android");
            urlConnection.setRequestProperty("Cookie", "PHPSESSID="+phpsession+"; a=1");
            urlConnection.setRequestProperty("Content-Length", Integer.toString( postDataLength ));
            urlConnection.setUseCaches( false );
            urlConnection.setDoOutput(true);
            try ( DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream())) {
                wr.write(postData);
            }
            urlConnection.connect();
            int status = urlConnection.getResponseCode();
            // Other error statuses such as 403 go on to getInputStream, which throws IOException
            // for codes of 400 and up, so they end in the catch block.
            if (status == 404 || status == 500) {
                exceptionToBeThrown = new MyNewException();
            } else {
                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                if (inputStream == null) {
                    exceptionToBeThrown = new MyNewException();
                }
                else {
                    reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine strips line terminators, so each line gets "\n" back and any
                        // non-empty result ends with a newline.
                        buffer.append(line+"\n");
                    }
                    if (buffer.length() ==0) {
                        exceptionToBeThrown = new MyNewException();
                        // Stream was empty.  No point in parsing.
                    }
                    else {
                        api_response = buffer.toString();
                    }
                }
            }
        }
        catch (Exception e)
        {
            exceptionToBeThrown = e;
        }
        finally
        {
            // Both cleanups run on every path, including the early failures where reader stays
            // null.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException ignored) {
                }
            }
        }
        return api_response;
    }

    protected void onPostExecute(String api_response) {
        super.onPostExecute(api_response);
    }
}
