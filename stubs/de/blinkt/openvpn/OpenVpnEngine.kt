// Stand-in for the OpenVPN engine (ics-openvpn): its tunnel needs a VPN device, which is not here. It takes a
// config's text and reports the states a tunnel would go through: 0 disconnected, 1 connecting, 2 connected.
package de.blinkt.openvpn

import android.os.Handler
import android.os.Looper

object OpenVpnEngine {
    fun interface StateListener {
        fun onStateChanged(state: Int)
    }

    var state = 0
        private set
    private val listeners = mutableSetOf<StateListener>()
    private val handler = Handler(Looper.getMainLooper())

    fun addStateListener(listener: StateListener) = listeners.add(listener)

    fun removeStateListener(listener: StateListener) = listeners.remove(listener)

    /** A config with no remote server ends disconnected; otherwise the tunnel comes up on the main thread. */
    fun start(config: String) {
        if (config.lines().none { it.trim().startsWith("remote ") }) return report(0)
        report(1)
        handler.post { if (state == 1) report(2) }
    }

    fun stop() = report(0)

    private fun report(state: Int) {
        this.state = state
        listeners.toList().forEach { it.onStateChanged(state) }
    }
}
