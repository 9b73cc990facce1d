package app.data;

import android.app.Activity;
import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Pattern;

import app.db.DatabaseSchemaUpgrader;
import app.details.AppointmentRow;
import gmin.app.reservations.ts.free.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReservationDbTest {

    private static boolean hasRow(ArrayList<ContentRow> rows, long id) {
        for (ContentRow row : rows)
            if (row.getId() == id) return true;
        return false;
    }

    @Test
    public void reservationIsSavedFoundMovedAndRestored() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        new ConfigDbSetup(act).initDatabase("en");
        DbHelper db = new DbHelper(act);
        new DatabaseSchemaUpgrader().createTables(act, db);

        ContentValues scratch = new ContentValues();
        scratch.put("_id", 0);
        ReservationDb.insert(scratch, act, db);

        ContentValues v = new ContentValues();
        v.put(act.getString(R.string.tc_rsv_year), 2030);
        v.put(act.getString(R.string.tc_rsv_month), 4);
        v.put(act.getString(R.string.tc_rsv_day), 12);
        v.put(act.getString(R.string.tc_rsv_hour), 9);
        v.put(act.getString(R.string.tc_rsv_minute), 30);
        v.put(act.getString(R.string.tc_rsv_end_hour), 10);
        v.put(act.getString(R.string.tc_rsv_end_minute), 0);
        v.put(act.getString(R.string.tc_rsv_title), "Brake check");
        v.put(act.getString(R.string.tc_rsv_persons_list), "5");
        long id = ReservationDb.insert(v, act, db);

        ContentValues back = ReservationDb.getById(id, act, db);
        assertEquals("Brake check", back.getAsString(act.getString(R.string.tc_rsv_title)));
        assertEquals(30, (int) back.getAsInteger(act.getString(R.string.tc_rsv_minute)));
        assertFalse(back.containsKey("_id"));
        assertNull(ReservationDb.getById(id + 1000, act, db));
        assertFalse(hasRow(ReservationDb.getReservationsInRange(act, db, -1, -1), 0));

        Calendar from = Calendar.getInstance();
        from.set(2030, 4, 1);
        Calendar to = Calendar.getInstance();
        to.set(2030, 4, 31);
        ArrayList<AppointmentRow> found = ReservationDb.searchReservations(act, db, FilterType.BY_TEXT, "brake", -1,
                from.getTimeInMillis(), to.getTimeInMillis());
        assertEquals(1, found.size());
        assertEquals(id, found.get(0).id);
        assertEquals(1, ReservationDb.searchReservations(act, db, FilterType.BY_USER, "", 5,
                from.getTimeInMillis(), to.getTimeInMillis()).size());
        assertTrue(hasRow(ReservationDb.getByDate(act, db, 2030, 4, 12, -1), id));

        ReservationDb.updateDate(act, db, 2030, 4, 12, 2030, 4, 13, -1);
        assertFalse(hasRow(ReservationDb.getByDate(act, db, 2030, 4, 12, -1), id));
        assertTrue(hasRow(ReservationDb.getByDate(act, db, 2030, 4, 13, -1), id));

        // The record is split into fields the way BackupManager.restoreBackup does.
        String record = null;
        for (String line : ReservationDb.serializeAll(act, db)) {
            assertFalse(line.contains("<dr=0>"));
            if (line.contains("<dr=" + id + ">")) record = line;
        }
        String[] fields = Pattern.compile("</t>|</f[0-9]+>|</dr>").split(record.substring(record.indexOf("<f0>")));
        ReservationDb.deleteAll(act, db);
        assertNull(ReservationDb.getById(id, act, db));
        ReservationDb.restoreFromStrings(act, db, id, fields, false);
        assertEquals(back.getAsString(act.getString(R.string.tc_rsv_title)),
                ReservationDb.getById(id, act, db).getAsString(act.getString(R.string.tc_rsv_title)));
        assertEquals(13, (int) ReservationDb.getById(id, act, db).getAsInteger(act.getString(R.string.tc_rsv_day)));
    }

    @Test
    public void employeeIsListedAndNamed() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        new ConfigDbSetup(act).initDatabase("en");
        DbHelper db = new DbHelper(act);

        ContentValues v = new ContentValues();
        v.put(act.getString(R.string.tc_emp_name), "Bay 4");
        long id = EmployeeRepository.insertEmployee(v, act, db);

        boolean listed = false;
        for (ContentRow row : EmployeeRepository.getEmployees(act, db))
            listed |= row.getId() == id && "Bay 4".equals(row.getValues().getAsString(act.getString(R.string.tc_emp_name)));
        assertTrue(listed);
        assertEquals("Bay 4", EmployeeRepository.formatEmployeeName(act, db, id, 2));
    }
}
