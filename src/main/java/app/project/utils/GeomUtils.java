/*
 * Converts between latitude/longitude and a Mercator pixel space and compares coordinates within a
 * small tolerance. It uses these conversions to estimate the latitude and longitude spans a map
 * view shows for a camera position. zoomToDelta projects the camera target into pixel space,
 * scales the view size by the zoom, and converts the corners back to degrees.
 */
package app.project.utils;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class GeomUtils {

    public static final double EARTH_RADIUS_METERS = 6.3781e6;
    public static final double MERCATOR_RADIUS = 85445659.44705395;
    public static final double MERCATOR_OFFSET = 268435456.0;
    public static final double EPSILON = 0.0000001;

    /**
     * Two nulls compare equal and one null compares unequal. Otherwise each component must differ
     * by less than EPSILON.
     */
    public static boolean isLatLngEquals(LatLng coords1, LatLng coords2) {
        return
            coords1 == null && coords2 == null ||
            (
                coords1 != null && coords2 != null &&
                Math.abs(coords1.latitude - coords2.latitude) < EPSILON &&
                Math.abs(coords1.longitude - coords2.longitude) < EPSILON
            );
    }

    // Conversions between geographic coordinates and Mercator pixel coordinates

    public static double longitudeToPx(double longitude) {
        // Results are rounded to whole pixels; for example, longitude 0 maps exactly to
        // MERCATOR_OFFSET.
        return Math.round(MERCATOR_OFFSET + MERCATOR_RADIUS * longitude * Math.PI / 180.0);
      }

    public static double latitudeToPy(double latitude) {
        // Pixel y grows southward: latitude 0 gives MERCATOR_OFFSET, and higher latitudes give
        // smaller values.
        return Math.round(MERCATOR_OFFSET - MERCATOR_RADIUS * Math.log((1 + Math.sin(latitude * Math.PI / 180.0)) / (1 - Math.sin(latitude * Math.PI / 180.0))) / 2.0);
    }

    public static double pxToLongitude(double px) {
        return ((Math.round(px) - MERCATOR_OFFSET) / MERCATOR_RADIUS) * 180.0 / Math.PI;
    }

    public static double pyToLatitude(double py) {
        return (Math.PI / 2 - 2 * Math.atan(Math.exp((Math.round(py) - MERCATOR_OFFSET) / MERCATOR_RADIUS))) * 180.0 / Math.PI;
    }

    // Returns the latitude and longitude spans visible in the map view

    public static double[] zoomToDelta(View mapView, CameraPosition camera) {

        // One screen pixel covers 2^(20 - zoom) pixel units. For example, at zoom 18 that is 4
        // units, so a 100 px wide view spans 400 units.
        double zoomScale = Math.pow(2.0, 20.0f - camera.zoom);

        double px = longitudeToPx(camera.target.longitude);
        double py = latitudeToPy(camera.target.latitude);

        double viewWidth = zoomScale * mapView.getWidth();
        double viewHeight = zoomScale * mapView.getHeight();

        double x1 = px - viewWidth / 2.0;
        double y1 = py - viewHeight / 2.0;
        double x2 = x1 + viewWidth;
        double y2 = y1 + viewHeight;

        double latSpan = pyToLatitude(y2) - pyToLatitude(y1);
        double longitudeDelta = pxToLongitude(x2) - pxToLongitude(x1);

        // Because y2 lies south of y1, latSpan is negative, and the sign flip makes the latitude
        // delta positive.
        double latitudeDelta = -1 * latSpan;

        return new double[] {latitudeDelta, longitudeDelta};

    }

}
