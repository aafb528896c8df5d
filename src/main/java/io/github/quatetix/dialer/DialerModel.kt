/*
 * Loads the contact and recent-call lists the dialer shows and exposes them as a PhoneState flow.
 * search resets the page size and more enlarges it, and both then call refresh. refresh re-checks
 * permissions and default-dialer status, publishes a loading state, then queries PhoneData on the
 * IO dispatcher. Each refresh cancels the previous query and coroutine, so only the newest request
 * writes its result.
 */
package io.github.quatetix.dialer

import android.Manifest
import android.app.Application
import android.os.CancellationSignal
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DialerModel(application: Application) : AndroidViewModel(application) {
    private val mutable = MutableStateFlow(PhoneState())
    val state: StateFlow<PhoneState> = mutable.asStateFlow()
    private val data = PhoneData(application)
    private var job: Job? = null
    private var cancellation: CancellationSignal? = null

    fun search(value: String) {
        // A new query starts again at 200 rows, and each more call adds 200, e.g. 200, then 400,
        // then 600.
        mutable.value = mutable.value.copy(query = value, limit = 200)
        refresh()
    }

    fun more() {
        mutable.value = mutable.value.copy(limit = mutable.value.limit + 200)
        refresh()
    }

    fun refresh() {
        // Cancelling both the signal and the job stops the old query and keeps its late result
        // from overwriting newer state.
        cancellation?.cancel()
        job?.cancel()
        val signal = CancellationSignal()
        cancellation = signal
        val current = mutable.value
        val application = getApplication<Application>()
        // Recents count as allowed only when the app is the default dialer and also holds the
        // call-log permission.
        val next = current.copy(
            contactsAllowed = application.granted(Manifest.permission.READ_CONTACTS),
            recentsAllowed = application.isDefaultDialer() && application.granted(Manifest.permission.READ_CALL_LOG),
            default = application.isDefaultDialer(),
            loading = true,
            error = null,
            incomingAccess = IncomingCallAccess.read(application),
        )
        mutable.value = next
        job = viewModelScope.launch {
            try {
                val (contacts, recents) = withContext(Dispatchers.IO) {
                    data.contacts(next.query, next.limit, signal) to
                        data.recents(next.limit, signal)
                }
                mutable.value = next.copy(contacts = contacts, recents = recents, loading = false)
            } catch (error: CancellationException) {
                throw error
            } catch (error: SecurityException) {
                mutable.value = next.copy(contacts = emptyList(), recents = emptyList(), loading = false,
                    error = "Access changed. Enable contacts or call history in Settings.")
            } catch (error: RuntimeException) {
                // Other failures keep the previous lists and only clear the loading flag.
                mutable.value = next.copy(loading = false, error = "Could not read phone data. Try Refresh.")
            }
        }
    }

    override fun onCleared() {
        cancellation?.cancel()
        super.onCleared()
    }
}
