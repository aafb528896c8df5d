/*
 * Plays Telecom's part for in-call tests: bind creates AuroraInCallService with Robolectric and
 * plants a hidden Phone in its mPhone field, call builds hidden Call objects, and update moves a
 * call to a new state. Phone and every Call talk back through a proxy of IInCallAdapter that
 * records each method the app invokes as a line in requests. bind clears requests, so a test binds
 * before making calls; ids only grows, so every call gets a distinct id across tests.
 */
package io.github.quatetix.dialer

import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.telecom.Call
import android.telecom.DisconnectCause
import android.telecom.InCallAdapter
import android.telecom.Phone
import android.telecom.TelecomManager
import com.android.internal.telecom.IInCallAdapter
import java.lang.reflect.Proxy
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/** Telecom's side in the tests: binds the service and makes calls whose requests land in `requests`. */
object Telecom {
    /** What the app asked of Telecom: the request's name and its arguments after the call id. */
    val requests = mutableListOf<String>()
    private var ids = 0

    /**
     * The getter builds a new proxy on each read. Object methods are answered locally; any other,
     * such as answerCall("tc-1", 0), is stored as "answerCall 0" with the leading id dropped and
     * returns null, which suits the adapter's void methods.
     */
    private val adapter get() = InCallAdapter(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IInCallAdapter::class.java)) { _, method, args ->
        when (method.name) {
            "hashCode" -> 0
            "equals" -> false
            "toString" -> "adapter"
            else -> { requests += (listOf(method.name) + args.orEmpty().drop(if (args?.firstOrNull() is String) 1 else 0)).joinToString(" "); null }
        }
    } as IInCallAdapter)

    fun bind(): AuroraInCallService {
        requests.clear()
        val service = Robolectric.buildService(AuroraInCallService::class.java).create().get()
        // Phone and Call have no public constructors, so ReflectionHelpers calls the hidden ones
        // with the recording adapter and the app's package name.
        val phone = ReflectionHelpers.callConstructor(Phone::class.java, from(InCallAdapter::class.java, adapter),
            from(String::class.java, Device.app.packageName), from(Int::class.javaPrimitiveType, 35))
        ReflectionHelpers.setField(service, "mPhone", phone)
        return service
    }

    fun call(
        state: Int,
        number: String? = "5550100",
        capabilities: Int = 0,
        presentation: Int = TelecomManager.PRESENTATION_ALLOWED,
        extras: Bundle? = null,
        details: CallDetailsBuilder.() -> Unit = {},
    ): Call {
        // The call gets a null Phone, and its id comes from ids, giving "tc-1", "tc-2" and so on.
        val call = ReflectionHelpers.callConstructor(Call::class.java, from(Phone::class.java, null), from(String::class.java, "tc-${++ids}"),
            from(InCallAdapter::class.java, adapter), from(String::class.java, Device.app.packageName), from(Int::class.javaPrimitiveType, 35))
        // A null number gives a null handle. The caller's details run last, so they can override
        // the handle, extras or the UNKNOWN disconnect cause.
        update(call, state, details = {
            setHandle(number?.let { Uri.fromParts("tel", it, null) }).setExtras(extras).setDisconnectCause(DisconnectCause(DisconnectCause.UNKNOWN))
            details()
        }, capabilities = capabilities, presentation = presentation)
        return call
    }

    /** Telecom changes the call and tells the app. */
    fun update(call: Call, state: Int, capabilities: Int? = null, presentation: Int? = null, details: CallDetailsBuilder.() -> Unit = {}) {
        val old = call.details
        // A new call has no details, so it starts from an empty builder; an existing one copies
        // its old details and changes only the state and what details sets.
        val next = (if (old == null) CallDetailsBuilder.newBuilder() else CallDetailsBuilder.newBuilder(old)).setState(state).apply(details).build()
        // The two fields are written after build; a null argument keeps the old value, and a new
        // call falls back to PRESENTATION_ALLOWED and no capabilities.
        ReflectionHelpers.setField(next, "mHandlePresentation", presentation ?: old?.handlePresentation ?: TelecomManager.PRESENTATION_ALLOWED)
        ReflectionHelpers.setField(next, "mCallCapabilities", capabilities ?: old?.callCapabilities ?: 0)
        shadowOf(call).setState(state)
        shadowOf(call).setDetails(next)
        // Callbacks fire only for a call that already had details; a newly made call is set up
        // silently.
        if (old != null) { shadowOf(call).triggerDetailsChanged(next); shadowOf(call).triggerStateChanged(state) }
        // Idling the main looper runs the queued callbacks, so the app's listeners have run before
        // update returns.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
