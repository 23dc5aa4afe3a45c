/*
 * Exercises the notes screens: TourNotesActivity opened from the main list, its note saved on
 * pause and offered through a share chooser, and its places tab with an icon that shows whether
 * each place has a note, which PlaceNotesActivity sets. The list helper fills a fragment's
 * ListView with child views, noteIcon reads which drawable resource a row's icon was built from,
 * and open builds an activity through setup and idles before returning it.
 */
package app.project.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.project.AppTestCase;
import app.project.R;
import app.project.models.Place;
import app.project.models.Tour;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

public class TourNotesActivityTest extends AppTestCase {

    private static ListView list(Fragment fragment) {
        ListView list = (ListView) fragment.getView().findViewById(R.id.items);
        // populateItems creates the row views so getChildAt(position) returns a row; without it
        // the list has no children.
        shadowOf(list).populateItems();
        return list;
    }

    private static int noteIcon(ListView list, int position) {
        ImageView icon = (ImageView) list.getChildAt(position).findViewById(R.id.note_image);
        // getCreatedFromResId gives the resource id the drawable was built from, which the tests
        // compare with R.drawable constants.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static <T extends BaseNotesActivity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Idling after setup lets posted work fill the fragments before callers read their views.
        idle();
        return controller;
    }

    @Test
    public void notesAreSavedOnPauseAndShared() {
        Tour tour = downloadTour("bos_freedom_trail");
        MainActivity main = startActivity(MainActivity.class, null);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Page 2 of the main pager holds the list whose tour row opens TourNotesActivity.
        pager.setCurrentItem(2);
        idle();
        // Row 0 is the city header, row 1 the tour.
        shadowOf(list(main.adapter.getItem(2))).performItemClick(1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TourNotesActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<TourNotesActivity> controller = open(TourNotesActivity.class, intent);
        TourNotesActivity notes = controller.get();
        ((EditText) notes.tourNotesFragment.getView().findViewById(R.id.note)).setText(" Start early ");
        // By the time the activity is paused and stopped, the note is stored on the tour row.
        controller.pause().stop();
        assertEquals("Start early", Tour.findById(tour.id).note);

        // A fresh instance built from the same intent shows the stored note.
        notes = open(TourNotesActivity.class, intent).get();
        EditText noteView = (EditText) notes.tourNotesFragment.getView().findViewById(R.id.note);
        assertEquals("Start early", noteView.getText().toString());

        shadowOf(notes).clickMenuItem(R.id.menu_share);
        // Share starts a chooser, and the send intent travels inside it as EXTRA_INTENT, with the
        // tour name as subject and the note as text.
        Intent send = shadowOf(notes).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Freedom Trail", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Start early", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void placesTabShowsNoteIconsAndHidesShare() {
        Tour tour = downloadTour("bos_freedom_trail");
        ActivityController<TourNotesActivity> controller = open(TourNotesActivity.class,
                new Intent().putExtra(TourNotesActivity.EXTRA_TOUR_ID, tour.id));
        TourNotesActivity notes = controller.get();
        ((ViewPager) notes.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        // The menu callbacks are run by hand on a RoboMenu so the share item's visibility can be
        // read after onPrepareOptionsMenu.
        RoboMenu menu = new RoboMenu(notes);
        notes.onCreateOptionsMenu(menu);
        notes.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_share).isVisible());

        ListView places = list(notes.tourPlacesFragment);
        assertEquals(4, places.getCount());
        // No place has a note yet, so the first row shows the empty-note icon.
        assertEquals(R.drawable.app_notes_empty, noteIcon(places, 0));
        shadowOf(places).performItemClick(0);
        Intent intent = shadowOf(notes).getNextStartedActivity();
        // If the extra is absent, the default 0 is read instead.
        long placeId = intent.getLongExtra(PlaceNotesActivity.EXTRA_PLACE_ID, 0);
        assertEquals("Boston Common", Place.findById(placeId).name);

        // The tour screen is paused while the place screen is open and is resumed afterwards.
        controller.pause();
        ActivityController<PlaceNotesActivity> place = open(PlaceNotesActivity.class, intent);
        assertEquals("The oldest park of the city.", ((TextView) place.get().placeDescriptionFragment.getView()
                .findViewById(R.id.description)).getText().toString());
        ((EditText) place.get().placeNotesFragment.getView().findViewById(R.id.note)).setText("Bench by the pond");
        // Pausing the place screen stores its note on the place row.
        place.pause();
        assertEquals("Bench by the pond", Place.findById(placeId).note);

        // After resume the list is built again from the stored notes: the first place now shows
        // the note icon and the second still shows the empty one.
        controller.resume();
        idle();
        places = list(notes.tourPlacesFragment);
        assertEquals(R.drawable.app_notes, noteIcon(places, 0));
        assertEquals(R.drawable.app_notes_empty, noteIcon(places, 1));
    }
}
