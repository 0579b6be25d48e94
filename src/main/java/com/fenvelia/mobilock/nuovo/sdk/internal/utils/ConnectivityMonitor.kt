package com.fenvelia.mobilock.nuovo.sdk.internal.utils

import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import result.ConnectivityEvent

/**
 * Keeps the last known connectivity state: the network as the system reports it, corrected by the
 * outcome of the SDK's own requests and pages. State changes can be posted as a sticky
 * [ConnectivityEvent].
 */
object ConnectivityMonitor {

    enum class ConnectivityState {
        UNKNOWN,
        CONNECTED,
        DISCONNECTED
    }

    @Volatile
    private var state = ConnectivityState.UNKNOWN

    /**
     * Until something has been recorded the state is read from the system.
     */
    fun currentState(): ConnectivityState {
        if (state == ConnectivityState.UNKNOWN) {
            return if (isConnected()) ConnectivityState.CONNECTED else ConnectivityState.DISCONNECTED
        }
        return state
    }

    fun isConnected(): Boolean {
        return DeviceUtils.isNetworkConnected(Nuovo.instance().context())
    }

    fun isOnline(): Boolean = isConnected()

    val isDisconnected: Boolean
        get() = !isConnected()

    fun markOnline(notify: Boolean) {
        updateState(ConnectivityState.CONNECTED, notify)
    }

    fun markOffline(notify: Boolean) {
        updateState(ConnectivityState.DISCONNECTED, notify)
    }

    fun onRequestSuccess() {
        updateState(ConnectivityState.CONNECTED, true)
    }

    fun onRequestFailure() {
        updateState(ConnectivityState.DISCONNECTED, true)
    }

    private fun updateState(newState: ConnectivityState, notify: Boolean) {
        val changed = state != newState
        state = newState
        if (notify && changed) {
            try {
                Nuovo.instance().bus().postSticky(ConnectivityEvent())
            } catch (e: Exception) {
                AppLogger.w("Unable to post the connectivity event %s", e)
            }
        }
    }
}
