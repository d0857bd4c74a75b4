package e.c.a.t

import android.database.sqlite.SQLiteDatabase

/** Opens the classic SDK's database. */
interface DatabaseOpener {
    /**
     * Returns a non-null database, so a failure to open must surface as an exception.
     */
    fun open(): SQLiteDatabase
}
