/*
 * Provides the SDK's shared helpers: startup checks that validate the API key and hand off to a
 * background startup task, mappings from telephony network type codes to generation, technology
 * and label values, SQL builders for the measurement and settings tables, JobScheduler inspection,
 * routine action bundles, and JSON, Bundle, ContentValues, calendar and Material theme helpers.
 * SdkUtils.appContext is the main shared state: initialiseSdk and checkSdkInitialised write the
 * application context there, and registerReceiverForActions, getSettingValue, getBaseColumnValue
 * and handleRoutineAction read it, so one of the writers must run first. Schema code turns column
 * enums into SQL text through getAlterTableStatements or columnsToSql, and each column's version
 * decides whether an upgrade adds it. Routine work travels as a Bundle built by buildRoutineBundle
 * and read back by handleRoutineAction under the same extras keys. The OkHttp client is built
 * lazily by getHttpClient and cached in httpClient.
 */
package app.sdk.util

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.database.Cursor
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.View
import com.raltatia.datacollection.RaltatiaContentProvider
import com.raltatia.datacollection.configurations.RemoteConfigRetryBackgroundService
import com.raltatia.datacollection.configurations.RemoteConfigRetryJobService
import com.raltatia.datacollection.exceptions.ApiKeyErrorException
import com.raltatia.datacollection.exceptions.SdkNotInitialisedException
import com.raltatia.datacollection.routines.RoutineService
import androidx.appcompat.widget.TintTypedArray
import com.google.firebase.crashlytics.internal.common.ExecutorUtils
import e.c.a.n.i0.a1
import e.c.a.n.i0.a2
import e.c.a.n.i0.b0
import e.c.a.n.i0.c1
import e.c.a.n.i0.d2
import e.c.a.n.i0.f2
import e.c.a.n.i0.g1
import e.c.a.n.i0.h2
import e.c.a.n.i0.i1
import e.c.a.n.i0.j0
import e.c.a.n.i0.j2
import e.c.a.n.i0.LocationReading
import e.c.a.n.i0.m2
import e.c.a.n.i0.n0
import e.c.a.n.i0.n1
import e.c.a.n.i0.p0
import e.c.a.n.i0.q2
import e.c.a.n.i0.r1
import e.c.a.n.i0.s2
import e.c.a.n.i0.u0
import e.c.a.n.i0.u1
import e.c.a.n.i0.w1
import e.c.a.n.i0.y
import e.c.a.n.i0.y0
import meteor.test.and.grade.internet.connection.speed.Application
import meteor.test.and.grade.internet.connection.speed.R
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.ViewCompat
import app.sdk.engine.net.kit.network.NetworkGeneration
import app.sdk.util.SdkUtils.appContext
import com.google.android.material.shape.CornerTreatment
import com.google.android.material.shape.CutCornerTreatment
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.RoundedCornerTreatment
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentContainer
import com.google.firebase.components.Dependency
import com.google.firebase.platforminfo.LibraryVersion
import com.google.firebase.platforminfo.LibraryVersionComponent
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.Closeable
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.sql.Time
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import kotlin.math.hypot

/**
 * Sleeps the calling thread. On interrupt the sleep ends early and the thread's interrupt flag is
 * set again instead of being lost, so code further up can still see that an interrupt happened.
 */
fun sleepQuietly(milliseconds: Long) {
    try {
        Thread.sleep(milliseconds)
    } catch (ex: InterruptedException) {
        // Catching InterruptedException clears the flag, so re-interrupting here is what keeps the
        // interrupt visible to later blocking calls.
        Thread.currentThread().interrupt()
    }
}


/**
 * Holds the client that getHttpClient builds on first use. While it is null the next getHttpClient
 * call builds a new one; a client stored here from elsewhere is returned as it is, without the
 * timeouts getHttpClient applies.
 */
@JvmField
var httpClient: OkHttpClient? = null

@JvmField
var cachedFlag: Boolean? = null

/**
 * Stores the application context in SdkUtils.appContext before the check, so appContext is set
 * even when the call throws. It then requires a non-empty "api_key" setting from the content
 * provider and, only if one is found, passes startingAction to scheduleConfigRetry.
 */
@Throws(SdkNotInitialisedException::class)
fun checkSdkInitialised(
    context: Context,
    startingAction: Int
) {
    appContext = context.applicationContext
    // TextUtils.isEmpty is true for null and for "", so a missing row, a null column value and a
    // failed query all count as not initialised.
    if (TextUtils.isEmpty(readSettingFromProvider(appContext, "api_key"))) {
        throw SdkNotInitialisedException("Netprobe SDK not initialised correctly. Did you forget to call initialiseSdk() before this call?")
    }
    scheduleConfigRetry(context, startingAction)
}

/**
 * Returns quietly when StartupGates.isSwitchedOff() is true, throws NullPointerException when
 * DeviceSdkHolder.deviceSdk() is null, and otherwise picks the retry path by platform level: the
 * JobService path on API 26 (O) and above, the background service path below it. The same
 * startAction goes to both paths.
 */
@SuppressLint("NewApi")
fun scheduleConfigRetry(
    context: Context,
    startAction: Int
) {
    if (e.c.a.t.StartupGates.isSwitchedOff()) {
        return
    }
    if (e.c.b.c.a.DeviceSdkHolder.deviceSdk() == null) {
        throw NullPointerException()
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        RemoteConfigRetryJobService.scheduleRetry(context, startAction)
    } else {
        RemoteConfigRetryBackgroundService.startRetry(context, startAction)
    }
}

/**
 * Appends key as a path segment to the provider's content URI, queries it and reads the column
 * named key from the first row. The result is "" when context is null, the cursor is null or
 * empty, or any exception is thrown, because all exceptions are swallowed. It is null only when
 * the row holds a null value in that column.
 */
fun readSettingFromProvider(context: Context?, key: String): String? {
    var value: String? = ""
    if (context != null) {
        var cursor: Cursor? = null
        try {
            val uri = Uri.withAppendedPath(RaltatiaContentProvider.contentUri(context), key)
            cursor = context.contentResolver.query(uri, null, null, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                value = cursor.getString(cursor.getColumnIndex(key))
            }
        } catch (ex: Exception) {
        } finally {
            // Runs on every path, including after a swallowed exception, so the cursor is closed
            // whether the read worked or not.
            cursor?.close()
        }
    }
    return value
}

/**
 * Returns 0 for 2xx and 4xx codes and 1 for 3xx codes and for anything outside 200–499. For
 * example 204 gives 0, 404 gives 0, 302 gives 1, 503 gives 1, and 0 or -1 also give 1.
 */
fun shouldRetryStatus(status: Int): Int {
    return when (status) {
        in 200..299 -> {
            0
        }
        in 300..399 -> {
            1
        }
        in 400..499 -> {
            0
        }
        else -> {
            1
        }
    }
}

/**
 * Returns the value with a non-null type or throws NullPointerException carrying message. The T :
 * Any bound is what lets the result type be non-null.
 */
fun <T : Any> requireNonNull(instance: T?, message: String): T {
    return instance ?: throw NullPointerException(message)
}

/**
 * Maps a telephony network type code to a NetworkGeneration. getNetworkTypeName gives the labels:
 * 13 ("LTE") gives FOUR_G, 15 ("HSPAP") gives THREE_POINT5_G rather than THREE_G, 14 ("eHRPD")
 * gives THREE_G, and 18 ("IWLAN") gives IWLAN. Codes 0, 16 and 17 and any unlisted code give
 * UNKNOWN. SdkUtils.getNetworkGeneration delegates here.
 */
fun toCellularGeneration(telephonyNetworkType: Int): NetworkGeneration {
    return when (telephonyNetworkType) {
        7, 4, 2, 11, 1 -> NetworkGeneration.TWO_G
        8, 5, 6, 9, 12, 3, 10, 14 -> NetworkGeneration.THREE_G
        13 -> NetworkGeneration.FOUR_G
        15 -> NetworkGeneration.THREE_POINT5_G
        18 -> {
            NetworkGeneration.IWLAN
        }
        else -> {
            NetworkGeneration.UNKNOWN
        }
    }
}

/**
 * Uses the same table as toCellularGeneration, so a code maps to the same NetworkGeneration
 * through either function.
 */
