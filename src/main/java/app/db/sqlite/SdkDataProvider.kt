/*
 * Serves queries, inserts, updates and deletes on the SDK tables through the ContentProvider
 * interface. Each call turns its uri into a table name with tableOf, which accepts only the names
 * in SdkDatabaseHelper.tables, and then runs the matching SQLiteDatabase call on that table. The
 * helper is built in onCreate, so that must run before any other call reaches the provider.
 */
package app.db.sqlite

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

/**
 * Gives ContentProviderDataSource access to the SDK tables, one table per uri (see UriProvider).
 * Inserts replace a row with the same primary key and answer the new row's uri.
 */
class SdkDataProvider : ContentProvider() {

    /**
     * lateinit, so reading it before onCreate has run throws.
     */
    private lateinit var databaseHelper: SdkDatabaseHelper

    override fun onCreate(): Boolean {
        databaseHelper = SdkDatabaseHelper(context!!)
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor = databaseHelper.readableDatabase
        .query(tableOf(uri), projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val id = databaseHelper.writableDatabase
            .insertWithOnConflict(tableOf(uri), null, values, SQLiteDatabase.CONFLICT_REPLACE)
        // insertWithOnConflict returns -1 when the row could not be written, which becomes null
        // here; otherwise the row id is appended, so id 5 on a uri ending in a table name gives
        // that uri followed by /5.
        return if (id == -1L) null else ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        databaseHelper.writableDatabase.update(tableOf(uri), values, selection, selectionArgs)

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        databaseHelper.writableDatabase.delete(tableOf(uri), selection, selectionArgs)

    /**
     * Reports no MIME type for any uri.
     */
    override fun getType(uri: Uri): String? = null

    /**
     * A uri with no path, or whose last segment names no listed table, throws
     * IllegalArgumentException before any database call is made.
     */
    private fun tableOf(uri: Uri): String = uri.lastPathSegment
        ?.takeIf { name -> SdkDatabaseHelper.tables.any { it.tableName() == name } }
        ?: throw IllegalArgumentException("Unknown table uri $uri")
}
