/*
 * Opens one shared Room database named speed_frontend and supplies the migrations that bring an
 * on-disk schema up to the version the database expects. getInstance builds the database once
 * under a lock. It registers ten legacy migrations that each run migrate and end at 3037000, then
 * a SpeedTestMigration whose constructor receives 3037000 and 3038000, then MIGRATION_3038000,
 * which adds network_type. Room chains these by their start and end versions, so an old file can
 * pass through several steps in one open.
 */
package meteor.test.and.grade.internet.connection.speed.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import meteor.test.and.grade.internet.connection.process.storage.MigrationHelper;
import meteor.test.and.grade.internet.connection.process.storage.SpeedDao;
import meteor.test.and.grade.internet.connection.process.storage.SpeedTestCallback;
import meteor.test.and.grade.internet.connection.process.storage.SpeedTestDao;
import meteor.test.and.grade.internet.connection.process.storage.SpeedTestMigration;

public abstract class SpeedTestDatabase extends RoomDatabase {

    /**
     * Guards the check-and-create in getInstance so that concurrent first calls build only one
     * database.
     */
    public static final Object lock = new Object();
    /**
     * Stays null until the first getInstance call; after that, every call returns this object and
     * ignores its context argument.
     */
    public static SpeedTestDatabase instance;

    public abstract SpeedDao getSpeedDao();

    public abstract SpeedTestDao getSpeedTestDao();

