/*
 * Declares table-level storage operations, each taking a DatabaseTable that fixes the row type for
 * the generic finds and queries. Inserts, counts, updates and deletes return numbers, while
 * queries return typed rows, row ids or the strings of one column.
 */
package app.data.db;

import android.content.ContentValues;

import java.util.Collections;
import java.util.List;

import app.sdk.core.measurement.db.table.DatabaseTable;

public interface DataSource {

  long insert(DatabaseTable<?> table, ContentValues values);

  int count(DatabaseTable<?> table);

  long updateById(DatabaseTable<?> table, ContentValues values, long id);

  int deleteById(DatabaseTable<?> table, long id);

  int deleteByColumn(DatabaseTable<?> table, String column, List<String> values);

  int deleteByIds(DatabaseTable<?> table, List<Long> ids);

  int deleteAll(DatabaseTable<?> table);

  <T> T findById(DatabaseTable<T> table, long id);

  <T> List<T> query(DatabaseTable<T> table, List<String> columns, List<String> values);

  /**
   * Delegates to the three-argument query with empty column and value lists, so implementers only
   * supply the filtered form.
   */
  default <T> List<T> query(DatabaseTable<T> table) {
    return query(table, Collections.<String>emptyList(), Collections.<String>emptyList());
  }

  List<Long> queryIds(DatabaseTable<?> table, String column, List<String> columns,
      List<String> values);

  List<String> queryColumn(DatabaseTable<?> table, String column);

  <T> List<T> query(DatabaseTable<T> table, String[] projection, List<String> columns,
      List<String> values);
}
