/*
 * Loads recent call-log entries into one in-memory list that the whole app shares, and publishes
 * the list's size as a state flow along with the time of the last load that added something.
 * getCalls checks that the app is the default dialer and holds READ_CALL_LOG. It then builds a
 * Bundle of query arguments (optional date filter, row limit, newest first) and reads the call log
 * provider. A zero age is a full reload that clears the list first; any other age keeps the list,
 * appends entries whose hash is new, and re-sorts by date.
 */
package ru.ixsarix.wearcalls

import android.Manifest
import android.content.ContentResolver
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.CallLog
import androidx.core.os.bundleOf
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.ixsarix.lib.Platform
import java.util.Date

object CallLogManager {

    private val logger = AppLogger("CallLog.Man")
    private val context by lazy { AppApp.instance.applicationContext }

    private val _calls = mutableListOf<CallInfo>()
    /**
     * Returns the backing list itself under a read-only type, so readers see each later change
     * that getCalls makes.
     */
    val calls: List<CallInfo> get() = _calls

    private var _callsCount = MutableStateFlow(0)
    val callsCount: StateFlow<Int> = _callsCount.asStateFlow()

    /**
     * Wall-clock milliseconds of the last getCalls that added at least one entry; 0 means none yet
     * or reset by clearUpdated.
     */
    private var callsUpdated = 0L
    fun clearUpdated() {
        callsUpdated = 0L
    }

    /**
     * Example: if callsUpdated was set 90000 ms ago, this returns 1.5 minutes; a value of 0
     * returns INFINITE.
     */
    fun getUpdateAge(): Duration =
        if (callsUpdated == 0L) Duration.INFINITE
        else (System.currentTimeMillis() - callsUpdated).toDuration(DurationUnit.MILLISECONDS)

    val hasCallLogPermission: Boolean
        get() = (context.checkSelfPermission(Manifest.permission.READ_CALL_LOG)
                == PackageManager.PERMISSION_GRANTED)

    /**
     * Returns how many new entries were added, or -1 when the app is not the default dialer, lacks
     * the permission, or gets a null cursor. Duration.INFINITE skips the date filter like ZERO
     * does, but it does not clear the list.
     */
    fun getCalls(src: String, age: Duration = Duration.ZERO, limit: Int = 10): Int {
        logger.i("getCalls[$src]: age=$age limit=$limit")

        if (!Platform.isDefaultDialer(context)) {
            logger.w("  x: is not default dialer")
            return -1
        }

        if (!hasCallLogPermission) {
            logger.w("  x: no read call log permission")
            return -1
        }

        val colIds = arrayOf(
            CallLog.Calls._ID,
            CallLog.Calls.NUMBER,
            CallLog.Calls.TYPE,
            CallLog.Calls.DATE,
            CallLog.Calls.DURATION,
            CallLog.Calls.MISSED_REASON,
            CallLog.Calls.BLOCK_REASON,
            CallLog.Calls.CALL_SCREENING_APP_NAME,
        )

        val projection: Bundle = bundleOf()

        // only calls newer than the given age, unless age is zero or infinite
        var selections: String? = null
        var selectionArgs: Array<String>? = null
        // Example: age 10 minutes at now = 1000000000 ms gives the argument "999400000", so only
        // rows with DATE >= 999400000 match.
        if (age != Duration.ZERO && age != Duration.INFINITE) {
            selections = CallLog.Calls.DATE + " >= ?"
            val callsDataLimit = (System.currentTimeMillis()
                    - age.inWholeMilliseconds).toString()
            selectionArgs = arrayOf(callsDataLimit)
        }
        // When there is no filter, both the selection and its arguments are stored as null.
        projection.putString(
            ContentResolver.QUERY_ARG_SQL_SELECTION,
            selections
        )
        projection.putStringArray(
            ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,
            selectionArgs
        )

        // The provider returns at most limit rows, and the loop below also stops once limit new
        // entries are counted.
        projection.putString(
            ContentResolver.QUERY_ARG_SQL_LIMIT,
            limit.toString()
        )

        // Newest first, so the row limit keeps the most recent calls.
        projection.putStringArray(
            ContentResolver.QUERY_ARG_SORT_COLUMNS,
            arrayOf(
                CallLog.Calls.DATE,
            )
        )
        projection.putInt(
            ContentResolver.QUERY_ARG_SORT_DIRECTION,
            ContentResolver.QUERY_SORT_DIRECTION_DESCENDING
        )

        val cursor = context.contentResolver.query(
            CallLog.Calls.CONTENT_URI,
            colIds,
            projection,
            null
        )
        if (cursor == null) {
            logger.e("x: cursor is null")
            return -1
        }

        // Clearing happens only after a cursor is obtained, so a failed query leaves the previous
        // list in place.
        val firstLoad = (age == Duration.ZERO)
        if (firstLoad) {
            _calls.clear()
        }
        var count = 0
        // use closes the cursor on normal exit, on break and on exception.
        cursor.use {
            val colNumber = cursor.getColumnIndex(CallLog.Calls.NUMBER)
            val colType = cursor.getColumnIndex(CallLog.Calls.TYPE)
            val colDate = cursor.getColumnIndex(CallLog.Calls.DATE)
            val colDuration = cursor.getColumnIndex(CallLog.Calls.DURATION)
            val colMissedReason = cursor.getColumnIndex(CallLog.Calls.MISSED_REASON)
            val colBlockReason = cursor.getColumnIndex(CallLog.Calls.BLOCK_REASON)
            val colScreeningAppIndex = cursor.getColumnIndex(CallLog.Calls.CALL_SCREENING_APP_NAME)

            while (cursor.moveToNext()) {
                val number = cursor.getString(colNumber)!!
                val typeId = cursor.getInt(colType)
                val callType = CallInfo.Type.fromInt(typeId)
                val dateMs = cursor.getLong(colDate)
                val callDate = Date(dateMs)
                val duration = cursor.getInt(colDuration)
                val contact = ContactsManager.getContactByPhone(number)
                val missedReason = cursor.getLong(colMissedReason)
                val blockReason = cursor.getLong(colBlockReason)
                val screeningAppName = cursor.getString(colScreeningAppIndex) ?: ""

                val info = CallInfo(
                    number, callType, callDate, duration,
                    missedReason, blockReason, screeningAppName,
                    contact
                )
                // An entry whose hash matches one already held is skipped, so overlapping
                // incremental queries add no duplicates.
                val isSame = _calls.find { it.hash == info.hash }
                if (isSame == null) {
                    _calls.add(info)
                    logger.i("+ $info")
                    count++
                } else {
                    logger.i("x $info")
                }
                // Only newly added entries count toward the limit; skipped duplicates do not.
                if (count >= limit) {
                    logger.i("x limit exceeded")
                    break
                }
            }
        }
        logger.i("  -> $count calls retrieved, total ${_calls.size}")
        // The count flow follows the list, which a full reload that found nothing has emptied; the
        // update time changes only when something was added.
        _callsCount.value = _calls.size
        if (count > 0) {
            callsUpdated = System.currentTimeMillis()

            // A full reload already arrives in date order, but incremental entries are appended at
            // the end and need the re-sort.
            if (!firstLoad) {
                _calls.sortByDescending { it.date }
            }
        }
        return count
    }
}