fun toNetworkGeneration(telephonyNetworkType: Int): NetworkGeneration {
    return when (telephonyNetworkType) {
        7, 4, 2, 11, 1 -> NetworkGeneration.TWO_G
        8, 5, 6, 9, 12, 3, 10, 14 -> NetworkGeneration.THREE_G
        13 -> NetworkGeneration.FOUR_G
        15 -> NetworkGeneration.THREE_POINT5_G
        18 -> {
            NetworkGeneration.IWLAN
        }
        else -> {
            NetworkGeneration.UNKNOWN
        }
    }
}

/**
 * Splits codes more finely than toCellularGeneration. 2 ("EDGE") becomes TWO_G_P, 15, 8, 9, 10, 12
 * and 14 become THREE_G_P, and only 5, 6 and 3 stay THREE_G. This enum has no IWLAN branch, so 18
 * falls through to UNKNOWN here.
 */
fun toCellularGenP(telephonyNetworkType: Int): e.c.b.c.a.d.DetailedNetworkGeneration {
    return when (telephonyNetworkType) {
        7, 4, 11, 1 -> e.c.b.c.a.d.DetailedNetworkGeneration.TWO_G
        2 -> e.c.b.c.a.d.DetailedNetworkGeneration.TWO_G_P
        5, 6, 3 -> e.c.b.c.a.d.DetailedNetworkGeneration.THREE_G
        15, 8, 9, 10, 12, 14 -> e.c.b.c.a.d.DetailedNetworkGeneration.THREE_G_P
        13 -> e.c.b.c.a.d.DetailedNetworkGeneration.FOUR_G
        else -> {
            e.c.b.c.a.d.DetailedNetworkGeneration.UNKNOWN
        }
    }
}

/**
 * Uses the same table as toCellularGenP; for example 10 ("HSPA") gives THREE_G_P and 18 gives
 * UNKNOWN in both.
 */
fun toDetailedNetworkGeneration(telephonyNetworkType: Int): e.c.b.c.a.d.DetailedNetworkGeneration {
    return when (telephonyNetworkType) {
        7, 4, 11, 1 -> e.c.b.c.a.d.DetailedNetworkGeneration.TWO_G
        2 -> e.c.b.c.a.d.DetailedNetworkGeneration.TWO_G_P
        5, 6, 3 -> e.c.b.c.a.d.DetailedNetworkGeneration.THREE_G
        15, 8, 9, 10, 12, 14 -> e.c.b.c.a.d.DetailedNetworkGeneration.THREE_G_P
        13 -> e.c.b.c.a.d.DetailedNetworkGeneration.FOUR_G
        else -> {
            e.c.b.c.a.d.DetailedNetworkGeneration.UNKNOWN
        }
    }
}

/**
 * Groups codes by radio access family instead of generation. 4 ("CDMA") is the only code that
 * gives CDMA, 5, 6 and 12 give EVDO, and 13 gives LTE. Codes 0, 16, 17 and 18 and any unlisted
 * code give UNKNOWN.
 */
fun toRadioTechnology(telephonyNetworkType: Int): e.c.b.c.a.d.RadioTechnology {
    return when (telephonyNetworkType) {
        1, 2, 7, 11, 14 -> e.c.b.c.a.d.RadioTechnology.GSM
        3, 8, 9, 10, 15 -> e.c.b.c.a.d.RadioTechnology.WCDMA
        4 -> e.c.b.c.a.d.RadioTechnology.CDMA
        5, 6, 12 -> e.c.b.c.a.d.RadioTechnology.EVDO
        13 -> e.c.b.c.a.d.RadioTechnology.LTE
        else -> {
            e.c.b.c.a.d.RadioTechnology.UNKNOWN
        }
    }
}

/**
 * Builds a display name from the SIM operator name and the serving network operator name. If both
 * are non-blank and differ the result is "X | Y" with the SIM name first. If they are equal only
 * one copy is returned. If only one is non-blank, that one is returned, and if neither is, the
 * result is "".
 */
fun getNetworkName(telephonyManager: TelephonyManager): String = with(telephonyManager) {
    val networkName = if (!networkOperatorName.isNullOrBlank() && !simOperatorName.isNullOrBlank()) {
        if (networkOperatorName != simOperatorName) {
            "$simOperatorName | $networkOperatorName"
        } else {
            networkOperatorName
        }
    } else if (!simOperatorName.isNullOrBlank()) {
        simOperatorName
    } else if (!networkOperatorName.isNullOrBlank()) {
        networkOperatorName
    } else {
        ""
    }
    networkName
}

/**
 * Skips null values, so an existing entry for key is left as it was rather than removed or
 * overwritten.
 */
fun <K, V> HashMap<K, V>.putIfNotNull(
    key: K,
    value: V?
) {
    if (value != null) {
        put(key, value)
    }
}

/**
 * Returns a readable label for a telephony network type code. Any code not listed comes back as
 * its decimal text, so 20 gives "20", and the function never returns an empty string.
 */
fun getNetworkTypeName(networkType: Int): String {
    return when (networkType) {
        7 -> "1xRTT"
        4 -> "CDMA"
        2 -> "EDGE"
        14 -> "eHRPD"
        5 -> "EVDO 0"
        6 -> "EVDO A"
        12 -> "EVDO B"
        1 -> "GPRS"
        8 -> "HSDPA"
        10 -> "HSPA"
        15 -> "HSPAP"
        9 -> "HSUPA"
        11 -> "iDEN"
        18 -> {
            "IWLAN"
        }
        13 -> "LTE"
        3 -> "UMTS"
        0 -> "unknown"
        17 -> "TD SCDMA"
        16 -> "GSM"
        else -> {
            "" + networkType
        }
    }
}

/**
 * Copies the elements in list order using JSONArray.put(Object), so the array has the same length
 * and order as the list.
 */
fun <T> List<T>.toJsonArray(): JSONArray {
    val jsonArray = JSONArray()
    val it = iterator()
    while (it.hasNext()) {
        jsonArray.put(it.next())
    }
    return jsonArray
}

/**
 * Removes at most one leading "--", or else one leading "-". "--name" gives "name", "-n" gives
 * "n", "---x" gives "-x", "x" is returned unchanged and null stays null.
 */
fun String?.stripDashes(): String? {
    if (this == null) {
        return null
    }
    if (startsWith("--")) {
        return substring(2, length)
    }
    return if (startsWith("-")) {
        substring(1, length)
    } else this
}

/**
 * On Android, JSONObject.put with a null value removes the key. Skipping nulls here means an
 * existing value for name is kept instead.
 */
fun JSONObject.putIfNotNull(name: String, value: Any?) {
    if (null != value) {
        put(name, value)
    }
}

/**
 * Reads every index in order. getString coerces non-string elements to text, so [1, true] gives
 * ["1", "true"]. A JSONException from any element stops the conversion and propagates to the
 * caller.
 */
@Throws(JSONException::class)
fun JSONArray.toStringList(): List<String> {
    val list = ArrayList<String>()
    for (index in 0 until length()) {
        list.add(getString(index))
    }
    return list
}

/**
 * Collects the ALTER TABLE statements for every measurement column group, each filtered by
 * getAlterTableStatements to the columns added after previousSdkVersion and no later than
 * currentSdkVersion. r1.d supplies its own list in the fifth position. SQLite adds columns at the
 * end of the table, so the order of these calls fixes the order of the new columns.
 */
