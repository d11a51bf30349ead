/*
 * Turns Directions responses into flat lists of string maps and builds the request URL.
 * parseDirections emits one path per leg of each route: the distance text, the duration text, then
 * every decoded point of every step as "lat" and "lng" strings. decodePolyline implements the
 * encoded polyline format that each step's polyline points use.
 */
package lanvivel.commons.panicflow;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.RequestManager;

public class GoogleDirectionsUtils {

    /**
     * If parsing fails partway, the paths collected so far are returned. A JSONException is
     * printed, and any other exception is dropped without output.
     */
    public static List<List<HashMap<String, String>>> parseDirections(JSONObject jObject) {

        List<List<HashMap<String, String>>> routes = new ArrayList<List<HashMap<String, String>>>();
        JSONArray jRoutes = null;
        JSONArray jLegs = null;
        JSONArray jSteps = null;

        try {

            jRoutes = jObject.getJSONArray("routes");

            for (int i = 0; i < jRoutes.length(); i++) {
                jLegs = (JSONArray) ((JSONObject) jRoutes.get(i)).getJSONArray("legs");

                for (int j = 0; j < jLegs.length(); j++) {
                    // One list per leg, so a route with two legs yields two paths.
                    List<HashMap<String, String>> path = new ArrayList<HashMap<String, String>>();
                    JSONObject jDistance = ((JSONObject) jLegs.get(j)).getJSONObject("distance");
                    HashMap<String, String> hmDistance = new HashMap<String, String>();
                    hmDistance.put("distance", jDistance.getString("text"));

                    JSONObject jDuration = ((JSONObject) jLegs.get(j)).getJSONObject("duration");
                    HashMap<String, String> hmDuration = new HashMap<String, String>();
                    hmDuration.put("duration", jDuration.getString("text"));

                    path.add(hmDistance);
                    path.add(hmDuration);

                    jSteps = ((JSONObject) jLegs.get(j)).getJSONArray("steps");

                    for (int k = 0; k < jSteps.length(); k++) {
                        // The points of the steps are appended in step order, giving one
                        // continuous point list for the leg.
                        String polyline = (String) ((JSONObject) ((JSONObject) jSteps.get(k)).get("polyline")).get("points");
                        List<LatLng> lstPoints = decodePolyline(polyline);
                        for (int l = 0; l < lstPoints.size(); l++) {
                            HashMap<String, String> hmPolyline = new HashMap<String, String>();
                            hmPolyline.put("lat", Double.toString(lstPoints.get(l).latitude));
                            hmPolyline.put("lng", Double.toString(lstPoints.get(l).longitude));

                            path.add(hmPolyline);
                        }
                    }
                    routes.add(path);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }

        return routes;
    }

    /**
     * Each value is a run of 5-bit chunks, least significant chunk first, with each character
     * offset by 63. A chunk with bit 0x20 set means more chunks follow. Each decoded value is a
     * delta added to the running lat or lng, and dividing by 1E5 gives degrees.
     */
    private static List<LatLng> decodePolyline(String encoded) {

        List<LatLng> pointsList = new ArrayList<LatLng>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        while (index < len) {
            int shift = 0, result = 0;
            for (; ; ) {
                int b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
                // Example: 'A' is 65, so b is 2, which is below 0x20. The loop stops with result
                // 2.
                if (b < 0x20) break;
            }

            // Zigzag sign: an odd result is negative. Result 3 gives ~1, which is -2; result 2
            // gives 1, which is 0.00001 degrees after scaling.
            lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            shift = 0;
            result = 0;

            for (; ; ) {
                int b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
                if (b < 0x20) break;
            }

            lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            // lat and lng are running totals in units of 1e-5 degrees.
            LatLng p = new LatLng((double) lat / 1E5, (double) lng / 1E5);
            pointsList.add(p);
        }
        return pointsList;
    }

    /**
     * Doubles are joined by string concatenation, so 12.5 becomes "12.5" and a null argument
     * becomes "null" in the query.
     */
    public static String buildDirectionsUrl(Double srcLat, Double srcLng, Double destLat, Double destLng) {
        String strOrigin = "origin=" + srcLat + "," + srcLng;
        String strDest = "destination=" + destLat + "," + destLng;
        String sensor = "sensor=false";
        String parameters = strOrigin + "&" + strDest + "&" + sensor;
        String output = "json";
        // The Directions host goes through the app's base URL, like every other server call.
        String url = RequestManager.getInstance().getUrl("maps/api/directions/" + output + "?" + parameters);

        return url;
    }
}
