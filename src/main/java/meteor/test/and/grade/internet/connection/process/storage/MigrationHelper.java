package meteor.test.and.grade.internet.connection.process.storage;

import android.content.Context;

import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * Data steps of the speed_test schema migrations.
 */
public class MigrationHelper {

    private final Context context;

    public MigrationHelper(Context context) {
        this.context = context;
    }

    /**
     * Gives every unnamed row the name the legacy copy would have given it: 'Mobile' for
     * connection type 0, otherwise the SSID, or '' when there is none.
     */
    public void nameUnnamedResults(SupportSQLiteDatabase database) {
        // Only rows whose name is NULL change, so a second run changes nothing. Example:
        // connection_type 0 gives 'Mobile'; another type with a NULL ssid gives ''.
        database.execSQL("UPDATE speed_test SET name = CASE connection_type WHEN 0 THEN 'Mobile' "
                + "ELSE ifnull(ssid, '') END WHERE name IS NULL");
    }
}