fun getMigrationStatements(currentSdkVersion: Int, previousSdkVersion: Int, tableName: String): List<String> {
    val statements = ArrayList<String>()

    statements.addAll(getAlterTableStatements(currentSdkVersion, previousSdkVersion, tableName, m2.a.values()))
    statements.addAll(getAlterTableStatements(currentSdkVersion, previousSdkVersion, tableName, u0.a.values()))
    statements.addAll(getAlterTableStatements(currentSdkVersion, previousSdkVersion, tableName, n1.a.values()))
    statements.addAll(getAlterTableStatements(currentSdkVersion, previousSdkVersion, tableName, u1.a.values()))
    statements.addAll(r1.d(currentSdkVersion, previousSdkVersion, tableName))
    statements.addAll(getAlterTableStatements(currentSdkVersion, previousSdkVersion, tableName, g1.a.values()))
    statements.addAll(getAlterTableStatements(currentSdkVersion, previousSdkVersion, tableName, p0.a.values()))
    statements.addAll(getAlterTableStatements(currentSdkVersion, previousSdkVersion, tableName, e.c.a.n.i0.k_2.a.values()))
    statements.addAll(getAlterTableStatements(currentSdkVersion, previousSdkVersion, tableName, d2.a.values()))
    statements.addAll(getAlterTableStatements(currentSdkVersion, previousSdkVersion, tableName, e.c.a.n.i0.o.a.values()))
    statements.addAll(getAlterTableStatements(currentSdkVersion, previousSdkVersion, tableName, q2.a.values()))
    statements.addAll(getAlterTableStatements(currentSdkVersion, previousSdkVersion, tableName, s2.a.values()))
    statements.addAll(getAlterTableStatements(currentSdkVersion, previousSdkVersion, tableName, a1.a.values()))
    statements.addAll(getAlterTableStatements(currentSdkVersion, previousSdkVersion, tableName, j0.a.values()))
    statements.addAll(getAlterTableStatements(currentSdkVersion, previousSdkVersion, tableName, e.c.a.n.i0.e_2.a.values()))
    statements.addAll(getAlterTableStatements(currentSdkVersion, previousSdkVersion, tableName, j2.a.values()))
    statements.addAll(getAlterTableStatements(currentSdkVersion, previousSdkVersion, tableName, a2.a.values()))
    statements.addAll(getAlterTableStatements(currentSdkVersion, previousSdkVersion, tableName, w1.a.values()))
    statements.addAll(getAlterTableStatements(currentSdkVersion, previousSdkVersion, tableName, e.c.a.n.i0.q.d_2.values()))
    statements.addAll(getAlterTableStatements(currentSdkVersion, previousSdkVersion, tableName, c1.a.values()))
    statements.addAll(getAlterTableStatements(currentSdkVersion, previousSdkVersion, tableName, e.c.a.n.i0.b.a.values()))
    statements.addAll(getAlterTableStatements(currentSdkVersion, previousSdkVersion, tableName, i1.a.values()))
    statements.addAll(getAlterTableStatements(currentSdkVersion, previousSdkVersion, tableName, f2.a.values()))
    statements.addAll(getAlterTableStatements(currentSdkVersion, previousSdkVersion, tableName, y.a.values()))
    statements.addAll(getAlterTableStatements(currentSdkVersion, previousSdkVersion, tableName, y0.a.values()))
    statements.addAll(getAlterTableStatements(currentSdkVersion, previousSdkVersion, tableName, b0.a.values()))
    statements.addAll(getAlterTableStatements(currentSdkVersion, previousSdkVersion, tableName, n0.a.values()))
    statements.addAll(getAlterTableStatements(currentSdkVersion, previousSdkVersion, tableName, h2.a.values()))
    return statements
}

/**
 * Applies the same version window to the settings columns. An upgrade with no new settings columns
 * gives an empty list.
 */
fun getSettingsMigrations(currentSdkVersion: Int, previousSdkVersion: Int, tableName: String): List<String> {
    return getAlterTableStatements(currentSdkVersion, previousSdkVersion, tableName, e.c.a.n.k0.SettingsColumn.values())
}

/**
 * A cleared UTC calendar has no fields set, so it reads as millisecond value 0.
 * copyDateToUtcCalendar sets only the date fields on it, which leaves the time of day at zero.
 */
fun getEmptyUtcCalendar(): Calendar {
    return copyToUtcCalendar(null)
}

/**
 * Reads year, month and day from the instant as seen in UTC, not in the source calendar's zone,
 * and returns that date at 00:00 UTC. For example, 01:30 local time in a zone three hours ahead of
 * UTC is 22:30 UTC the day before, so the result is the previous day. A null receiver gives the
 * date of millisecond value 0.
 */
fun Calendar?.copyDateToUtcCalendar(): Calendar {
    val copy = copyToUtcCalendar(this)
    val utcCalendar = getEmptyUtcCalendar()
    utcCalendar.set(
        copy.get(Calendar.YEAR),
        copy.get(Calendar.MONTH),
        copy.get(Calendar.DAY_OF_MONTH)
    )
    return utcCalendar
}

/**
 * Gives the start of the current day in UTC, which can differ from the local calendar date near
 * midnight.
 */
fun getCurrentDayCalendar(): Calendar {
    return Calendar.getInstance().copyDateToUtcCalendar()
}

/**
 * Copies only the instant. The zone becomes UTC, so field reads such as HOUR_OF_DAY can differ
 * from the source calendar for the same instant. A null input gives a cleared calendar.
 */
fun copyToUtcCalendar(calendar: Calendar?): Calendar {
    val utcCalendar = Calendar.getInstance(getUtcTimeZone())
    if (calendar == null) {
        utcCalendar.clear()
    } else {
        utcCalendar.timeInMillis = calendar.timeInMillis
    }
    return utcCalendar
}

/**
 * Writes "{key:value,...}" with no spaces and recurses into nested Bundles, so {a=1, b={c=x}}
 * gives "{a:1,b:{c:x}}". An empty bundle gives "{}". Key order follows keySet iteration.
 */
fun Bundle.logToString(): String {
    val sb = StringBuilder()
    sb.append('{')
    var first = true
    for (key in keySet()) {
        if (!first) {
            sb.append(',')
        }
        val value = get(key)
        if (value is Bundle) {
            sb.append(key).append(':').append(value.logToString())
        } else {
            sb.append(key).append(':').append(value)
        }
        first = false
    }
    sb.append('}')
    return sb.toString()
}

/**
 * Builds a Firebase component that adds one fixed LibraryVersion to the set of LibraryVersion
 * values. It declares no dependencies, and its factory returns the same instance each time.
 */
fun createSdkInfoRegistration(sdkInfoUid: String, versionName: String): Component<*> {
    val sdkInfo = LibraryVersion.create(sdkInfoUid, versionName)
    val builder = Component.intoSetBuilder(LibraryVersion::class.java)
    builder.factory { sdkInfo }
    return builder.build()
}

/**
 * Declares Context as a required dependency so that the component container supplies it. The
 * version is read through versionExtractor only when the factory runs, through provideSdkInfo,
 * rather than when this component is built.
 */
fun registerSdkInfoComponent(
    sdkInfoUid: String,
    versionExtractor: LibraryVersionComponent.VersionExtractor<Context>
): Component<*> {
    val builder = Component.intoSetBuilder(LibraryVersion::class.java)
    builder.add(Dependency.required(Context::class.java))
    builder.factory { container ->
        provideSdkInfo(
            sdkInfoUid,
            versionExtractor,
            container
        )
    }
    return builder.build()
}

fun provideSdkInfo(
    sdkInfoUid: String,
    versionExtractor: LibraryVersionComponent.VersionExtractor<Context>,
    container: ComponentContainer
): LibraryVersion {
    // The container returns the Context it was given because of the dependency declared in
    // registerSdkInfoComponent. Without that dependency, container.get for Context would not be
    // allowed.
    return LibraryVersion.create(
        sdkInfoUid,
        versionExtractor.extract(container.get(Context::class.java))
    )
}

/**
 * Prints the exception's stack trace to standard error.
 */
fun String.logException(exception: Exception) {
    exception.printStackTrace()
}

/**
 * An existing SDK job that the duplicate rule matches wins, and the new job is dropped; otherwise
 * the new job is scheduled.
 */
fun scheduleOrReplaceJob(jobInfo: JobInfo, jobScheduler: JobScheduler, duplicateRule: e.c.a.m.PendingJobMatcher) {
    // Reads the new job's transient extras, which the duplicate rule compares against each pending
    // job's transient extras, with the pending job's extras passed first.
    val newExtras = jobInfo.transientExtras

    val existingJobs = getPendingSdkJobs(jobScheduler)

    var existingJobFound = false

    // If matching throws, the routine job store is reset and RoutineService is restarted.
    // existingJobFound is still false at that point, so the new job is scheduled afterwards.
    try {
        for (existingJob in existingJobs) {
            if (duplicateRule.covers(existingJob.transientExtras, newExtras)) {
                existingJob.describeJob()
                existingJobFound = true
                break
            }
        }
    } catch (ex: Exception) {
        e.c.a.p.RoutineScheduling.routines.jobs.reset()
        RoutineService.restart()
    }

    // Scheduling errors are swallowed, and nothing returned tells the caller whether the job was
    // actually scheduled.
    if (!existingJobFound) {
        try {
            jobScheduler.schedule(jobInfo)
        } catch (ex: Exception) {
        }
    } else {
        newExtras.describeBundle()
    }
}

/**
 * Builds a summary such as "PendingJobs: [2]  {7, ServiceA, 9, ServiceB, }" from the SDK-owned
 * pending jobs. A null scheduler gives a count of 0.
 */
