/*
 * Collects small static helpers for Java callers: they join strings, log warnings, index unsigned
 * arrays, do float arithmetic for drawing offsets and run a built SQL query. Helpers that take a
 * target StringBuilder change it in place, and those that return a String return the builder's
 * whole content, not just the appended part. The concat helpers start a fresh builder on each
 * call, and the newBuilder helpers hand the builder back for more appending.
 */
package app.text

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Paint
import android.util.Log

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.raltatia.datacollection.schedules.timebased.PeriodicReceiver

import app.events.EventQueue
import app.measure.sdk.common.event.recorder.EventRecorder

import kotlin.jvm.internal.Intrinsics

import org.xmlpull.v1.XmlPullParser

object TextHelpers {
    @JvmStatic fun appendParts(target: java.lang.StringBuilder, part1: EventRecorder.Entry, part2: String, part3: String, part4: String) {
        // part1 is appended through its toString().
        target.append(part1)
        target.append(part2)
        target.append(part3)
        target.append(part4)
    }

    @JvmStatic fun appendCharSeparated(target: java.lang.StringBuilder, first: String, separator: Char, second: String) {
        target.append(first)
        target.append(separator)
        target.append(second)
    }

    @JvmStatic fun appendFour(target: java.lang.StringBuilder, part1: String, part2: String, part3: String, part4: String) {
        target.append(part1)
        target.append(part2)
        target.append(part3)
        target.append(part4)
    }

    /**
     * Adds in Int arithmetic and reinterprets the bits, so the sum wraps modulo 2^32.
     * addUInt(4294967295u, 1) turns value1 into -1, adds 1 and gives 0u, while addUInt(5u, -2)
     * gives 3u.
     */
    @JvmStatic fun addUInt(value1: kotlin.UInt, value2: Int): UInt = (value1.toInt() + value2).toUInt()

    /**
     * The SQL run is entry's text followed by selection, appended to whatever target already holds.
     * Placeholders are bound from selectionArgs, which may be null when there are none.
     */
    @JvmStatic fun queryBuilt(
        target: java.lang.StringBuilder,
        entry: EventRecorder.Entry,
        selection: String,
        db: SQLiteDatabase,
        selectionArgs: Array<String>?
    ): Cursor {
        target.append(entry)
        target.append(selection)
        // target is left holding the full SQL, so passing the same builder again appends a second
        // copy after it.
        return db.rawQuery(target.toString(), selectionArgs)
    }

    /**
     * The index is not checked here, so an index outside string throws from the indexing. The
     * predicate's result is returned unchanged, including null.
     */
    @JvmStatic fun mapChar(string: CharSequence, index: Int, predicate: (Char) -> Any?): Any? = predicate(string[index])

    /**
     * The unsigned-array variants below behave the same way for their element types.
     */
    @JvmStatic fun mapUByte(array: kotlin.UByteArray, index: Int, predicate: (kotlin.UByte) -> Any?): Any? = predicate(array[index])

    @JvmStatic fun mapUInt(array: kotlin.UIntArray, index: Int, predicate: (kotlin.UInt) -> Any?): Any? = predicate(array[index])

    @JvmStatic fun mapULong(array: kotlin.ULongArray, index: Int, predicate: (kotlin.ULong) -> Any?): Any? = predicate(array[index])

    @JvmStatic fun mapUShort(array: kotlin.UShortArray, index: Int, predicate: (kotlin.UShort) -> Any?): Any? = predicate(array[index])

    /**
     * prefix goes to the given queue first, then connectionReport goes to the PeriodicReceiver
     * singleton.
     */
    @JvmStatic fun reportToDeviceAndReceiver(testDataEventQueue: EventQueue, prefix: String, connectionReport: String) {
        testDataEventQueue.push(prefix)
        PeriodicReceiver.getInstance().push(connectionReport)
    }

    @JvmStatic fun checkNotNullPairs(
        first: String?,
        firstName: String,
        second: String?,
        secondName: String,
        third: String?,
        thirdName: String
    ) {
        // Only the first argument of each pair is checked. The second is used as the parameter
        // name in the exception message, so a null first is reported under the name in
        // firstName.
        Intrinsics.checkNotNullParameter(first, firstName)
        // The checks run in order and the first null throws, so if first and second are both null,
        // only firstName appears in the exception.
        Intrinsics.checkNotNullParameter(second, secondName)
        Intrinsics.checkNotNullParameter(third, thirdName)
    }

    /**
     * A null text counts as "null", four characters, so lengthPlus(null, 2) is 6.
     */
    @JvmStatic fun lengthPlus(text: String?, value: Int): Int = text.toString().length + value

