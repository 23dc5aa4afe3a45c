/*
 * Drives MapActivity under Robolectric against a downloaded tour and checks what it draws on the
 * map, what its info windows and their play button do to the player, and how the sliding panel
 * moves. Each test must call openMap first, because it fills the tour, activity and map fields
 * that the text and tapMap helpers and the assertions read. MediaPlayerInfo.getInstance(true) is
 * the screen's player, and getOrCreateInstance(false) yields a separate preview player that the
 * screen is expected to pause. settle idles the main looper so panel animations end before
 * positions are read.
 */
package app.project.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.project.App;
import app.project.AppTestCase;
import app.project.R;
import app.project.models.MediaPlayerInfo;
import app.project.models.Place;
import app.project.models.Tour;
import app.project.providers.DownloadTourProvider;
import app.project.widget.SlidingUpPanelLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.List;

import org.junit.Test;

public class MapActivityTest extends AppTestCase {

    /**
     * tour, activity and map stay null until openMap has run.
     */
    protected Tour tour;
    protected MapActivity activity;
    protected GoogleMap map;

    protected void openMap() {
        tour = downloadTour("bos_freedom_trail");
        activity = startActivity(MapActivity.class, new Intent().putExtra(MapActivity.EXTRA_TOUR_ID, tour.id));
        // The map comes from the fragment with id map, so the layout must host a
        // SupportMapFragment there; otherwise the cast throws.
        map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /**
     * Reads a view's current text by id; the cast throws if that id names a view that is not a
     * TextView.
     */
    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void drawsTheTourAndShowsTheDefaultPlace() {
        openMap();
        // Markers and circles are compared index by index with the visible places, so the activity
        // must add them in the same order as findVisiblePlaces returns.
        List<Place> places = tour.findVisiblePlaces();

        List<Marker> markers = map.getMarkers();
        assertEquals(4, markers.size());
        // The expected hue for each marker is green for the first place, red for the middle two
        // and magenta for the last, compared with zero tolerance.
        float[] hues = {BitmapDescriptorFactory.HUE_GREEN, BitmapDescriptorFactory.HUE_RED,
                BitmapDescriptorFactory.HUE_RED, BitmapDescriptorFactory.HUE_MAGENTA};
        for (int i = 0; i < 4; i++) {
            assertEquals(places.get(i).name, markers.get(i).getTitle());
            assertEquals(hues[i], markers.get(i).getIcon().getHue(), 0f);
            assertEquals(places.get(i).radius, map.getCircles().get(i).getRadius(), 0);
        }
        assertEquals(4, map.getCircles().size());
        assertEquals(1, map.getPolylines().size());
        assertEquals(tour.routePointList, map.getPolylines().get(0).getPoints());
        LatLng target = map.getCameraPosition().target;
        // The camera centres on a midpoint, checked to within 1e-6: latitude (42.3554 + 42.3600) /
        // 2 = 42.3577 and longitude (-71.0640 - 71.0568) / 2 = -71.0604.
        assertEquals((42.3554 + 42.3600) / 2, target.latitude, 1e-6);
        assertEquals((-71.0640 - 71.0568) / 2, target.longitude, 1e-6);

        assertEquals("Freedom Trail", text(R.id.title));
        assertEquals("A walk from the Common to Faneuil Hall.", text(R.id.description));
        // Before any tap, the first place's track is loaded but not playing.
        MediaPlayerInfo player = MediaPlayerInfo.getInstance(true);
        assertTrue(player.getIsMediaLoaded());
        assertEquals("/audio/1.mp3", player.getTrackName());
        assertFalse(player.isPlaying());
    }

    @Test
    public void infoWindowShowsThePlaceAndItsPlayButtonPlaysIt() {
        openMap();
        Marker third = map.getMarkers().get(2);
        MediaPlayerInfo player = MediaPlayerInfo.getInstance(true);

        // Calling the registered listener directly acts like a tap on the third marker's window:
        // the place fills the title and description, and its track loads without playing.
        map.getOnInfoWindowClickListener().onInfoWindowClick(third);
        assertEquals("Old South Meeting House", text(R.id.title));
        assertEquals("Where the tea party began.", text(R.id.description));
        assertEquals("/audio/3.mp3", player.getTrackName());
        assertFalse(player.isPlaying());

        // the map lays out the window it shows at its top left; the wrapper hands it the taps
        Marker fourth = map.getMarkers().get(3);
        fourth.showInfoWindow();
        View window = activity.infoWindowViewGroup;
        // Measured with UNSPECIFIED specs and laid out at (0, 0), so the play button's left and
        // top are its coordinates in the map wrapper as well.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        window.measure(unspecified, unspecified);
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        View play = window.findViewById(R.id.play);

        // once the map has closed the window, a tap where its play button was plays nothing
        fourth.hideInfoWindow();
        // The tap lands one pixel inside the button's top-left corner, so it hits the button and
        // not its edge, and the title still shows the third place.
        tapMap(play.getLeft() + 1, play.getTop() + 1);
        assertEquals("Old South Meeting House", text(R.id.title));
        assertFalse(player.isPlaying());

        // a preview player made after this screen's, playing, is paused when the place plays
        MediaPlayerInfo preview = MediaPlayerInfo.getOrCreateInstance(false);
        preview.loadMedia(DownloadTourProvider.getAudioFilePath(tour.id, tour.findVisiblePlaces().get(0).id));
        assertTrue(preview.play());
        fourth.showInfoWindow();
        tapMap(play.getLeft() + 1, play.getTop() + 1);
        assertEquals("Faneuil Hall", text(R.id.title));
        assertEquals("/audio/4.mp3", player.getTrackName());
        assertTrue(player.isPlaying());
        assertFalse(preview.isPlaying());
        // The app's state tracks the place that is now playing, here the fourth visible place.
        assertEquals(tour.findVisiblePlaces().get(3).id, App.self.state.currentPlace.id);
    }

    /**
     * Sends a DOWN and then an UP at the same point and time to mapWrapperViewGroup, with
     * metaState 0; the test relies on the wrapper to route them to the info window that is shown.
     */
    protected void tapMap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        activity.mapWrapperViewGroup.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.mapWrapperViewGroup.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void panelSlidesBetweenCollapsedAnchorsAndExpanded() {
        openMap();
        SlidingUpPanelLayout panelLayout = activity.slidingPanelViewGroup;
        // Child 1 of the sliding layout is the panel whose top edge the assertions follow.
        View panel = panelLayout.getChildAt(1);
        ImageView dragger = (ImageView) activity.findViewById(R.id.dragger_image);
        // When collapsed, only player_wrap shows, so the panel's top is that far above the
        // layout's bottom; for example, a layout 800 tall with a player 100 tall gives 700.
        int collapsedTop = panelLayout.getHeight() - activity.findViewById(R.id.player_wrap).getHeight();
        assertEquals(collapsedTop, panel.getTop());

        // the info window's tap lifts the panel to the middle anchor
        map.getOnInfoWindowClickListener().onInfoWindowClick(map.getMarkers().get(1));
        settle();
        // The middle anchor puts the top strictly between fully open (0) and collapsed.
        assertTrue(panel.getTop() < collapsedTop && panel.getTop() > 0);

        // expandPane(1f) opens the panel fully, so its top is 0 and the dragger shows its down
        // drawable.
        panelLayout.expandPane(1f);
        settle();
        assertEquals(0, panel.getTop());
        assertSame(activity.draggerDownDrawable, dragger.getDrawable());

        // Back at playerAnchorPoint, the panel is part open and the dragger shows its up drawable
        // again.
        panelLayout.expandPane(activity.playerAnchorPoint);
        settle();
        assertTrue(panel.getTop() > 0);
        assertSame(activity.draggerUpDrawable, dragger.getDrawable());

        // expandPane(0f) returns the panel to the collapsed position measured at the start.
        panelLayout.expandPane(0f);
        settle();
        assertEquals(collapsedTop, panel.getTop());
    }

    /**
     * Runs one second of queued main-looper work, so slide animations finish before positions are
     * read; an animation longer than that would leave the panel part way.
     */
    protected static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