fun logPendingJobs(jobScheduler: JobScheduler?) {
    val pendingJobs = getPendingSdkJobs(jobScheduler)
    val builder = StringBuilder()
    builder.append("PendingJobs: [")
    builder.append(pendingJobs.size)
    builder.append("]  {")
    for (job in pendingJobs) {
        builder.append(job.id)
        builder.append(", ")
        builder.append(job.service.className)
        builder.append(", ")
    }
    builder.append("}").toString()
}

/**
 * Returns an empty list when jobScheduler is null. If reading the pending jobs throws, it returns
 * whatever was collected before the error, which is usually nothing.
 */
fun getPendingSdkJobs(jobScheduler: JobScheduler?): List<JobInfo> {
    val result = ArrayList<JobInfo>()
    if (jobScheduler != null) {
        try {
            for (job in jobScheduler.allPendingJobs) {
                // Only jobs whose service class is in the com.raltatia.datacollection package
                // count, so other jobs in the app are never matched or replaced.
                if (job != null && job.service.className.contains("com.raltatia.datacollection")) {
                    result.add(job)
                }
            }
        } catch (ex: Exception) {
        }
    }
    return result
}

/**
 * Behaves exactly like sleepQuietly: an interrupt still ends the sleep early, and only the
 * exception is absorbed while the thread's interrupt flag is set again.
 */
fun sleepUninterruptibly(milliseconds: Long) {
    try {
        Thread.sleep(milliseconds)
    } catch (ex: InterruptedException) {
        Thread.currentThread().interrupt()
    }
}

// Parses the key type from the part of "key=value" before the '='.
fun parseKeyName(keyValue: String): e.c.a.n.k0.a.a_2 {
    // "wifi=on" gives the constant WIFI. Input without '=' makes indexOf return -1 and substring
    // throw StringIndexOutOfBoundsException. A prefix that names no constant makes valueOf throw
    // IllegalArgumentException.
    return e.c.a.n.k0.a.a_2.valueOf(keyValue.substring(0, keyValue.indexOf("=")).uppercase(Locale.getDefault()))
}

/**
 * Returns true only for a non-empty list with no null entries. An empty list gives false, and so
 * does the first null found.
 */
fun allNonNull(list: List<TelephonyManager?>): Boolean {
    val it = list.iterator()
    while (it.hasNext()) {
        if (null == it.next()) {
            return false
        }
    }
    if (list.isNotEmpty()) {
        return true
    }
    return false
}

/**
 * Formats time relative to now, for example "5 mins ago", in minute steps up to one week, and as
 * an absolute date and time after that, with abbreviated units. Application.getInstance() has to
 * be available when this is called.
 */
fun formatRelativeTime(time: Long): String {
    val dateUtils = DateUtils.getRelativeDateTimeString(
        Application.getInstance(),
        time,
        DateUtils.MINUTE_IN_MILLIS,
        DateUtils.WEEK_IN_MILLIS,
        DateUtils.FORMAT_ABBREV_RELATIVE
    )
    return dateUtils.toString()
}

/**
 * Compares case-sensitively, so only exactly "GET" and "HEAD" return false. "get" and any other
 * method return true.
 */
fun methodAllowsBody(method: String): Boolean {
    return !method.equals("GET") && !method.equals("HEAD")
}

/**
 * Reads a boolean resource that the resource system resolves for the current configuration of this
 * Context.
 */
fun Context.isRtlLayout(): Boolean {
    return resources.getBoolean(R.bool.is_rtl_layout)
}

/**
 * Builds a single-thread executor with an unbounded queue, so tasks run one at a time in
 * submission order. DiscardPolicy only takes effect for tasks submitted after shutdown, and those
 * are dropped silently. The unconfigurable wrapper stops callers from casting it back to change
 * the pool.
 */
fun newCrashlyticsExecutor(prefix: String): ExecutorService {
    val threadCountBase = 1

    val threadFactory = ExecutorUtils.getNamedThreadFactory(
        prefix
    )
    val shutdownTimeoutSecs = 2L

    val newUnconfigurableExecutor = Executors.unconfigurableExecutorService(
        ThreadPoolExecutor(
            threadCountBase, threadCountBase, 0L,
            TimeUnit.MILLISECONDS, LinkedBlockingQueue<Runnable>(),
            threadFactory, ThreadPoolExecutor.DiscardPolicy()
        )
    )
    // At JVM shutdown the hook stops new work and waits up to shutdownTimeoutSecs (2) seconds for
    // queued tasks. If they have not finished, shutdownNow interrupts the running task and
    // discards the queue.
    Runtime.getRuntime().addShutdownHook(
        Thread(
            {
                newUnconfigurableExecutor.shutdown()
                if (!newUnconfigurableExecutor.awaitTermination(shutdownTimeoutSecs, TimeUnit.SECONDS)) {
                    newUnconfigurableExecutor.shutdownNow()
                }
            }, "Crashlytics Shutdown Hook for $prefix"
        )
    )
    return newUnconfigurableExecutor
}

@Synchronized
fun getHttpClient(): OkHttpClient? {
    // Synchronised, so callers at once share one client and never see the interim default one.
    if (httpClient == null) {
        // newBuilder copies the default client's settings and shares its connection pool and
        // dispatcher, so the client built below adds only the 20-second connect and read timeouts
        // and disables retry on connection failure.
        val defaultClient = OkHttpClient()
        httpClient = defaultClient
        val builder = defaultClient.newBuilder()
        builder.connectTimeout(20L, TimeUnit.SECONDS)
        builder.readTimeout(20L, TimeUnit.SECONDS)
        builder.retryOnConnectionFailure(false)
        httpClient = builder.build()
    }
    return httpClient
}

/**
 * Separates an absent key, which gives null, from a present one. A present non-string value is
 * converted to text, so 5 gives "5".
 */
fun JSONObject.getStringIfKeyPresent(key: String): String? {
    return if (has(key)) optString(key) else null
}

/**
 * A present value that cannot be converted gives optLong's fallback 0 rather than null, so
 * {"n":"abc"} gives 0 while {"n":"12"} gives 12.
 */
fun JSONObject.getLongIfKeyPresent(key: String): Long? {
    return if (has(key)) optLong(key) else null
}

/**
 * A present value that is neither a boolean nor the text "true" or "false" gives false rather than
 * null.
 */
fun JSONObject.getBooleanIfKeyPresent(key: String): Boolean? {
    return if (has(key)) optBoolean(key) else null
}

/**
 * A present value that cannot be converted gives NaN rather than null.
 */
fun JSONObject.getDoubleIfKeyPresent(key: String): Double? {
    return if (has(key)) optDouble(key) else null
}

/**
 * A present value that cannot be converted gives 0 rather than null. A double is truncated, so 2.9
 * gives 2.
 */
fun JSONObject.getIntIfKeyPresent(key: String): Int? {
    return if (has(key)) optInt(key) else null
}

/**
 * Unlike the other getters, this one does not coerce: only Float, Double and Int raw values
 * convert. {"v":3} gives 3.0f, {"v":1.5} gives 1.5f, and {"v":"3"} gives null. A number too large
 * for an Int is parsed as a Long, so {"v":3000000000} also gives null.
 */
fun JSONObject.getFloatIfKeyPresent(key: String): Float? {
    if (!has(key)) {
        return null
    }
    val rawResult = get(key)
    if (rawResult is Float) {
        return rawResult
    }
    if (rawResult is Double) {
        return rawResult.toFloat()
    }
    return if (rawResult is Int) rawResult.toFloat() else null
}

fun getUtcTimeZone(): TimeZone {
    return TimeZone.getTimeZone("UTC")
}

/**
 * Returns defValue when the attribute does not resolve or does not resolve to a boolean. Otherwise
 * any non-zero data is true.
 */
fun resolveBooleanAttr(
    context: Context,
    resId: Int,
    defValue: Boolean
): Boolean {
    val resolvedAttribute = resolveThemeValue(context, resId)
    var result = defValue
    if (resolvedAttribute != null && resolvedAttribute.type == TypedValue.TYPE_INT_BOOLEAN) {
        result = resolvedAttribute.data != 0
    }
    return result
}

/**
 * resolveRefs is true, so a reference to another attribute or resource is followed to its final
 * value. null means the theme does not define resId.
 */
fun resolveThemeValue(context: Context, resId: Int): TypedValue? {
    val outValue = TypedValue()
    val resolved = context.theme.resolveAttribute(resId, outValue, true)
    return if (resolved) outValue else null
}

/**
 * Resolves a resource ID through AppCompatResources first. If there is no resource ID, or that
 * lookup returns null, it falls back to the wrapped array's own value, such as a literal color, or
 * null when the index is unset.
 */
