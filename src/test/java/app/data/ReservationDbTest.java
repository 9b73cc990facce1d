/*
 * Robolectric test of ReservationDb: a row stored with _id 0 in the fixture database must appear
 * neither in the range listing nor in the serialised lines.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import testsupport.AppFixture;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class ReservationDbTest {

    /** Row _id 0 holds the timer of an appointment not saved yet: no list or backup shows it. */
    @Test
    public void scratchRowIsLeftOutOfListsAndBackups() {
        Context ctx = RuntimeEnvironment.getApplication();
        DbHelper db = AppFixture.initDatabase();
        ContentValues scratch = new ContentValues();
        scratch.put("_id", 0);
        ReservationDb.insert(scratch, ctx, db);

        ArrayList<ContentRow> listed = ReservationDb.getReservationsInRange(ctx, db, -1, -1);
        // The non-empty check keeps the loop below from passing on an empty list; it relies on the
        // fixture holding other reservations.
        assertFalse(listed.isEmpty());
        for (ContentRow row : listed)
            assertNotEquals(0, row.getId());
        // Each line is searched for the tag the id-0 row would carry.
        for (String line : ReservationDb.serializeAll(ctx, db))
            assertFalse(line, line.contains("<dr=0>"));
    }
}
