// Stand-in: Robolectric has no contacts or call-log provider. These small providers keep the rows
// inserted into them and answer the queries that PhoneData makes; compiled for tests and the start.
package io.github.quatetix.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils

/** Keeps inserted rows in memory and answers a query with the asked columns, order and limit. */
abstract class RowsProvider : ContentProvider() {
    private val rows = mutableListOf<ContentValues>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values).apply { if (!containsKey("_id")) put("_id", rows.size + 1L) }
        rows += row
        return ContentUris.withAppendedId(uri, row.getAsLong("_id"))
    }

    /** The rows that the URI selects. */
    protected abstract fun select(uri: Uri, rows: List<ContentValues>): List<ContentValues>

    /** The stored column behind a column name of the query. */
    protected open fun column(name: String) = name

    /**
     * The query ignores selection and selectionArgs and returns every row the URI picks, whereas
     * the real contacts and call-log providers apply the WHERE clause.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        // "a COLLATE LOCALIZED ASC, b DESC": text compares without case, as the localized collation does.
        val order = sortOrder.orEmpty().split(',').filter(String::isNotBlank).map { term ->
            val words = term.trim().split(Regex("\\s+"))
            val by = compareBy<ContentValues> { row -> row.get(column(words[0])).let { if (it is String) it.lowercase() else it as Comparable<*>? } }
            if (words.last().equals("DESC", ignoreCase = true)) by.reversed() else by
        }
        val limit = uri.getQueryParameter("limit")?.toInt() ?: Int.MAX_VALUE
        val columns = projection ?: rows.firstOrNull()?.keySet()?.toTypedArray() ?: emptyArray()
        return MatrixCursor(columns).apply {
            select(uri, rows).sortedWith { a, b -> order.firstNotNullOfOrNull { it.compare(a, b).takeIf { c -> c != 0 } } ?: 0 }
                .take(limit).forEach { row -> addRow(columns.map { row.get(column(it)) }) }
        }
    }

    /**
     * getType gives null here, whereas the real providers give the URI's MIME type.
     */
    override fun getType(uri: Uri): String? = null
    /**
     * delete and update change nothing and report 0 rows, whereas the real providers remove or
     * change the matching rows.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}

/**
 * Contacts: one row a phone number (contact_id, lookup, display_name, data1 the number, data2 the
 * type, data3 the label, starred), inserted at Phone.CONTENT_URI.
 */
class ContactsStub : RowsProvider() {
    override fun select(uri: Uri, rows: List<ContentValues>): List<ContentValues> {
        val filter = uri.lastPathSegment.orEmpty()
        return when {
            // PhoneLookup: the number compared as dialled digits.
            uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString()) ->
                rows.filter { PhoneNumberUtils.compare(it.getAsString("data1"), filter) }
            uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI.toString()) ->
                rows.filter { it.getAsString("display_name").orEmpty().contains(filter, true) || it.getAsString("data1").orEmpty().contains(filter) }
            else -> rows
        }
    }

    // PhoneLookup's columns and the sort key name the Phone row's columns.
    private val columns = mapOf(
        ContactsContract.PhoneLookup._ID to "contact_id",
        ContactsContract.PhoneLookup.TYPE to "data2",
        ContactsContract.PhoneLookup.LABEL to "data3",
        ContactsContract.PhoneLookup.NUMBER to "data1",
        "sort_key" to "display_name",
    )

    override fun column(name: String) = columns[name] ?: name
}

/** The call log: rows of CallLog.Calls columns, inserted at CallLog.Calls.CONTENT_URI. */
class CallLogStub : RowsProvider() {
    override fun select(uri: Uri, rows: List<ContentValues>) = rows
}