fun getTintTypedArrayColorStateList(
    context: Context,
    tintTypedArray: TintTypedArray,
    index: Int
): ColorStateList? {
    var result: ColorStateList? = null
    if (tintTypedArray.wrappedTypeArray.hasValue(index)) {
        val colorResId = tintTypedArray.wrappedTypeArray.getResourceId(index, 0)
        if (colorResId != 0) {
            result = AppCompatResources.getColorStateList(
                context, colorResId
            )
            if (result != null) {
                return result
            }
        }
    }
    return tintTypedArray.getColorStateList(index)
}

/**
 * Follows the same order as getTintTypedArrayColorStateList: an AppCompatResources lookup by
 * resource ID first, then the TypedArray's own drawable, which is null when the index holds no
 * value.
 */
fun drawableFromTypedArray(
    context: Context,
    typedArray: TypedArray,
    index: Int
): Drawable? {

    var result: Drawable? = null
    if (typedArray.hasValue(index)) {
        val drawableResId = typedArray.getResourceId(index, 0)
        if (drawableResId != 0) {
            result = AppCompatResources.getDrawable(
                context, drawableResId
            )
            if (result != null) {
                return result
            }
        }
    }
    return typedArray.getDrawable(index)
}

/**
 * Returns null unless both a tint list and a mode are given. The color is chosen for the
 * drawable's current state, and transparent is used when the list has no entry for that state.
 */
fun createTintColorFilter(
    drawable: Drawable,
    tintList: ColorStateList?,
    tintMode: PorterDuff.Mode?
): PorterDuffColorFilter? {

    return if (tintList == null || tintMode == null) {
        null
    } else PorterDuffColorFilter(
        tintList.getColorForState(
            drawable.state,
            Color.TRANSPARENT
        ), tintMode
    )
}

/**
 * Maps the integer codes 3, 5, 9, 14, 15 and 16 to modes. Every other value, such as 0 or 7, gives
 * defaultMode, which may be null.
 */
fun toPorterDuffMode(value: Int, defaultMode: PorterDuff.Mode?): PorterDuff.Mode? {
    return when (value) {
        3 -> PorterDuff.Mode.SRC_OVER
        5 -> PorterDuff.Mode.SRC_IN
        9 -> PorterDuff.Mode.SRC_ATOP
        14 -> PorterDuff.Mode.MULTIPLY
        15 -> PorterDuff.Mode.SCREEN
        16 -> PorterDuff.Mode.ADD
        else -> defaultMode
    }
}

/**
 * Euclidean distance computed in double through hypot and then narrowed to Float. For example,
 * (0,0) to (3,4) gives 5.0.
 */
fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
    val x = x1 - x2
    val y = y1 - y2
    return hypot(x.toDouble(), y.toDouble()).toFloat()
}

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
fun <T : Enum<T>> Bundle.putEnumExtra(key: String, value: T?) {
    return putString(key, value?.name)
}

/**
 * Throws NullPointerException when DeviceSdkHolder.deviceSdk() is null. On API 17 and above it
 * returns nanoseconds since boot, including deep sleep. Below that it converts the millisecond
 * clock, so 1234 ms gives 1,234,000,000 ns and the resolution is one millisecond.
 */
@SuppressLint("NewApi")
fun elapsedNanos(): Long {
    if (e.c.b.c.a.DeviceSdkHolder.deviceSdk() == null) {
        throw NullPointerException()
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        return SystemClock.elapsedRealtimeNanos()
    }
    return TimeUnit.NANOSECONDS.convert(SystemClock.elapsedRealtime(), TimeUnit.MILLISECONDS)
}

/**
 * A null receiver does nothing. Only IOException from close is absorbed; unchecked exceptions
 * still propagate.
 */
fun Closeable?.closeQuietly() {
    if (this == null) {
        return
    }
    try {
        close()
    } catch (ioe: IOException) {
    }
}

/**
 * Behaves the same as closeQuietly: null is ignored and only IOException is absorbed.
 */
fun Closeable?.closeSafely() {
    if (this == null) {
        return
    }
    try {
        close()
    } catch (ioe: IOException) {
    }
}

/**
 * Follows the same rules as elapsedNanos, including the NullPointerException when
 * DeviceSdkHolder.deviceSdk() is null.
 */
@SuppressLint("NewApi")
fun elapsedNanosSdk(): Long {
    if (e.c.b.c.a.DeviceSdkHolder.deviceSdk() == null) {
        throw NullPointerException()
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        return SystemClock.elapsedRealtimeNanos()
    }
    return TimeUnit.NANOSECONDS.convert(SystemClock.elapsedRealtime(), TimeUnit.MILLISECONDS)
}

// An Activity context is replaced by the application context before it is stored.
@Throws(ApiKeyErrorException::class, SdkNotInitialisedException::class)
fun initialiseSdk(
    context: Context?,
    config: e.c.a.j.e_2,
    forceRetry: Boolean
): Boolean {
    // A null context throws SdkNotInitialisedException before anything is stored. appContext is
    // then set before any gate is checked, so it stays set even on the early return paths.
    var appcontext = context

    android.os.Process.myPid()
    if (appcontext == null) {
        throw SdkNotInitialisedException("Context is null. Use valid Application Context.")
    }

    if (appcontext is Activity) {
        appcontext = appcontext.applicationContext
    }

    appContext = appcontext
    e.c.a.t.StartupGates.b()
    // Returns true only on this path, which also skips API key validation. Every later path
    // returns false or throws.
    if (e.c.a.t.StartupGates.l(appcontext)) {
        android.os.Process.myPid()
        return true
    }
    if (e.c.a.t.StartupGates.isSwitchedOff()) {
        return false
    }
    android.os.Process.myPid()
    // Any of the listed exceptions from keyDecoder.b becomes ApiKeyErrorException code [1]. Other
    // exception types are not caught and reach the caller unchanged.
    val apiKey = config.a
    val keyCipher = e.c.a.j.a()
    val keyDecoder = e.c.a.j.b(keyCipher)
    Thread.currentThread().name
    val decodedKey: String
    try {
        decodedKey = keyDecoder.b(apiKey)
    } catch (ex: NoSuchPaddingException) {
        throw ApiKeyErrorException("Problem with API KEY [1]. Please make sure you've used the correct one, or contact SDK developer.")
    } catch (ex: InvalidAlgorithmParameterException) {
        throw ApiKeyErrorException("Problem with API KEY [1]. Please make sure you've used the correct one, or contact SDK developer.")
    } catch (ex: NoSuchAlgorithmException) {
        throw ApiKeyErrorException("Problem with API KEY [1]. Please make sure you've used the correct one, or contact SDK developer.")
    } catch (ex: IllegalBlockSizeException) {
        throw ApiKeyErrorException("Problem with API KEY [1]. Please make sure you've used the correct one, or contact SDK developer.")
    } catch (ex: BadPaddingException) {
        throw ApiKeyErrorException("Problem with API KEY [1]. Please make sure you've used the correct one, or contact SDK developer.")
    } catch (ex: InvalidKeyException) {
        throw ApiKeyErrorException("Problem with API KEY [1]. Please make sure you've used the correct one, or contact SDK developer.")
    } catch (ex: IllegalArgumentException) {
        throw ApiKeyErrorException("Problem with API KEY [1]. Please make sure you've used the correct one, or contact SDK developer.")
    } catch (ex: NullPointerException) {
        throw ApiKeyErrorException("Problem with API KEY [1]. Please make sure you've used the correct one, or contact SDK developer.")
    }
    // Only checks that the decoded key contains every required entry.
    try {
        // Parse errors and missing entries both surface as JSONException, which is reported as
        // code [2]. The values read are discarded.
        val keyJson = JSONObject(decodedKey)
        val client = keyJson.getJSONObject("client")
        client.getString("hmac")
        client.getString("id")
        client.getString("secret")
        client.getString("code")
        client.getString("sentryUrl")
        val endpoints = keyJson.getJSONObject("endpoints")
        endpoints.getString("api")
        endpoints.getString("data")
    } catch (ex: JSONException) {
        throw ApiKeyErrorException("Problem with API KEY [2]. Please make sure you've used the correct one, or contact SDK developer.")
    }

    // Passes the original apiKey and forceRetry to SdkStartupTask. SERIAL_EXECUTOR runs such tasks
    // one at a time in the order submitted, so repeated initialisation calls queue behind each
    // other.
    e.c.a.SdkStartupTask(apiKey, forceRetry).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR)
    return false
}

