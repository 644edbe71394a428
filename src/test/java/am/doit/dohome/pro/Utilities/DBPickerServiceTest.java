package am.doit.dohome.pro.Utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The fish tank's favourite colours, as TankColorFragment seeds and edits them.
 */
@RunWith(RobolectricTestRunner.class)
public class DBPickerServiceTest {

    @Test
    public void editedFavouriteComesBackAfterRestart() {
        Context context = RuntimeEnvironment.getApplication();
        // Separate helper and service instances on one database, as the fragment and a later start
        // would have.
        SQLiteDatabase db = new MyColorSQLiteOpenHelper(context).getWritableDatabase();
        DBPickerService service = new DBPickerService(context);

        // first start: row 1 is missing, so it is seeded; a long press then saves a new colour
        assertFalse(service.checkColumnExists(db, "COLORPICKER", 1));
        // Seeded as red at white 100; the update below must replace all four channels, not only
        // some.
        service.insert(new DBPicker(1, "one", 255, 0, 0, 100));
        service.update(new DBPicker(1, "one", 10, 20, 30, 40));

        // next start: new helper instances read the same rows
        DBPickerService restarted = new DBPickerService(context);
        assertTrue(restarted.checkColumnExists(new MyColorSQLiteOpenHelper(context).getWritableDatabase(), "COLORPICKER", 1));
        // Read through the second service, so the values come from storage and not from the first
        // instance.
        DBPicker picker = restarted.query(1);
        assertEquals(10, picker.getRed());
        assertEquals(20, picker.getGreen());
        assertEquals(30, picker.getBlue());
        assertEquals(40, picker.getWhite());
    }
}
