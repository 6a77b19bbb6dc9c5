/*
 * Provides one shared instance of RequestApi that owns a single Volley queue, created by the first
 * getInstance(Context) call. The no-argument getInstance only works after that call. postMap sends
 * a map as a JSON POST body and routes the reply, or the VolleyError, to an OnFinish.
 */
package co.com.calvodor.realtimesecurity.io;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.Map;

import org.json.JSONObject;

/**
 * Servicio llamado de las APIs de la plataforma
 **/
public class RequestApi {

    private static RequestApi instance;
    private static RequestQueue volleyQueue;

    /**
     * The context is used only on the first call, to build the queue. Contexts passed on later
     * calls are ignored.
     */
    public static RequestApi getInstance(Context ctx) {
        if (instance == null) {
            instance = new RequestApi();
            volleyQueue = Volley.newRequestQueue(ctx);
        }
        return instance;
    }

    public static RequestApi getInstance() throws Exception {
        if (instance == null) {
            throw new Exception("The first get instance need a context...");
        }
        return instance;
    }

    public void postMap(String URL, Map<String, Object> params, final OnFinish onFinish) {
        // The map becomes the JSON request body, so each value must be something JSONObject can
        // wrap.
        final JSONObject jsonParams = new JSONObject(params);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URL, jsonParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        onFinish.onDone(response);
                    }
                }, new Response.ErrorListener() { //Create an error listener to handle errors appropriately.
            @Override
            public void onErrorResponse(VolleyError error) {
                //This code is executed if there is an error.
                onFinish.onFail(error);
            }
        });
        // Uses ApiConstants.VOLLEY_TIMEOUT_MS as the initial timeout, with Volley's default retry
        // count and backoff multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                ApiConstants.VOLLEY_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        volleyQueue.add(jsonObjectRequest);
    }

    /**
     * For each request, Volley calls exactly one of these two methods, on the main thread.
     */
    public interface OnFinish {
        void onDone(JSONObject object);

        void onFail(VolleyError error);
    }

    private RequestApi() {
    }
}
