/*
 * Backs the abstract SpeedTestDatabase with concrete DAOs and the open-time hooks Room calls.
 * createOpenHelper gives Room a delegate that creates speed_test at version 3039000 on a fresh
 * file and runs the registered callbacks on create and on open. After an open or a migration, the
 * delegate checks that speed_test has exactly the expected column names. Each DAO getter creates
 * its implementation lazily and reuses it for the life of this database object.
 */
package meteor.test.and.grade.internet.connection.speed.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import meteor.test.and.grade.internet.connection.process.storage.SpeedDao;
import meteor.test.and.grade.internet.connection.process.storage.SpeedDao_Impl;
import meteor.test.and.grade.internet.connection.process.storage.SpeedTestDao;
import meteor.test.and.grade.internet.connection.process.storage.SpeedTestDao_Impl;

public final class SpeedTestDatabase_Impl extends SpeedTestDatabase {
    /**
     * volatile ensures that a DAO assigned under the lock is seen fully built by threads that read
     * it on the unlocked path.
     */
    public volatile SpeedTestDao speedTestDao;

    public volatile SpeedDao speedDao;

    @Override
    public SpeedDao getSpeedDao() {
        // This unlocked read is the fast path. The second null check inside synchronized stops two
        // threads that both saw null from creating two DAOs.
        if (speedDao != null) {
            return speedDao;
        } else {
            synchronized (this) {
                if (speedDao == null) {
                    speedDao = new SpeedDao_Impl(this);
                }
                return speedDao;
            }
        }
    }

    @Override
    public SpeedTestDao getSpeedTestDao() {
        // Uses the same double-checked creation, and the same lock on this object, as getSpeedDao.
        if (speedTestDao != null) {
            return speedTestDao;
        } else {
            synchronized (this) {
                if (speedTestDao == null) {
                    speedTestDao = new SpeedTestDao_Impl(this);
                }
                return speedTestDao;
            }
        }
    }

    /**
     * Matches the end version of MIGRATION_3038000, so upgraded files stop at the version this
     * schema describes.
     */
    public static final int VERSION = 3039000;
    /**
     * Written into the Room master table on create and compared on later opens; it is passed as
     * both the identity hash and the legacy hash.
     */
    public static final String IDENTITY_HASH = "speed_test_3039000";
    /**
     * Includes network_type, so a fresh install gets the same columns a migrated file has after
     * the 3039000 step.
     */
    public static final String CREATE_SPEED_TEST = "CREATE TABLE IF NOT EXISTS speed_test ("
            + "'id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 'name' TEXT, 'time' INTEGER NOT NULL, "
            + "'latitude' REAL NOT NULL, 'longitude' REAL NOT NULL, 'connection_type' INTEGER NOT NULL, "
            + "'network_name' TEXT, 'network_name_sim' TEXT, 'latency' INTEGER NOT NULL, "
            + "'download_speed' INTEGER NOT NULL, 'upload_speed' INTEGER NOT NULL, 'public_ip' TEXT, "
            + "'internal_ip' TEXT, 'ssid' TEXT, 'app_performance' TEXT, "
            + "'network_type' INTEGER NOT NULL DEFAULT -1)";
    /**
     * Validation compares only this set of names; the types, nullability and defaults of the
     * columns are not checked.
     */
    private static final Set<String> COLUMNS = new HashSet<>(Arrays.asList("id", "name", "time",
            "latitude", "longitude", "connection_type", "network_name", "network_name_sim", "latency",
            "download_speed", "upload_speed", "public_ip", "internal_ip", "ssid", "app_performance",
            "network_type"));

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        RoomOpenHelper.Delegate delegate = new RoomOpenHelper.Delegate(VERSION) {
            @Override
            protected void createAllTables(SupportSQLiteDatabase db) {
                db.execSQL(CREATE_SPEED_TEST);
                // The master table and its hash row are created along with the data table, so
                // later opens have a stored hash to compare.
                db.execSQL(RoomMasterTable.CREATE_QUERY);
                db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH));
            }

            @Override
            protected void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS speed_test");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
                if (mCallbacks != null) {
                    for (Callback callback : mCallbacks) {
                        callback.onCreate(db);
                    }
                }
            }

            @Override
            protected void onOpen(SupportSQLiteDatabase db) {
                // mDatabase is set before the tracker and the callbacks run, so any code they
                // trigger can reach the open database.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                if (mCallbacks != null) {
                    for (Callback callback : mCallbacks) {
                        callback.onOpen(db);
                    }
                }
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                TableInfo found = TableInfo.read(db, "speed_test");
                // Set equality fails on both missing and extra columns; for example, a file
                // without network_type shows 15 names against the 16 expected.
                if (!found.columns.keySet().equals(COLUMNS)) {
                    return new RoomOpenHelper.ValidationResult(false,
                            "speed_test: expected columns " + COLUMNS + ", found " + found.columns.keySet());
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        };
        SupportSQLiteOpenHelper.Configuration sqliteConfig = SupportSQLiteOpenHelper.Configuration
                .builder(configuration.context)
                .name(configuration.name)
                .callback(new RoomOpenHelper(configuration, delegate, IDENTITY_HASH, IDENTITY_HASH))
                .build();
        return configuration.sqliteOpenHelperFactory.create(sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only speed_test is tracked, so observers are notified of changes to that table alone.
        return new InvalidationTracker(this, "speed_test");
    }

    @Override
    public void clearAllTables() {
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        // Deletes the rows but keeps the table; SQLite keeps the AUTOINCREMENT counter, so new ids
        // continue above the old maximum.
        db.execSQL("DELETE FROM speed_test");
    }
}