fun setPaddingCompat(view: View, left: Int, top: Int, right: Int, bottom: Int) {
    // From API 17 on, left and right are treated as start and end, so they swap sides in a
    // right-to-left layout. Below API 17 they stay absolute.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        view.setPaddingRelative(left, top, right, bottom)
    } else {
        view.setPadding(left, top, right, bottom)
    }
}

// Bit 2 of the mask selects an empty first list, bit 4 an empty second list; otherwise the given list is passed.
fun registerSdkInfoComponentDefaults(
    provider: e.c.b.e.j.a,
    options: e.c.b.e.j.c.a,
    firstList: List<*>?,
    secondList: List<*>?,
    mask: Int,
    marker: Any?
): List<*>? {
    // Mask 6 passes two empty lists, mask 2 empties only the first, and mask 0 passes both lists
    // as given. Other bits, such as 1, have no effect.
    return provider.d(
        options,
        if ((mask and 2) != 0) emptyList<Any>() else firstList,
        if ((mask and 4) != 0) emptyList<Any>() else secondList
    )
}

// Bit 2 of the mask replaces the flag with false.
fun applyWithDefaults(
    target: e.c.b.e.w.e_2,
    item: e.c.b.e.w.i_2,
    flag: Boolean,
    mask: Int,
    marker: Any?
) {
    // Mask 0 or 1 passes flag unchanged, and mask 2 or 3 passes false.
    target.b(item, if ((mask and 2) != 0) false else flag)
}

/**
 * Acts only when the view's background is a MaterialShapeDrawable. The drawable is invalidated
 * only when the value actually changes, which avoids redraws for repeated equal values.
 */
fun setElevationOffset(view: View, offsetDp: Float) {
    val background = view.background
    if (background is MaterialShapeDrawable) {
        val materialShapeDrawable = background
        if (materialShapeDrawable.elevation != offsetDp) {
            materialShapeDrawable.elevation = offsetDp
            materialShapeDrawable.invalidateSelf()
        }
    }
}

/**
 * Converts using the display density, so 8 dp at density 2.0 gives 16.0.
 */
fun dpToPx(context: Context, dps: Int): Float {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dps.toFloat(), context.resources.displayMetrics
    )
}

/**
 * When elevation overlay is enabled, sums the elevation of every ancestor up to the first parent
 * that is not a View, usually the view root. Parents with elevations 4 and 2 give 6. The drawable
 * is updated and invalidated only when that sum changes.
 */
fun updateParentOffset(view: View, materialShapeDrawable: MaterialShapeDrawable) {
    if (materialShapeDrawable.isElevationOverlayEnabled) {
        var currentParent = view.parent
        var offset = 0f
        while (currentParent is View) {
            offset += ViewCompat.getElevation(currentParent)
            currentParent = currentParent.parent
        }
        if (materialShapeDrawable.parentAbsoluteElevation != offset) {
            materialShapeDrawable.parentAbsoluteElevation = offset
            materialShapeDrawable.invalidateSelf()
        }
    }
}

/**
 * 0 gives a rounded treatment, 1 a cut treatment, and any other value a rounded treatment.
 */
fun createStrategyForMode(mode: Int): CornerTreatment {
    return when (mode) {
        0 -> RoundedCornerTreatment()
        1 -> CutCornerTreatment()
        else -> RoundedCornerTreatment()
    }
}

/**
 * Method 1 compares the wall clock with the fix's wall-clock time, so a change to the device clock
 * shifts the age. Any other method uses time since boot, which a clock change does not affect. For
 * example, 100000 elapsed ms now and a fix at 95000 gives an age of 5000 ms.
 */
fun calculateLocationAge(location: LocationReading, locationAgeMethod: Int): Long {
    val currentTime: Long
    val locationTime: Long
    if (locationAgeMethod == 1) {
        currentTime = System.currentTimeMillis()
        locationTime = location.timeMillis
    } else {
        currentTime = SystemClock.elapsedRealtime()
        locationTime = location.elapsedRealtimeMillis
    }
    return currentTime - locationTime
}

/**
 * The comparison is strict, so an age equal to maximumAge counts as stale. A null location gives
 * false. A fix timestamp later than the chosen clock gives a negative age, which counts as recent.
 */
fun isRecentLocation(location: LocationReading?, locationAgeMethod: Int, maximumAge: Long): Boolean {
    return location != null &&
            calculateLocationAge(location, locationAgeMethod) < maximumAge
}

/**
 * Gives "    Bundle extras:  {k:v} " with one brace group per key. A null bundle, or any exception
 * while reading it, gives the fixed text "null PersistableBundle ".
 */
fun Bundle?.describeBundle(): String {
    if (this == null) {
        return "null PersistableBundle "
    }
    return try {
        val builder = StringBuilder().append("    Bundle extras: ")

        for (key in keySet()) {
            builder.append(" {").append(key).append(':').append(get(key)).append("} ")
        }
        builder.toString()
    } catch (ex: java.lang.Exception) {
        "null PersistableBundle "
    }
}

/**
 * Lists the id, the transient extras through describeBundle and the service component, each on its
 * own line. Any exception gives "null JobInfo ".
 */
fun JobInfo.describeJob(): String {
    return try {
        StringBuilder().apply {
            append("JobInfo [")
            append("\n")
            append("    Id: ")
            append(this@describeJob.id)
            append("\n")
            append(this@describeJob.transientExtras.describeBundle())
            append("\n")
            append("    Component: [")
            append(this@describeJob.service)
            append("]")
            append("\n")
            append("]")
        }.toString()
    } catch (ex: Exception) {
        "null JobInfo "
    }
}

/**
 * The job id and the extras text are appended with no separator between them. A null receiver or
 * any exception gives "null JobParameters ".
 */
fun JobParameters?.describeJobParameters(): String {
    return if (this != null) {
        try {
            StringBuilder().apply {
                append(" JobParameters [ \n")
                append("Id: ")
                append(this@describeJobParameters.jobId)
                append(this@describeJobParameters.transientExtras.describeBundle())
            }.toString()
        } catch (ex: java.lang.Exception) {
            "null JobParameters "
        }
    } else "null JobParameters "

}

/**
 * An intent without extras still produces a full string, because describeBundle turns null extras
 * into "null PersistableBundle ".
 */
fun Intent?.describeIntent(): String {
    return if (this != null) {
        try {
            StringBuilder().apply {
                append(" Intent [{action: ")
                append(this@describeIntent.action)
                append("}, {")
                append(this@describeIntent.extras.describeBundle())
                append("}]")
            }.toString()
        } catch (ex: java.lang.Exception) {
            "null Intent "
        }
    } else "null Intent "

}

/**
 * The fraction is not clamped: 0 gives startValue and 1 gives endValue. lerp(10, 20, 0.25) gives
 * 12.5, and 1.5 extrapolates to 25.
 */
fun lerp(startValue: Float, endValue: Float, fraction: Float): Float {
    return fraction * endValue + (1.0f - fraction) * startValue
}

/**
 * Registers on the application context, so the receiver stays registered until it is unregistered
 * there. The !! throws NullPointerException if appContext has not been set yet.
 */
fun registerReceiverForActions(receiver: BroadcastReceiver, vararg actions: String) {
    val intentFilter = IntentFilter()

    for (action in actions) {
        intentFilter.addAction(action)
    }
    appContext!!.registerReceiver(receiver, intentFilter)
}

/**
 * Writes the extras keys that handleRoutineAction reads back. The routine, event and name entries
 * are left out when null, and the Bundle capacity of 5 covers the most entries this can hold.
 */
fun buildRoutineBundle(action: e.c.a.p.RoutineAction): Bundle {
    val bundle = Bundle(5)
    bundle.putString("extras_action_name", action.name)
    if (action.routine != null) {
        bundle.putSerializable("extras_routine", action.routine)

    }
    if (action.event != null) {
        bundle.putSerializable("extras_event", action.event)

    }
    if (action.routineNames != null) {
        // putStringArrayList needs an ArrayList, so the names are copied into one.
        bundle.putStringArrayList("extras_routine_name", ArrayList<String>(action.routineNames!!))

    }

    // sdkMethod -10 is left out of the bundle. ACTION_INIT_SDK then reads it with getInt and gets
    // 0, not -10.
    if (action.sdkMethod != -10) {
        bundle.putInt("extras_sdk_method", action.sdkMethod)
    }


    return bundle
}

/**
 * Stores null as "" rather than SQL NULL. Types not listed are stored as text, so a Short 5
 * becomes "5". Returns the receiver so calls can be chained.
 */
