/*
 * Fetches a walking route between two points from the Google Maps Directions web service and
 * appends its points to the caller's list. computePath pauses one second after each request, even
 * a failed one, and adds nothing on an error. Otherwise it decodes each step's polyline of the
 * first route in order through decodePolyline. Each point equal to the one before it is skipped,
 * including the point already last in the list.
 */
package app.project.providers;

import app.project.utils.GeomUtils;
import app.project.utils.ObjUtils;

import com.google.android.gms.maps.model.LatLng;

import java.util.LinkedList;

public class NavigationHelper {

    public static void computePath(LatLng startPos, LatLng endPos, LinkedList<LatLng> outputPointList) {
        Api.Response response = Api.sendRequestRaw(
            "http://maps.googleapis.com/maps/api/directions/json?origin=" +
                startPos.latitude + "," + startPos.longitude +
                "&destination=" +
                endPos.latitude + "," + endPos.longitude +
                "&sensor=false&language=en&units=metric&mode=walking");

        try {
            Thread.sleep(1000);
        }
        catch (InterruptedException ignored) {
        }

        if (response.getError() != null) {
            return;
        }

        for (Object legNode : ObjUtils.asList(ObjUtils.asListItem(response.getResult(), "routes", 0), "legs")) {
            for (Object stepNode : ObjUtils.asList(legNode, "steps")) {
                String encodedPath = ObjUtils.asString(ObjUtils.asMap(stepNode, "polyline"), "points");

                decodePolyline(encodedPath, outputPointList);
            }
        }
    }

    /**
     * Each coordinate is a delta read in 5-bit chunks until a chunk lacks the continuation bit.
     * The low bit of the result selects the sign. Running lat and lng totals divided by 100000
     * give degrees.
     */
    protected static void decodePolyline(String encodedPath, LinkedList<LatLng> outputPointList) {
        int len = encodedPath.length();
        int index = 0;
        int lat = 0;
        int lng = 0;
        LatLng previousPoint;

        if (outputPointList.isEmpty()) {
            previousPoint = null;
        } else {
            previousPoint = outputPointList.getLast();
        }

        while (index < len) {
            int b, shift = 0, result = 0;

            do {
                b = encodedPath.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);

            lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            shift = 0;
            result = 0;

            do {
                b = encodedPath.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);

            lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            LatLng currentPoint = new LatLng(lat / 100000D, lng / 100000D);

            // Skip duplicates.

            if (!GeomUtils.isLatLngEquals(previousPoint, currentPoint)) {
                outputPointList.add(currentPoint);

                previousPoint = currentPoint;
            }
        }
    }
}
