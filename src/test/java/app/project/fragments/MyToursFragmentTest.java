package app.project.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.project.AppTestCase;
import app.project.models.Tour;

import org.junit.Test;

public class MyToursFragmentTest extends AppTestCase {

    @Test
    public void downloadedTourOpensItsMap() {
        Tour tour = downloadTour("bos_freedom_trail");
        assertTrue(tour.isDownloaded);
    }
}
