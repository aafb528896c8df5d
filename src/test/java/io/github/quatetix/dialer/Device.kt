/*
 * Sets up the Robolectric device that the tests run against. It registers the stub contacts and
 * call-log providers at the real authorities, grants permissions and the dialer role, and inserts
 * contact and call rows through the app's content resolver. Tests call these in their @Before
 * steps, so each test starts from the state it builds.
 */
package io.github.quatetix.dialer

import android.Manifest
import android.app.role.RoleManager
import android.content.ContentValues
import android.provider.CallLog
import android.provider.ContactsContract
import android.telecom.TelecomManager
import io.github.quatetix.stubs.CallLogStub
import io.github.quatetix.stubs.ContactsStub
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The phone that the tests and the start run on: the stubs' providers, access, and rows of their own. */
object Device {
    /**
     * A getter, so each use reads the application of the running test rather than one kept from an
     * earlier test.
     */
    val app get() = RuntimeEnvironment.getApplication()

    /**
     * Queries on ContactsContract and CallLog URIs reach the stubs only once these are registered;
     * a test that needs another provider registers it at the same authority.
     */
    fun providers() {
        Robolectric.setupContentProvider(ContactsStub::class.java, ContactsContract.AUTHORITY)
        Robolectric.setupContentProvider(CallLogStub::class.java, CallLog.AUTHORITY)
    }

    fun allow(vararg permissions: String) {
        shadowOf(app).grantPermissions(*permissions)
        // Robolectric's Telecom keeps its own flag for CALL_PHONE.
        if (Manifest.permission.CALL_PHONE in permissions) telecom.setCallPhonePermission(true)
    }

    val telecom get() = shadowOf(app.getSystemService(TelecomManager::class.java))

    fun makeDefault() = shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_DIALER)

    /** The phone of a user who made Aurora the default dialer and allowed all it asks for. */
    fun allowAll() {
        providers()
        makeDefault()
        allow(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE)
    }

    /**
     * Inserts one phone row under raw column names: data1 holds the number and data2 the phone
     * type, where 2 is mobile. Rows that share an id form one contact with several numbers, and
     * the lookup key is lookup- plus the id.
     */
    fun contact(id: Long, name: String, number: String, starred: Boolean = false, type: Int = 2) {
        app.contentResolver.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContentValues().apply {
            put("contact_id", id); put("lookup", "lookup-$id"); put("display_name", name)
            put("data1", number); put("data2", type); put("starred", if (starred) 1 else 0)
        })
    }

    /**
     * Inserts one call-log row with a fixed 65-second duration; name fills the cached-name column.
     */
    fun call(number: String, type: Int, date: Long, presentation: Int = CallLog.Calls.PRESENTATION_ALLOWED, name: String? = null) {
        app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
            put(CallLog.Calls.NUMBER, number); put(CallLog.Calls.TYPE, type); put(CallLog.Calls.DATE, date)
            put(CallLog.Calls.DURATION, 65L); put(CallLog.Calls.NUMBER_PRESENTATION, presentation); put(CallLog.Calls.CACHED_NAME, name)
        })
    }
}
