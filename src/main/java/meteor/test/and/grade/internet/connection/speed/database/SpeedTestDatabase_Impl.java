package meteor.test.and.grade.internet.connection.speed.database;

import meteor.test.and.grade.internet.connection.process.storage.SpeedCalculator;
import meteor.test.and.grade.internet.connection.process.storage.SpeedCalculator_Impl;
import meteor.test.and.grade.internet.connection.process.storage.SpeedTestDao;
import meteor.test.and.grade.internet.connection.process.storage.SpeedTestDao_Impl;

/**
 * Builds each DAO lazily, once per database instance.
 */
public final class SpeedTestDatabase_Impl extends SpeedTestDatabase {
    public volatile SpeedTestDao speedTestDao;

    public volatile SpeedCalculator speedDao;

    /**
     * Double-checked locking: the volatile field lets the fast path skip the lock, and the check
     * inside the lock stops a second DAO from being made.
     */
    @Override
    public SpeedCalculator getSpeedDao() {
        if (speedDao != null) {
            return speedDao;
        } else {
            synchronized (this) {
                if (speedDao == null) {
                    speedDao = new SpeedCalculator_Impl(this);
                }
                return speedDao;
            }
        }
    }

    @Override
    public SpeedTestDao getSpeedTestDao() {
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
}
