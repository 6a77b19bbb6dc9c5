/*
 * Fetches a route between two points from the Google Directions web service and draws it on a
 * GoogleMap. getDirection starts an AsyncTask. Its background step builds the request URL, blocks
 * on a Volley request for up to ten seconds, and parses the JSON into GDirection objects.
 * onPostExecute then hands that list, or null, to the callback on the main thread. The class keeps
 * a static context and a static lazily built RequestQueue, so getDirection must have stored a
 * context before the first request builds the queue.
 */
package co.com.calvodor.realtimesecurity.io;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.android2ee.formation.librairies.google.map.utils.direction.DCACallBack;
import com.android2ee.formation.librairies.google.map.utils.direction.model.GDLegs;
import com.android2ee.formation.librairies.google.map.utils.direction.model.GDPath;
import com.android2ee.formation.librairies.google.map.utils.direction.model.GDPoint;
import com.android2ee.formation.librairies.google.map.utils.direction.model.GDirection;
import com.android2ee.formation.librairies.google.map.utils.direction.parser.DirectionsJSONParser;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class GDirectionsUtil {

    /**
     * Each value is sent unchanged as the "mode" query parameter, so it must be one of the strings
     * the Directions service accepts.
     */
    public static final String MODE_WALKING = "walking";
    public static final String MODE_BICYCLING = "bicycling";
    public static final String MODE_DRIVING = "driving";
    public static final String MODE_TRANSIT = "transit";

    private static String tag = "GDirectionsUtil";
    /**
     * Set on each getDirection call and read by getJSONDirection to build its request queue on
     * the first call; that one queue serves every later call, as RequestApi keeps its own.
     */
    private static Context context;
    private static RequestQueue mQueue;

    /**
     * Adds one polyline per path of every leg, all with the same width and colour. Each one is
     * appended to the caller's list, and the same list is returned, so the caller can later find
     * and remove the lines it drew.
     */
    public static ArrayList<Polyline> drawGDirection(GDirection gd, GoogleMap gmap, ArrayList<Polyline> polyLines) {
        for (GDLegs gdl : gd.getLegsList()) {
            for (GDPath gdp : gdl.getPathsList()) {
                PolylineOptions polylineOptions = new PolylineOptions();
                for (GDPoint gdpoint : gdp.getPath()) {
                    polylineOptions.add(gdpoint.getLatLng());
                }
                polylineOptions.width(ApiConstants.WIDTH);
                polylineOptions.color(Color.parseColor(ApiConstants.COLOR));
                Polyline poly = gmap.addPolyline(polylineOptions);
                polyLines.add(poly);
            }

        }
        return polyLines;
    }

    /**
     * Asynchronous call to the Google Direction Api; the result is delivered
     * to the given callback.
     */
    public static void getDirection(DCACallBack dcaCallBack, LatLng origin, LatLng dest, String mode, Context context) {
        GDirectionsUtil.context = context;
        GoogleDirectionAsyncRestCall gdarc = new GoogleDirectionAsyncRestCall(dcaCallBack, mode);
        // The two points become params[0] and params[1] in doInBackground, so their order decides
        // which point is the origin and which is the destination.
        gdarc.execute(origin, dest);
    }


    private static String getJSONDirection(LatLng origin, LatLng dest, String mode){
        // Coordinates are joined through Java's double-to-string conversion. For example, an
        // origin at 1.5, -2.25 becomes "origin=1.5,-2.25".
        String url = ApiConstants.DIRECTIONS_URL + "json" + "?"
                + "origin=" + origin.latitude + "," + origin.longitude + "&"
                + "destination=" + dest.latitude + "," + dest.longitude + "&"
                + "sensor=false&units=metric&key=" + "YOUR_API_KEY" +"&mode=" + mode;

        // The queue is built from whatever context the latest getDirection call stored. After that
        // it is reused, and later contexts are not used for it.
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(context);
        }
        JSONObject jsonResponse = null;
        // The future serves as both the success and the error listener, so get() blocks this
        // background thread until either one fires. Volley delivers responses on the main thread,
        // so calling this from the main thread would never complete.
        RequestFuture<JSONObject> requestFuture = RequestFuture.newFuture();
        JsonObjectRequest request = new JsonObjectRequest(url, null, requestFuture, requestFuture);
        mQueue.add(request);
        try {
            // A Volley error arrives as ExecutionException, and no reply within 10 seconds arrives
            // as TimeoutException. Each of the three caught cases leaves jsonResponse null.
            jsonResponse = requestFuture.get(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.d(tag,"interrupted");
        } catch (ExecutionException e) {
            Log.d(tag,"execution");
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        // No response (error or timeout) is reported as null and handled by the parser
        if (jsonResponse == null) {
            return null;
        }
        return jsonResponse.toString();
    }

    /**
     * Any exception during parsing, malformed JSON included, is logged and turned into a null
     * return. The callback must therefore handle a null list.
     */
    private static List<GDirection> parseJsonGDir(String jsonResponse) {
        List<GDirection> gDLst = null;
        try {
            JSONObject json = new JSONObject(jsonResponse);
            DirectionsJSONParser iDirectionsJSONParser = new DirectionsJSONParser();
            gDLst = iDirectionsJSONParser.parse(json);
        } catch (Exception e) {
            Log.e(tag, "Parsing JSon from GoogleDirection Api failed, see stack trace below:", e);
        }
        return gDLst;
    }

    public static final class GoogleDirectionAsyncRestCall extends AsyncTask<LatLng, String, List<GDirection>> {

        private DCACallBack callback;
        private String mDirectionMode = null;

        public GoogleDirectionAsyncRestCall(DCACallBack callback, String mode) {
            mDirectionMode = mode;
            this.callback = callback;
        }

        @Override
        protected List<GDirection> doInBackground(LatLng... params) {
            // Exactly two points are expected. With fewer, params[1] throws
            // ArrayIndexOutOfBoundsException.
            return parseJsonGDir(getJSONDirection(params[0], params[1], mDirectionMode));

        }

        @Override
        protected void onPostExecute(List<GDirection> result) {
            super.onPostExecute(result);
            // This runs on the main thread, so the callback can safely pass the result to
            // drawGDirection. The result may be null.
            this.callback.onDirectionLoaded(result);
        }
    }
}