    /**
     * Shifts position relative to basePosition, scales it and adds offset, e.g. (5 - 2) * 3 + 1 =
     * 10.
     */
    @JvmStatic fun scaledOffset(position: Float, basePosition: Float, scale: Float, offset: Float) = (position - basePosition) * scale + offset
    /**
     * With strokeWidth 4, position 2 and offset 10 this gives 8, and strokeScaleOffset gives 12. A
     * position of 0 yields an infinite or NaN float instead of an exception.
     */
    @JvmStatic fun strokeSubtract(paint: Paint, position: Float, offset: Float): Float = offset - paint.strokeWidth / position
    @JvmStatic fun strokeScaleOffset(paint: Paint, position: Float, offset: Float): Float = paint.strokeWidth / position + offset
    /**
     * categoryId follows message with no separator, so "count=" and 3 log "count=3" under tag.
     */
    @JvmStatic fun logWarningWithInt(message: String, categoryId: Int, tag: String) {
        Log.w(tag, message + categoryId)
    }

    @JvmStatic fun logWarningConcat(message: String, suffix: String, tag: String) {
        Log.w(tag, message + suffix)
    }

    /**
     * Any value already stored at key is replaced by the new empty list, which is also returned so
     * the caller can fill it in place.
     */
    @JvmStatic fun putNewList(target: LinkedHashMap<Any?, Any?>, key: Any?): ArrayList<Any?> {
        val newMutableList = ArrayList<Any?>()
        target[key] = newMutableList
        return newMutableList
    }

    @JvmStatic fun putNewListInMap(target: MutableMap<Any?, Any?>, key: Any?): ArrayList<Any?> {
        val newMutableList = ArrayList<Any?>()
        target[key] = newMutableList
        return newMutableList
    }

    /**
     * expectedLength only sizes the builder's initial capacity. The result is the plain three-part
     * join, never cut or padded, and a negative value throws NegativeArraySizeException.
     */
    @JvmStatic fun concatWithCapacity(expectedLength: Int, part1: String, part2: String, part3: String): String {
        val sb = StringBuilder(expectedLength)
        sb.append(part1)
        sb.append(part2)
        sb.append(part3)
        return sb.toString()
    }

    @JvmStatic fun appendExceptionLabel(target: RecyclerView, sb: StringBuilder): String {
        // Starts with a space and keeps whatever sb already held; the return value is all of sb.
        sb.append(" $target, adapter:${target.adapter}, layout:${target.layoutManager}, context:${target.context}")
        return sb.toString()
    }

    @JvmStatic fun concatInt(target: String, suffix: Int): String {
        val sb = StringBuilder()
        sb.append(target)
        sb.append(suffix)
        return sb.toString()
    }

    @JvmStatic fun concatIntSuffix(target: String, suffix: Int, end: String): String {
        val sb = StringBuilder()
        sb.append(target)
        sb.append(suffix)
        sb.append(end)
        return sb.toString()
    }

    @JvmStatic fun concatLong(target: String, suffix: Long): String {
        val sb = StringBuilder()
        sb.append(target)
        sb.append(suffix)
        return sb.toString()
    }

    /**
     * fragment is appended through its toString().
     */
    @JvmStatic fun concatFragment(target: String, fragment: Fragment, suffix: String): String {
        val sb = StringBuilder()
        sb.append(target)
        sb.append(fragment)
        sb.append(suffix)
        return sb.toString()
    }

    @JvmStatic fun concatTwo(target: String, suffix: String): String {
        val sb = StringBuilder()
        sb.append(target)
        sb.append(suffix)
        return sb.toString()
    }

    @JvmStatic fun concatThree(target: String, part1: String, part2: String): String {
        val sb = StringBuilder()
        sb.append(target)
        sb.append(part1)
        sb.append(part2)
        return sb.toString()
    }

    @JvmStatic fun appendIntAndString(target: java.lang.StringBuilder, value: Int, suffix: String): String {
        target.append(value)
        target.append(suffix)
        return target.toString()
    }

    @JvmStatic fun appendLongAndString(target: java.lang.StringBuilder, value: Long, suffix: String): String {
        target.append(value)
        target.append(suffix)
        return target.toString()
    }

    @JvmStatic fun appendTwo(target: java.lang.StringBuilder, first: String, second: String): String {
        target.append(first)
        target.append(second)
        return target.toString()
    }

    @JvmStatic fun appendPositionDescription(target: XmlPullParser, sb: StringBuilder, suffix: String): String {
        sb.append(target.positionDescription)
        // suffix is appended after the parser's position description.
        sb.append(suffix)
        return sb.toString()
    }

    @JvmStatic fun newBuilder(first: String): java.lang.StringBuilder {
        val sb = StringBuilder()
        sb.append(first)
        return sb
    }

    @JvmStatic fun newBuilderWithInt(value: String, first: Int, second: String): java.lang.StringBuilder {
        val sb = StringBuilder()
        sb.append(value)
        sb.append(first)
        sb.append(second)
        return sb
    }

    @JvmStatic fun newBuilderTwo(first: String, second: String): java.lang.StringBuilder {
        val sb = StringBuilder()
        sb.append(first)
        sb.append(second)
        return sb
    }
}
