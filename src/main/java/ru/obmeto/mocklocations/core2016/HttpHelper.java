/*
 * Wraps Volley to make blocking HTTP calls. Each get or post builds a new request queue and
 * enqueues one request. It then polls the shared result field every 500 ms until a callback fills
 * it or the timeout passes, and stops the queue before returning. The return value is the response
 * body, the string "error", or an empty string after a timeout, so callers tell the three outcomes
 * apart by value. Because result is one instance field that both methods reset, one helper
 * instance serves one call at a time.
 */
package ru.obmeto.mocklocations.core2016;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class HttpHelper {
    private Context ct;
    /**
     * An empty string marks that no answer has come yet; callbacks overwrite it with the response
     * body or "error".
     */
    private String result;
    /**
     * Defaults to 20000 ms and is read on each polling step, so setTimeoutInMs applies to the next
     * call.
     */
    private int timeoutInMs = 20000;

    public HttpHelper(Context ct) {
        this.ct = ct;
    }

    /**ссылка вида "http://....&var1=var1&var2=var2"
     */
    public String get(String url) {

        Logger.log(url);

        // Reset so the polling loop below waits for this request instead of returning the previous
        // call's value.
        result = "";
        // Instantiate the RequestQueue.
        RequestQueue queue = Volley.newRequestQueue(ct);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.log("Мой запрос заработал");
                        Logger.log("Response is: " + response);
                        // An empty response body leaves result empty, so the loop below waits out
                        // the full timeout.
                        result = response;
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.log("That didn't work!");
                // The text "error" ends the wait at once; a server that replies with exactly that
                // text gives the same return value as a failure.
                result = "error";
            }
        });
        queue.add(stringRequest);

        long currentCounter = 0l;
        long threadTimesleep = 500l;

        // With 500 ms steps and a 20000 ms timeout the counter reaches 20000 after 40 sleeps and
        // exceeds it after the 41st, so the wait gives up after about 20.5 seconds.
        while (result.equals("")) {
            //Wait for servers
            try {
                TimeUnit.MILLISECONDS.sleep(threadTimesleep);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            currentCounter = currentCounter + threadTimesleep;
            if (currentCounter > timeoutInMs) {
                Logger.log("Отменяем");
                break;
            }
        }
        // Each call owns its queue, so it is stopped here whatever the outcome.
        queue.stop();
        return result;

    }

    public String post(String url, final Map<String, String> headers, final JSONObject params) {

        result = "";
        // Instantiate the RequestQueue.
        RequestQueue queue = Volley.newRequestQueue(ct);

        // params must be non-null; it is turned into JSON text once here, and getBody sends that
        // text as UTF-8 bytes.
        final String requestBody = params.toString();

        JsonObjectRequest postRequest =

                new JsonObjectRequest(
                        Request.Method.POST,
                        url,
                        null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Logger.log("response");
                                Logger.log(response.toString());
                                // The response is stored as JSON text, which ends the polling loop
                                // unless that text is empty.
                                result = response.toString();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                result = "error";
                                Logger.log(error.toString());
                            }
                        }
                ) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // The caller's header map is sent as given on each request.
                        return headers;
                    }

                    @Override
                    public byte[] getBody() {
                        try {
                            return requestBody == null ? null : requestBody.getBytes("utf-8");
                        } catch (UnsupportedEncodingException uee) {
                            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                            return null;
                        }
                    }

                    @Override
                    public String getBodyContentType() {
                        // The declared content type matches the UTF-8 JSON bytes from getBody.
                        return "application/json; charset=utf-8";
                    }
                };
        queue.add(postRequest);

        long currentCounter = 0l;
        long threadTimesleep = 500l;
        while (result.equals("")) {
            Logger.log("result = " + result);
            //Wait for servers
            try {
                TimeUnit.MILLISECONDS.sleep(threadTimesleep);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            currentCounter = currentCounter + threadTimesleep;
            if (currentCounter > timeoutInMs) {
                Logger.log("Отменяем");
                break;
            }
        }
        queue.stop();
        return result;
    }

    public int getTimeoutInMs() {
        return timeoutInMs;
    }

    public void setTimeoutInMs(int timeoutInMs) {
        this.timeoutInMs = timeoutInMs;
    }
}
