package meteor.test.and.grade.internet.connection.process.storage;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * Logs when the speed test database is created or opened.
 */
public class SpeedTestCallback extends RoomDatabase.Callback {

    private static final String TAG = "SpeedTestDatabase";

    @Override
    public void onCreate(@NonNull SupportSQLiteDatabase db) {
        Log.d(TAG, "created at version " + db.getVersion());
    }

    @Override
    public void onOpen(@NonNull SupportSQLiteDatabase db) {
        Log.d(TAG, "opened at version " + db.getVersion());
    }
}