    public static SpeedTestDatabase getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {

                // migration from version 3037000 to 3038000
                final SpeedTestMigration autoMigration = new SpeedTestMigration(context, 3037000, 3038000, new MigrationHelper(context));
                // The application context is used so that the long-lived singleton holds no
                // reference to a caller's shorter-lived context.
                Context appContext = context.getApplicationContext();
                // The MIGRATION_ constants read here are set during class initialization, which
                // finishes before this static method can run. Main-thread queries are allowed, so
                // Room does not reject DAO calls made on the UI thread.
                instance = Room.databaseBuilder(appContext, SpeedTestDatabase.class, "speed_frontend")
                        .addMigrations(MIGRATION_3021000)
                        .addMigrations(MIGRATION_3022000)
                        .addMigrations(MIGRATION_3024000)
                        .addMigrations(MIGRATION_3025000)
                        .addMigrations(MIGRATION_3027000)
                        .addMigrations(MIGRATION_3029000)
                        .addMigrations(MIGRATION_3030000)
                        .addMigrations(MIGRATION_3031000)
                        .addMigrations(MIGRATION_3033000)
                        .addMigrations(MIGRATION_3035000)
                        .addMigrations(autoMigration)
                        .addMigrations(MIGRATION_3038000)
                        .addCallback(new SpeedTestCallback())
                        .allowMainThreadQueries()
                        .build();
            }
            return instance;
        }
    }

    public static final Migration MIGRATION_3021000 = createMigration(3021000);
    public static final Migration MIGRATION_3022000 = createMigration(3022000);
    public static final Migration MIGRATION_3024000 = createMigration(3024000);
    public static final Migration MIGRATION_3025000 = createMigration(3025000);
    public static final Migration MIGRATION_3027000 = createMigration(3027000);
    public static final Migration MIGRATION_3029000 = createMigration(3029000);
    public static final Migration MIGRATION_3030000 = createMigration(3030000);
    public static final Migration MIGRATION_3031000 = createMigration(3031000);
    public static final Migration MIGRATION_3033000 = createMigration(3033000);
    public static final Migration MIGRATION_3035000 = createMigration(3035000);

    /**
     * Existing rows get -1 in the new column, so the NOT NULL constraint holds without rewriting
     * any data.
     */
    public static final Migration MIGRATION_3038000 = new Migration(3038000, 3039000) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE speed_test " +
                    "ADD COLUMN 'network_type' INTEGER NOT NULL DEFAULT -1");
        }
    };

    // every legacy version is migrated directly to 3037000
    public static Migration createMigration(int migrationVersion) {
        // Every start version targets 3037000, so a file at 3024000, for example, runs migrate
        // once and then continues through the 3037000-to-3038000 step.
        return new Migration(migrationVersion, 3037000) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                SpeedTestDatabase.migrate(database);
            }
        };
    }

    // copies the rows of the legacy speed table into speed_test and drops the old table
    public static void migrate(SupportSQLiteDatabase database) {
        String message = "migrateToNewDatabaseSchema() called with: database = [" + database + "]";
        // IF NOT EXISTS lets this statement run when speed_test already exists. The table has no
        // network_type column; only the 3038000 step adds it.
        database.execSQL("CREATE TABLE IF NOT EXISTS speed_test ('id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "'name' TEXT, " +
                "'time' INTEGER NOT NULL, " +
                "'latitude' REAL NOT NULL, " +
                "'longitude' REAL NOT NULL, " +
                "'connection_type' INTEGER NOT NULL, " +
                "'network_name' TEXT, " +
                "'network_name_sim' TEXT, " +
                "'latency' INTEGER NOT NULL, " +
                "'download_speed' INTEGER NOT NULL, " +
                "'upload_speed' INTEGER NOT NULL, " +
                "'public_ip' TEXT, " +
                "'internal_ip' TEXT, " +
                "'ssid' TEXT, " +
                "'app_performance' TEXT)");
        // id is not copied, so AUTOINCREMENT assigns fresh ids. name takes a non-empty user-chosen
        // name, else 'Mobile' when NETWORK_CONNECTION_TYPE is 0, else the SSID or ''. latency is
        // the smallest of the five medians. Upload uses SP_UL_SPEED_TRIMMED when
        // SP_UL_MONITOR_TYPE is 1 and the buffered value otherwise. WF_IP is read low byte first:
        // 16885952 (0x0101A8C0) becomes 192.168.1.1.
        database.execSQL("INSERT INTO speed_test (name, " +
                "time, " +
                "latitude, " +
                "longitude, " +
                "connection_type, " +
                "network_name, " +
                "network_name_sim, " +
                "latency, " +
                "download_speed, " +
                "upload_speed, " +
                "public_ip, " +
                "internal_ip, " +
                "ssid, " +
                "app_performance) " +
                "SELECT " +
                "CASE WHEN ifnull(KEY_USER_CHOSEN_NAME, '') <> '' THEN KEY_USER_CHOSEN_NAME " +
                "ELSE (CASE NETWORK_CONNECTION_TYPE WHEN 0 THEN 'Mobile' ELSE ifnull(WF_SSID,'') END) END," +
                " TIME," +
                " LATITUDE," +
                " LONGITUDE," +
                " NETWORK_CONNECTION_TYPE," +
                " NETWORK_NAME," +
                " NETWORK_NAME_SIM," +
                " MIN(SP_HTTP_LAT_0_MEDIAN, SP_HTTP_LAT_1_MEDIAN, SP_HTTP_LAT_2_MEDIAN, SP_HTTP_LAT_3_MEDIAN, SP_HTTP_LAT_4_MEDIAN)," +
                " SP_DL_SPEED_TRIMMED ," +
                " CASE SP_UL_MONITOR_TYPE WHEN 1 THEN SP_UL_SPEED_TRIMMED ELSE SP_UL_SPEED_TRIMMED_BUFF END," +
                " PUBLIC_IP," +
                " (WF_IP & 255) || '.' || ((WF_IP >> 8) & 255) ||'.' || ((WF_IP >> 16) & 255) || '.' || (WF_IP >> 24 & 255)," +
                " WF_SSID," +
                " KEY_APP_PERFORMANCE" +
                " FROM speed");
        // This runs after the INSERT that reads from speed; dropping the table earlier would leave
        // nothing to copy.
        database.execSQL("DROP TABLE IF EXISTS speed");
    }

}
