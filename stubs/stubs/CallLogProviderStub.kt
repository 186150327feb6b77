/*
 * Stand-in for Android's call-log provider (authority call_log), which a watch has and Robolectric
 * has not. It keeps the calls in a real SQLite database, takes new calls as the telephony system
 * writes them, and answers CallLogManager's query with its Bundle arguments: SQL selection and
 * arguments, sort columns and direction, limit.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.provider.CallLog.Calls

class CallLogProviderStub : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE calls (${Calls._ID} INTEGER PRIMARY KEY AUTOINCREMENT, ${Calls.NUMBER} TEXT," +
                " ${Calls.TYPE} INTEGER, ${Calls.DATE} INTEGER, ${Calls.DURATION} INTEGER," +
                " ${Calls.MISSED_REASON} INTEGER NOT NULL DEFAULT 0, ${Calls.BLOCK_REASON} INTEGER NOT NULL DEFAULT 0," +
                " ${Calls.CALL_SCREENING_APP_NAME} TEXT)")
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, cancellationSignal: CancellationSignal?): Cursor {
        val args = queryArgs ?: Bundle.EMPTY
        val direction = if (args.getInt(ContentResolver.QUERY_ARG_SORT_DIRECTION) ==
            ContentResolver.QUERY_SORT_DIRECTION_DESCENDING) "DESC" else "ASC"
        val order = args.getStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS)?.joinToString { "$it $direction" }
        return db.query("calls", projection, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
            args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), null, null, order,
            args.getString(ContentResolver.QUERY_ARG_SQL_LIMIT))
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor = db.query("calls", projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(Calls.CONTENT_URI, db.insert("calls", null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun getType(uri: Uri): String? = null
}
