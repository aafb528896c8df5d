/*
 * Reads contacts and call history from the system content providers. contacts merges phone rows
 * into one entry per contact. recents reads call log rows and, when contacts may be read, replaces
 * each callable number's name and label through lookup. contacts and recents return an empty list
 * when a needed permission or the dialer role is missing, and every query takes the caller's
 * CancellationSignal.
 */
package io.github.quatetix.dialer

import android.Manifest
import android.app.role.RoleManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.CancellationSignal
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.PhoneLookup
import android.net.Uri
import android.telephony.PhoneNumberUtils

import androidx.core.content.ContextCompat

import io.github.quatetix.shared.ContactLabels

class PhoneData(private val context: Context) {
    /**
     * Rows come one per phone number in localized sort order, so a contact can span several rows;
     * they are merged by id in first-seen order.
     */
    fun contacts(query: String, limit: Int, cancellation: CancellationSignal? = null): List<PhoneContact> {
        if (!context.granted(Manifest.permission.READ_CONTACTS)) return emptyList()
        // A blank query lists every phone row; otherwise the trimmed, encoded text is filtered by
        // the provider.
        val uri = if (query.isBlank()) ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        else Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(query.trim()))
        val columns = arrayOf(Phone.CONTACT_ID, Phone.LOOKUP_KEY, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.STARRED)
        val byId = linkedMapOf<Long, PhoneContact>()
        context.contentResolver.query(uri, columns, null, null, "${Phone.SORT_KEY_PRIMARY} COLLATE LOCALIZED ASC", cancellation)?.use {
            while (it.moveToNext()) {
                val id = it.getLong(0)
                // limit counts contacts, not rows: numbers of an already seen contact still merge,
                // and the first new contact past the cap ends the loop. With limit 2 and rows A,
                // B, A, C, both A numbers are kept and C stops it.
                if (id !in byId && byId.size >= limit) break
                val number = it.getString(3).orEmpty()
                // distinct drops a repeated number for one contact; a contact without a display
                // name takes its number as its name.
                byId[id] = byId[id]?.let { contact ->
                    contact.copy(numbers = (contact.numbers + number).distinct())
                } ?: PhoneContact(
                    id = id,
                    lookup = it.getString(1).orEmpty(),
                    name = it.getString(2).orEmpty().ifBlank { number },
                    numbers = listOf(number),
                    starred = it.getInt(4) != 0,
                )
            }
        }
        return byId.values.toList()
    }

    fun recents(limit: Int, cancellation: CancellationSignal? = null): List<RecentCall> {
        if (!context.isDefaultDialer() || !context.granted(Manifest.permission.READ_CALL_LOG)) return emptyList()
        val recents = mutableListOf<RecentCall>()
        // The provider is asked for at most limit rows, and the loop below enforces the same cap.
        val uri = CallLog.Calls.CONTENT_URI.buildUpon().appendQueryParameter("limit", limit.toString()).build()
        val columns = arrayOf(
            CallLog.Calls._ID,
            CallLog.Calls.CACHED_NAME,
            CallLog.Calls.NUMBER,
            CallLog.Calls.TYPE,
            CallLog.Calls.DATE,
            CallLog.Calls.DURATION,
            CallLog.Calls.NUMBER_PRESENTATION,
            CallLog.Calls.CACHED_NUMBER_TYPE,
            CallLog.Calls.CACHED_NUMBER_LABEL,
            CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME,
            CallLog.Calls.PHONE_ACCOUNT_ID,
        )
        context.contentResolver.query(uri, columns, null, null, "${CallLog.Calls.DATE} DESC, ${CallLog.Calls._ID} DESC", cancellation)?.use {
            while (it.moveToNext() && recents.size < limit) {
                cancellation?.throwIfCanceled()
                // Name, number and label are only shown when the caller allowed presentation
                val shown = it.getInt(6) == CallLog.Calls.PRESENTATION_ALLOWED
                // A null cached type gives an empty label; otherwise the type and custom label
                // become text passed through ContactLabels.display.
                val label = if (it.isNull(7)) ""
                else ContactLabels.display(
                    ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.resources, it.getInt(7), it.getString(8)).toString()
                )
                // account joins component name and account id with a colon, with null parts
                // becoming empty strings.
                recents += RecentCall(
                    id = it.getLong(0),
                    name = (if (shown) it.getString(1) else "").orEmpty(),
                    number = (if (shown) it.getString(2) else "").orEmpty(),
                    type = it.getInt(3),
                    date = it.getLong(4),
                    duration = it.getLong(5),
                    presentation = it.getInt(6),
                    label = if (shown) label else "",
                    account = "${it.getString(9).orEmpty()}:${it.getString(10).orEmpty()}",
                )
            }
        }
        // Without contacts permission, the call log's cached names and labels are returned as
        // read.
        if (!context.granted(Manifest.permission.READ_CONTACTS)) return recents
        // Cache keyed by normalized number; misses are stored as null, and the key check keeps
        // them from being looked up again, so each distinct number costs one query.
        val matches = hashMapOf<String, Pair<PhoneContact, String>?>()
        return recents.map { call ->
            cancellation?.throwIfCanceled()
            // Non-callable entries keep their call log data; callable ones take name, label and
            // contact from the lookup, which blanks them when nothing matches.
            if (!call.callable) call
            else {
                val key = PhoneNumberUtils.normalizeNumber(call.number)
                if (key !in matches) matches[key] = lookup(call.number, cancellation)
                val match = matches[key]
                call.copy(
                    name = match?.first?.name.orEmpty(),
                    label = match?.second.orEmpty(),
                    contact = match?.first,
                )
            }
        }
    }

    /**
     * Returns the lowest-id matching contact with its saved number and a display label for the
     * number type, or null when nothing matches.
     */
    private fun lookup(number: String, cancellation: CancellationSignal?): Pair<PhoneContact, String>? {
        val uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        val columns = arrayOf(
            PhoneLookup._ID,
            PhoneLookup.LOOKUP_KEY,
            PhoneLookup.DISPLAY_NAME_PRIMARY,
            PhoneLookup.TYPE,
            PhoneLookup.LABEL,
            PhoneLookup.NUMBER,
            PhoneLookup.STARRED,
        )
        return context.contentResolver.query(uri, columns, null, null, "${PhoneLookup._ID} ASC", cancellation)?.use {
            if (!it.moveToFirst()) return null
            val savedNumber = it.getString(5).orEmpty()
            val label = ContactLabels.display(ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.resources, it.getInt(3), it.getString(4)).toString())
            PhoneContact(
                it.getLong(0),
                it.getString(1).orEmpty(),
                it.getString(2).orEmpty(),
                listOf(savedNumber),
                it.getInt(6) != 0,
            ) to label
        }
    }
}

/**
 * True only when this app currently holds the permission.
 */
fun Context.granted(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/**
 * recents requires this role before touching the call log.
 */
fun Context.isDefaultDialer(): Boolean =
    getSystemService(RoleManager::class.java).isRoleHeld(RoleManager.ROLE_DIALER)
