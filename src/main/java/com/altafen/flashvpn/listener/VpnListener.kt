package com.altafen.flashvpn.listener

/**
 * What VpnHelper tells about the connection: state 0 disconnected, 1 connecting, 2 connected.
 */
interface VpnListener {
    fun onStateChanged(state: Int)

    /**
     * All four arrive as display text, and any of them may be null.
     */
    fun updateConnectionStatus(
        duration: String?,
        lastPacketReceive: String?,
        byteIn: String?,
        byteOut: String?
    )
}
