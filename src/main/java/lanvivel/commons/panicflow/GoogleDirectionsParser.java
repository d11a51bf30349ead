/*
 * Parses a Directions API JSON response off the main thread and draws it on a map. doInBackground
 * turns the first string into paths with GoogleDirectionsUtils.parseDirections, and onPostExecute
 * builds a blue polyline and writes "duration (distance)" into the optional TextView. Each path
 * starts with a distance entry and a duration entry, followed by lat/lng point entries.
 */
package lanvivel.commons.panicflow;

import android.graphics.Color;
import android.os.AsyncTask;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class GoogleDirectionsParser extends AsyncTask<String, Void, List<List<HashMap<String, String>>>> {

    String distance = "";
    String duration = "";
    GoogleMap mMap;
    TextView tvTimeDistance;

    @Override
    protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {
        return parseRoutes(jsonData);
    }

    @Override
    protected void onPostExecute(List<List<HashMap<String, String>>> result) {
        drawRoutes(result);
    }

    public GoogleDirectionsParser(GoogleMap mMap, TextView tvTimeDistance) {
        this.mMap = mMap;
        this.tvTimeDistance = tvTimeDistance;
    }

    /**
     * Only jsonData[0] is read. On a parse failure null is returned, and drawRoutes then returns
     * at once.
     */
    protected List<List<HashMap<String, String>>> parseRoutes(String... jsonData) {
        List<List<HashMap<String, String>>> routes = null;
        try {
            JSONObject jObject = new JSONObject(jsonData[0]);
            routes = GoogleDirectionsUtils.parseDirections(jObject);


        } catch (Exception e) {
            e.printStackTrace();
        }
        return routes;
    }

    /**
     * points and lineOptions are rebuilt for each path, so with several paths only the last path's
     * polyline is added, and distance and duration hold the last path's values.
     */
    protected void drawRoutes(List<List<HashMap<String, String>>> result) {
        ArrayList<LatLng> points = null;
        PolylineOptions lineOptions = null;

        if (result == null)
            return;

        for (int i = 0; i < result.size(); i++) {
            points = new ArrayList<>();
            lineOptions = new PolylineOptions();


            List<HashMap<String, String>> path = result.get(i);

            for (int j = 0; j < path.size(); j++) {
                HashMap<String, String> point = path.get(j);
                // Entries 0 and 1 carry the leg's distance and duration text rather than
                // coordinates, so they are kept out of the line.
                if (j == 0) {
                    distance = (String) point.get("distance");
                    continue;
                } else if (j == 1) {
                    duration = (String) point.get("duration");
                    continue;
                }

                double lat = Double.parseDouble(point.get("lat"));
                double lng = Double.parseDouble(point.get("lng"));
                LatLng position = new LatLng(lat, lng);

                points.add(position);
            }

            lineOptions.addAll(points);
            lineOptions.width(6);
            lineOptions.color(Color.BLUE);
        }
        // lineOptions is still null when the result list is empty, so nothing is drawn.
        if (mMap != null && lineOptions != null)
            mMap.addPolyline(lineOptions);

        // With an empty list, distance and duration keep their initial empty strings, so the label
        // reads " ()".
        if (tvTimeDistance != null && distance!=null && duration!=null) {
            tvTimeDistance.setText(String.format("%s (%s)", duration, distance));
        }
    }
}