fun ContentValues.putValue(key: String, value: Any?): ContentValues {
    when (value) {
        null -> put(key, "")
        is Float -> put(key, value)
        is Double -> put(key, value)
        is Int -> put(key, value)
        is String -> put(key, value)
        is Boolean -> put(key, value)
        is Long -> put(key, value)
        else -> put(key, "" + value)
    }
    return this

}

/**
 * Adds one entry per settings column, keyed by the column name, with values from getSettingValue,
 * so the two SettingsColumn ordinals that read appContext need it to be set.
 */
fun ContentValues.putAllSettings(): ContentValues {
    for (setting in e.c.a.n.k0.SettingsColumn.values()) {
        putValue(setting.getName(), getSettingValue(setting))
    }
    return this
}

/**
 * TIME gives the current wall-clock milliseconds, and NETWORK_ROAMING gives 1 when the telephony
 * manager reports roaming and 0 otherwise, including when no manager is available. Every other
 * column gives null. The cast throws ClassCastException if the provider is not a TelephonyHelper.
 */
fun getBaseColumnValue(column: e.c.b.c.a.h.TableColumn): Any? {
    if (column == e.c.a.n.k0.BaseColumn.TIME) {
        return System.currentTimeMillis()
    }
    if (column == e.c.a.n.k0.BaseColumn.NETWORK_ROAMING) {
        val telephonyProvider = app.sdk.core.common.DefaultTelephony.provider
        val manager = (telephonyProvider as app.sdk.core.common.TelephonyHelper).getTelephonyManager(appContext)
        return if (manager != null && manager.isNetworkRoaming) 1 else 0
    }
    return null
}

// Values follow the declaration order of the settings columns.
fun getSettingValue(column: e.c.b.c.a.h.TableColumn): Any? {
    // The cast throws ClassCastException for columns that are not settings columns. Config ids
    // that are missing or not integers fall back to -999, and cohort and hash fall back to "". The
    // release string may be null, and ordinals above 9 give null.
    return when ((column as e.c.a.n.k0.SettingsColumn).ordinal) {
        0 -> e.c.a.t.StartupGates.d(appContext)
        1 -> "77.5.4"
        2 -> 3076000
        3 -> {
            var release: String? = null
            try {
                release = Build.VERSION.RELEASE
            } catch (ex: Exception) {
            }
            release
        }
        4 -> {
            // Reads the platform level only after confirming that DeviceSdkHolder.deviceSdk() is
            // non-null, and throws NullPointerException otherwise.
            if (e.c.b.c.a.DeviceSdkHolder.deviceSdk() == null) {
                throw NullPointerException()
            }
            Build.VERSION.SDK_INT
        }
        5 -> e.c.a.t.StartupGates.d(appContext)
        6 -> e.c.a.i.RemoteConfig.getInstance().config.values.getString("cohort_id", "")
        7 -> {
            val configJson = e.c.a.i.RemoteConfig.getInstance().config.values.json
            var metaId = -999
            try {
                metaId = configJson.getInt("metaId")
            } catch (ex: Exception) {
            }
            metaId
        }
        8 -> {
            val configJson = e.c.a.i.RemoteConfig.getInstance().config.values.json
            var configId = -999
            try {
                configId = configJson.getInt("config_id")
            } catch (ex: Exception) {
            }
            configId
        }
        9 -> e.c.a.i.RemoteConfig.getInstance().config.values.getString("config_hash", "")
        else -> null
    }
}

fun handleRoutineAction(extras: Bundle, routineManagerInterface: e.c.a.p.RoutineManagerCallback) {
    // Each call creates its own RoutineManager over the RoutineStore instance, so no manager state
    // carries over from one action to the next.
    val routineManager = e.c.a.p.RoutineManager(e.c.a.s.RoutineStore.getInstance(), routineManagerInterface)
    val action = extras.getString("extras_action_name")

    // An empty or missing action name, or an unrecognised one, does nothing.
    if (!TextUtils.isEmpty(action))
        when (action) {
            "ACTION_DELETE_ALL" -> routineManager.results.applyResult(e.c.a.p.RoutineManager.deleteAll(routineManager, appContext))

            "ACTION_ADD_ROUTINE" -> {
                val receivedRoutine = extras.getSerializable("extras_routine") as e.c.a.p.Routine?
                routineManager.results
                    .applyResult(e.c.a.p.RoutineManager.addRoutine(routineManager, appContext, receivedRoutine))
            }
            "ACTION_DELETE_ROUTINE" -> {
                val deleteRoutineNames = extras.getStringArrayList("extras_routine_name")
                routineManager.results
                    .applyResult(e.c.a.p.RoutineManager.deleteRoutines(routineManager, appContext, deleteRoutineNames))
            }
            "ACTION_NEW_EVENT" -> {
                // The names list is required for this action, and the !! below throws
                // NullPointerException if buildRoutineBundle left it out.
                val routineNames = extras.getStringArrayList("extras_routine_name")

                // A missing event and DEVICE_BOOT are both handled as REFRESH_BASE_ROUTINES, and
                // the resulting event is sent once for each routine name.
                var sdkMethod = extras.getSerializable("extras_event") as e.c.a.q.RoutineEvents.Event?
                if (sdkMethod == null) {
                    sdkMethod = e.c.a.q.RoutineEvents.Event.REFRESH_BASE_ROUTINES
                } else if (sdkMethod == e.c.a.q.RoutineEvents.Event.DEVICE_BOOT) {
                    sdkMethod = e.c.a.q.RoutineEvents.Event.REFRESH_BASE_ROUTINES
                }

                for (routineName in routineNames!!) {
                    routineManager.onEvent(sdkMethod, routineName)
                }
            }

            "ACTION_CANCEL_ALL_ALARMS" -> {
                routineManager.results.applyResult(e.c.a.p.RoutineManager.cancelAllAlarms(
                    routineManager,
                    appContext
                ))
            }
            "ACTION_CANCEL_ALL_JOBS" -> {
                routineManager.results.applyResult(e.c.a.p.RoutineManager.cancelAllJobs(
                    routineManager,
                    appContext
                ))

            }

            "ACTION_INIT_SDK" -> {
                // getInt returns 0 when the key is absent, which happens when buildRoutineBundle
                // skipped sdkMethod -10.
                val sdkMethod = extras.getInt("extras_sdk_method")
                routineManager.initSdk(sdkMethod)
            }
            "ACTION_REFRESH_SDK_AFTER_UPDATE" -> {
                // Resets the stored config download time to 0. SharedPreferences applies the
                // change in memory at once, so later reads in this process see 0 even before the
                // disk write finishes.
                appContext!!.getSharedPreferences("oscontribution", Context.MODE_PRIVATE).edit().putLong("config_download_time", 0).apply()
                routineManager.results.applyResult(e.c.a.p.RoutineManager
                    .c(
                        routineManager,
                        appContext,
                        "ui_update_routine"
                    ))
                routineManager.onEvent(e.c.a.q.RoutineEvents.Event.REFRESH_BASE_ROUTINES, null)
                // Re-initialises only when data collection is enabled, using the stored runSpeed,
                // or -1 when none is stored.
                if (appContext!!.getSharedPreferences("oscontribution", Context.MODE_PRIVATE).getBoolean("pref_data_collection_enabled", false)) {
                    routineManager.initSdk(appContext!!.getSharedPreferences("oscontribution", Context.MODE_PRIVATE).getInt("runSpeed", -1))
                }
            }
        }
}

/**
 * Follows the same order as getTintTypedArrayColorStateList, applied to a plain TypedArray: an
 * AppCompatResources lookup by resource ID first, then the array's own color state list.
 */
fun getTintColorStateList(context: Context, typedArray: TypedArray, index: Int): ColorStateList? {

    if (typedArray.hasValue(index)) {
        val resourceId: Int = typedArray.getResourceId(index, 0)
        if (resourceId != 0) {
            val value: ColorStateList? = AppCompatResources.getColorStateList(context, resourceId)
            if (value != null) {
                return value
            }
        }
    }
    return typedArray.getColorStateList(index)
}


/**
 * Compares Class objects exactly, so only the boxed classes listed match. A primitive class such
 * as Int::class.java, and any unlisted type, falls through to "TEXT". java.sql.Time is stored as
 * INTEGER and Boolean as NUMERIC.
 */
fun sqlTypeFor(type: Class<*>): String {
    return when (type) {
        String::class.java -> "TEXT"
        java.lang.Integer::class.java -> "INTEGER"
        Time::class.java -> "INTEGER"
        java.lang.Long::class.java -> "INTEGER"
        java.lang.Double::class.java -> "REAL"
        java.lang.Float::class.java -> "REAL"
        java.lang.Boolean::class.java -> "NUMERIC"

        else -> "TEXT"
    }
}

