package meteor.test.and.grade.internet.connection.process.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.List;

import app.speedtest.model.SpeedTestResult;

/**
 * SQL behind SpeedDao, over the database's own open helper.
 */
public final class SpeedDao_Impl implements SpeedDao {

    /**
     * Row cap for getLatestResults; it is bound as a query argument, not written into the SQL.
     */
    public static final int LATEST_RESULTS_LIMIT = 10;

    private final RoomDatabase database;

    public SpeedDao_Impl(RoomDatabase database) {
        this.database = database;
    }

    @Override
    public long insert(SpeedTestResult result) {
        ContentValues values = new ContentValues();
        // Only a positive id is written; otherwise the id column gets whatever the table gives by
        // default.
        if (result.getId() > 0) {
            values.put("id", result.getId());
        }
        values.put("name", result.getName());
        values.put("time", result.getTime());
        values.put("latitude", result.getLatitude());
        values.put("longitude", result.getLongitude());
        values.put("connection_type", result.getConnectionTypeInt());
        values.put("network_name", result.getNetworkName());
        values.put("network_name_sim", result.getNetworkNameSim());
        values.put("latency", result.getLatency());
        values.put("download_speed", result.getDownloadSpeed());
        values.put("upload_speed", result.getUploadSpeed());
        values.put("public_ip", result.getPublicIp());
        values.put("internal_ip", result.getInternalIp());
        values.put("ssid", result.getWifiSsid());
        values.put("app_performance", result.getAppPerformance());
        values.put("network_type", result.getNetworkType());
        // CONFLICT_REPLACE deletes any row with the same id or other unique key and inserts this
        // one; nothing is merged. The call returns -1 on error.
        long rowId = database.getOpenHelper().getWritableDatabase()
                .insert("speed_test", SQLiteDatabase.CONFLICT_REPLACE, values);
        // Observers of speed_test are notified even when the insert returned -1.
        database.getInvalidationTracker().notifyObserversByTableNames("speed_test");
        return rowId;
    }

    @Override
    public List<SpeedTestResult> getLatestResults() {
        // id DESC orders results with equal times, so the ten rows returned are stable between
        // calls.
        return read(database.query("SELECT * FROM speed_test ORDER BY time DESC, id DESC LIMIT ?",
                new Object[]{LATEST_RESULTS_LIMIT}));
    }

    @Override
    public List<SpeedTestResult> getResultsSince(long timeMillis) {
        // Inclusive bound: a result taken at exactly timeMillis is returned.
        return read(database.query("SELECT * FROM speed_test WHERE time >= ? ORDER BY time DESC, id DESC",
                new Object[]{timeMillis}));
    }

    private static List<SpeedTestResult> read(Cursor cursor) {
        List<SpeedTestResult> results = new ArrayList<>();
        // The finally closes the cursor even when getColumnIndexOrThrow throws for a missing
        // column.
        try {
            while (cursor.moveToNext()) {
                SpeedTestResult result = new SpeedTestResult();
                result.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                result.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                result.setTime(cursor.getLong(cursor.getColumnIndexOrThrow("time")));
                result.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")));
                result.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")));
                result.setConnectionTypeInt(cursor.getInt(cursor.getColumnIndexOrThrow("connection_type")));
                result.setNetworkName(cursor.getString(cursor.getColumnIndexOrThrow("network_name")));
                result.setNetworkNameSim(cursor.getString(cursor.getColumnIndexOrThrow("network_name_sim")));
                result.setLatency(cursor.getLong(cursor.getColumnIndexOrThrow("latency")));
                result.setDownloadSpeed(cursor.getLong(cursor.getColumnIndexOrThrow("download_speed")));
                result.setUploadSpeed(cursor.getLong(cursor.getColumnIndexOrThrow("upload_speed")));
                result.setPublicIp(cursor.getString(cursor.getColumnIndexOrThrow("public_ip")));
                result.setInternalIp(cursor.getString(cursor.getColumnIndexOrThrow("internal_ip")));
                result.setWifiSsid(cursor.getString(cursor.getColumnIndexOrThrow("ssid")));
                result.setAppPerformance(cursor.getString(cursor.getColumnIndexOrThrow("app_performance")));
                result.setNetworkType(cursor.getInt(cursor.getColumnIndexOrThrow("network_type")));
                // rowId mirrors id, so a result read back carries the row id it was stored under.
                result.setRowId(result.getId());
                results.add(result);
            }
        } finally {
            cursor.close();
        }
        return results;
    }
}
