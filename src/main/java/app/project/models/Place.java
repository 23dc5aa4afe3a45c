/*
 * Maps one row of the "place" table to a point with a radius that belongs to a tour. A tour holds
 * at most one default place and any number of visible ones, told apart by isDefault. Static
 * finders build their query with createSelectBuilder, read rows through fillFromCursor and close
 * the cursor before returning. One finder instead hands its open cursor to the caller. Instance
 * methods write this object back to the table, and changeTourId moves places from one tour to
 * another when a draft tour is promoted.
 */
package app.project.models;

import android.location.Location;

import app.project.database.DbCursor;
import app.project.database.QueryBuilder;

import com.google.android.gms.maps.model.LatLng;

import java.util.LinkedList;
import java.util.List;

public class Place {
    public long id;
    public long tourId;
    public String name;
    public String description;
    public boolean isDefault;
    /**
     * Compared directly against the distance from Location.distanceBetween, so it is in meters.
     */
    public double radius;
    public LatLng point;
    public String audioPath;
    public String note;
    public long version;

    public Place() {
    }

    public Place(long tourId, String name, String description, boolean isDefault, double radius,
            LatLng point, String audioPath, long version) {
        this.tourId = tourId;
        this.name = name;
        this.description = description;
        this.isDefault = isDefault;
        this.radius = radius;
        this.point = point;
        this.audioPath = audioPath;
        this.version = version;
        note = "";
    }

    /**
     * The default place never contains a location. Otherwise, a place 45.3 m away with radius 50
     * gives true. Exactly on the radius also counts as inside.
     */
    public boolean isInside(Location location) {
        boolean result = false;

        if (!isDefault) {
            float[] distance = new float[1];

            Location.distanceBetween(point.latitude, point.longitude, location.getLatitude(),
                location.getLongitude(), distance);

            result = (distance[0] <= radius);
        }

        return result;
    }

    public static Place findById(long id) {
        Place result = null;

        DbCursor cursor = createSelectBuilder()
            .where("_id=", id)
            .limit(1)
            .select();

        if (cursor.fetch()) {
            result = new Place();
            result.fillFromCursor(cursor);
        }

        cursor.close();

        return result;
    }

    /**
     * Stores point.latitude in column "lon" and point.longitude in "lat". fillFromCursor reads
     * them back the same way, so the pair round-trips only if both methods keep this mapping. A
     * null point is stored as 0, 0.
     */
    public long insert() {
        id = QueryBuilder.table("place")
            .set("tourId", tourId)
            .set("name", name)
            .set("description", description)
            .set("isDefault", isDefault)
            .set("radius", radius)
            .set("lon", point == null ? 0 : point.latitude)
            .set("lat", point == null ? 0 : point.longitude)
            .set("audioPath", audioPath)
            .set("note", note)
            .set("version", version)
            .insert();

        return id;
    }

    /**
     * Writes only the note column. Other changed fields are not saved.
     */
    public void updateNote() {
        QueryBuilder.table("place")
            .set("note", note)
            .where("_id=", id)
            .update();
    }

    public static void deleteByTourId(long tourId) {
        QueryBuilder.table("place")
            .where("tourId=", tourId)
            .delete();
    }

    /**
     * Visible places exclude the default place and come back in _id order, the order they were
     * inserted.
     */
    public static List<Place> findVisibleByTourId(long tourId) {
        LinkedList<Place> result = new LinkedList<Place>();

        DbCursor cursor = createSelectBuilder()
            .where("isDefault=0 AND tourId=", tourId)
            .orderAsc("_id")
            .select();

        while (cursor.fetch()) {
            Place item = new Place();
            item.fillFromCursor(cursor);
            result.add(item);
        }

        cursor.close();

        return result;
    }

    public static Place findDefaultByTourId(long tourId) {
        Place result = null;

        DbCursor cursor = createSelectBuilder()
            .where("isDefault<>0 AND tourId=", tourId)
            .limit(1)
            .select();

        if (cursor.fetch()) {
            result = new Place();
            result.fillFromCursor(cursor);
        }

        cursor.close();

        return result;
    }

    public static Place findByTourIdAndAudioPath(long tourId, String audioPath) {
        Place result = null;

        // The two where fragments join into one condition, which is why the second begins with "
        // AND ".
        DbCursor cursor = createSelectBuilder()
            .where("isDefault=0 AND tourId=", tourId)
            .where(" AND audioPath=", audioPath)
            .limit(1)
            .select();

        if (cursor.fetch()) {
            result = new Place();
            result.fillFromCursor(cursor);
        }

        cursor.close();

        return result;
    }

    /**
     * The cursor is returned open, and the caller must close it.
     */
    public static DbCursor findVisibleByTourIdCursor(long tourId) {
        return QueryBuilder.table("place")
            .get("_id", "name", "note")
            .where("isDefault=0 AND tourId=", tourId)
            .orderAsc("_id")
            .select();
    }

    /**
     * Used by Tour.undraft to move a draft's places back to the original tour id.
     */
    public static void changeTourId(long fromId, long toId) {
        QueryBuilder.table("place")
            .set("tourId", toId)
            .where("tourId=", fromId)
            .update();
    }

    protected void fillFromCursor(DbCursor cursor) {
        id = cursor.getLong("_id");
        tourId = cursor.getLong("tourId");
        name = cursor.getString("name");
        description = cursor.getString("description");
        isDefault = cursor.getBoolean("isDefault");
        radius = cursor.getDouble("radius");
        // LatLng takes latitude first, so the "lon" column supplies the latitude, matching insert.
        point = new LatLng(cursor.getDouble("lon"), cursor.getDouble("lat"));
        audioPath = cursor.getString("audioPath");
        note = cursor.getString("note");
        version = cursor.getLong("version");
    }

    /**
     * Lists every column that fillFromCursor reads. A column added to one must be added to the
     * other.
     */
    protected static QueryBuilder createSelectBuilder() {
        return QueryBuilder.table("place")
            .get("_id", "tourId", "name", "description", "isDefault", "radius", "lon", "lat",
                "audioPath", "note", "version");
    }
}
