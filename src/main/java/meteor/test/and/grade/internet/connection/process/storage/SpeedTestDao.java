package meteor.test.and.grade.internet.connection.process.storage;

/**
 * Second DAO of the speed test database; nothing reads through it yet.
 */
public interface SpeedTestDao {
}
