package meteor.test.and.grade.internet.connection.process.storage;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * A schema step that keeps the table and runs the helper's data step on it.
 */
public class SpeedTestMigration extends Migration {

    private final Context context;
    private final MigrationHelper helper;

    public SpeedTestMigration(Context context, int startVersion, int endVersion, MigrationHelper helper) {
        super(startVersion, endVersion);
        this.context = context;
        this.helper = helper;
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {
        helper.nameUnnamedResults(database);
    }
}