/**
 * Produces "name TYPE,name TYPE" with the trailing comma removed. An empty array makes
 * deleteCharAt(-1) throw StringIndexOutOfBoundsException.
 */
fun columnsToSql(dbColumns: Array<out e.c.b.c.a.h.TableColumn>): String {
    val sb = StringBuilder()
    dbColumns.forEach {
        sb
            .append(it.getName())
            .append(" ")
            .append(sqlTypeFor(it.getType()))
            .append(",")
    }
    sb.deleteCharAt(sb.length - 1)
    return sb.toString()
}

fun getSettingsColumns(): String {
    return columnsToSql(e.c.a.n.k0.SettingsColumn.values())
}

fun getAllMeasurementColumns(): String {
    // Puts the name column first and then each group's column list. r1.b() supplies its own
    // fragment in the sixth slot. Separators are ", " after the name column and "," elsewhere.
    return columnsToSql(arrayOf<e.c.b.c.a.h.TableColumn>(e.c.a.n.MeasurementNameColumn.NAME)) + ", " + columnsToSql(m2.a.values()) + "," +
            columnsToSql(u0.a.values()) + "," + columnsToSql(n1.a.values()) + "," + columnsToSql(u1.a.values()) + "," +
            r1.b() + "," + columnsToSql(e.c.a.n.i0.k_2.a.values()) + "," + columnsToSql(d2.a.values()) + "," +
            columnsToSql(e.c.a.n.i0.o.a.values()) + "," + columnsToSql(q2.a.values()) + "," + columnsToSql(s2.a.values()) + "," +
            columnsToSql(g1.a.values()) + "," + columnsToSql(p0.a.values()) + "," + columnsToSql(j0.a.values()) + "," +
            columnsToSql(j2.a.values()) + "," + columnsToSql(e.c.a.n.i0.e_2.a.values()) + "," + columnsToSql(w1.a.values()) + "," +
            columnsToSql(a2.a.values()) + "," + columnsToSql(a1.a.values()) + "," + columnsToSql(e.c.a.n.i0.q.d_2.values()) + "," +
            columnsToSql(c1.a.values()) + "," + columnsToSql(e.c.a.n.i0.b.a.values()) + "," + columnsToSql(i1.a.values()) + "," +
            columnsToSql(f2.a.values()) + "," + columnsToSql(y.a.values()) + "," + columnsToSql(y0.a.values()) + "," +
            columnsToSql(b0.a.values()) + "," + columnsToSql(n0.a.values()) + "," + columnsToSql(h2.a.values())
}

/**
 * A fresh table gets _id INTEGER PRIMARY KEY AUTOINCREMENT plus every FirstMeasurementColumn
 * column, whatever its version. Above the threshold, only the columns inside the version window
 * are added with ALTER TABLE.
 */
fun getCreateTableStatements(currentSdkVersion: Int, previousSdkVersion: Int, tableName: String): List<String> {

    if (previousSdkVersion < 3012000) { // old schema versions: create the whole table
        val sqlStringBuffer = StringBuilder("CREATE TABLE ")
        sqlStringBuffer.append(tableName).append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT,").append(columnsToSql(e.c.a.n.h0.FirstMeasurementColumn.values())).append(" )")
        return arrayListOf(sqlStringBuffer.toString())
    }
    return getAlterTableStatements(currentSdkVersion, previousSdkVersion, tableName, e.c.a.n.h0.FirstMeasurementColumn.values())
}

/**
 * A column is added only when previousSdkVersion < versionAdded ≤ currentSdkVersion. With
 * versionAdded 5, moving from 3 to 7 adds it, moving from 5 to 7 skips it because it already
 * exists, and moving from 3 to 4 skips it because it is newer than the target. Table and column
 * names are inserted into the SQL directly.
 */
fun getAlterTableStatements(currentSdkVersion: Int, previousSdkVersion: Int, tableName: String, dbColumns: Array<out e.c.b.c.a.h.TableColumn>): List<String> {
    val statements: MutableList<String> = arrayListOf()

    dbColumns.forEach {
        if (it.getVersionAdded() <= currentSdkVersion && it.getVersionAdded() > previousSdkVersion) {
            statements.add("alter table $tableName add column ${it.getName()} ${sqlTypeFor(it.getType())}")
        }
    }
    return statements
}

// Deletes the oldest rows so that about half of maxCount rows remain.
fun trimTableToLimit(databaseOpener: e.c.a.t.DatabaseOpener?, tableName: String, maxCount: Long) {
    if (databaseOpener == null) {
        return
    }

    var originalRowCount: Long = 0

    try {
        // use closes the compiled statement. If counting fails, the count stays 0, so no rows are
        // deleted.
        originalRowCount = databaseOpener.open().compileStatement("select count(*) from $tableName").use { it.simpleQueryForLong() }

    } catch (ex: Exception) {
    }

    if (originalRowCount > maxCount) {
        // The subquery finds the _id at offset originalRowCount − maxCount/2, and every row with a
        // smaller _id is deleted. With 1500 rows and a limit of 1000, the offset is 1000, so 1000
        // rows are deleted and 500 remain. An odd limit rounds down, so 1001 also leaves 500.
        val deleteQuery = "delete from " + tableName + " where _id < (select _id from " + tableName +
                " order by _id asc limit " + (originalRowCount - maxCount / 2) + ", 1)"

        val db = databaseOpener.open()
        try {
            db.execSQL(deleteQuery)
        } catch (ex: Exception) {
        }
        // VACUUM rebuilds the database file to give back the space freed by the delete. It runs
        // after every trim, and its errors are swallowed like the delete's.
        val vacuumDb = databaseOpener.open()
        try {
            vacuumDb.execSQL("vacuum;")
        } catch (ex: Exception) {
        }
    }


}

fun getFullUrl(url: HttpUrl): String {
    val path = url.encodedPath()
    val query = url.encodedQuery()
    return if (query != null) {
        "$path?$query"
    } else {
        path
    }
}

fun getRequiredThemeValue(context: Context, resId: Int, type: String?): Int {
    val value = resolveThemeValue(context, resId)

    // Throws IllegalArgumentException naming the component given in type and the missing
    // attribute's resource name. Otherwise it returns the raw data of the resolved value, such as
    // a color or a resource reference.
    if (value == null) {
        throw IllegalArgumentException(String.format("%1\$s requires a value for the %2\$s attribute to be "
                        + "set in your app theme. You can either set the attribute in your theme or "
                        + "update your theme to inherit from Theme.MaterialComponents (or a "
                        + "descendant).", type, context.getResources().getResourceName(resId)))

    }
    return value.data
}

fun bundleToString(bundle: Bundle): String = bundle.logToString()

/**
 * Holds appContext for the whole file, which imports it so the top-level functions can use it by
 * its bare name, and exposes Java-friendly wrappers around the top-level helpers.
 */
object SdkUtils {
    // Stores the application context. It stays null until initialiseSdk or checkSdkInitialised
    // runs, and callers that use !! on it throw NullPointerException before then.
    @JvmField var appContext: Context? = null
    @JvmStatic fun getNetworkGeneration(networkType: Int): NetworkGeneration = toCellularGeneration(networkType)
    fun checkSdkInitialised(context: Context, startingAction: Int) = app.sdk.util.checkSdkInitialised(context, startingAction)
    // Unlike the top-level function, this wrapper never returns null: a null column value becomes
    // "".
    fun readSettingFromProvider(context: Context, key: String): String = app.sdk.util.readSettingFromProvider(context, key) ?: ""
    fun <T : Enum<T>> putEnumExtra(bundle: Bundle, key: String, value: T?) = bundle.putEnumExtra(key, value)
    fun putIfNotNull(map: HashMap<String, Any?>, key: String, value: Any?) = map.putIfNotNull(key, value)
    fun putJsonIfNotNull(json: JSONObject, key: String, value: Any?) = json.putIfNotNull(key, value)
    fun getStringOrNull(json: JSONObject, key: String) = json.getStringIfKeyPresent(key)
    fun getLongOrNull(json: JSONObject, key: String) = json.getLongIfKeyPresent(key)
    fun getFloatOrNull(json: JSONObject, key: String) = json.getFloatIfKeyPresent(key)
    fun isRtl(context: Context) = context.isRtlLayout()
    fun logException(tag: String, exception: Exception) = tag.logException(exception)
}
