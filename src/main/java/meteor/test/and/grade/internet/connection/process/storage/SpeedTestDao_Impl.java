package meteor.test.and.grade.internet.connection.process.storage;

import androidx.room.RoomDatabase;

public final class SpeedTestDao_Impl implements SpeedTestDao {

    private final RoomDatabase database;

    public SpeedTestDao_Impl(RoomDatabase database) {
        this.database = database;
    }
}
