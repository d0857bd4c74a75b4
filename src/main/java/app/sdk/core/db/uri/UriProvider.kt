package app.sdk.core.db.uri

import android.content.Context
import android.net.Uri
import app.sdk.core.measurement.db.table.DatabaseTable

/**
 * Content uris of the SDK tables: one path segment, the table name, under the provider's
 * authority (the app's package name plus ".raltatia_sdk", as declared in the manifest).
 */
class UriProvider(context: Context) {
    /**
     * Must equal the authority declared in the manifest, or these uris resolve to no provider.
     */
    private val authority = authority(context.packageName)

    fun uriFor(table: DatabaseTable<*>): Uri = Uri.Builder()
        .scheme("content")
        .authority(authority)
        .appendPath(table.tableName())
        .build()

    companion object {
        // For example, package a.b gives a.b.raltatia_sdk.
        fun authority(packageName: String) = "$packageName.raltatia_sdk"
    }
}
