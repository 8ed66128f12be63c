package com.altafen.flashvpn.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.VpnService
import com.altafen.flashvpn.listener.VpnListener
import com.blankj.utilcode.util.PathUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import de.blinkt.openvpn.OpenVpnEngine
import java.io.File

/**
 * Joins MainActivity to the OpenVPN engine: connects to the server stored under "ServerPosition" with the
 * config that downloadOvpnFiles saved for it, and hands the engine's states to the listener.
 */
class VpnHelper(private val activity: Activity, private val listener: VpnListener) {

    /**
     * Held as one instance, so onPause removes the same object that onResume added.
     */
    private val stateListener = OpenVpnEngine.StateListener { listener.onStateChanged(it) }

    companion object {
        const val REQUEST_VPN_PERMISSION = 102

        /**
         * The config file of server position 1-5 in the app's files dir.
         */
        fun getFileName(position: Int): String {
            // For example, getFileName(3) is "server_3.ovpn". Tests build their paths with it.
            return "server_$position.ovpn"
        }
    }

    /**
     * Connects to the chosen server, after stopping a running connection; a config not there yet is
     * downloaded first.
     */
    fun newServer() {
        // State 0 is disconnected. Any other state is stopped before connecting again.
        if (OpenVpnEngine.state != 0) {
            stopVpn()
        }
        if (configFile() == null) {
            // After the download it checks again and recurses only if a config now exists. A
            // download that yields nothing ends in the toast, not a loop.
            downloadOvpnFiles {
                if (configFile() == null) {
                    ToastUtils.showShort("no server config")
                } else {
                    newServer()
                }
            }
            return
        }
        // The VPN permission is asked first; onActivityResult goes on once it is granted.
        val intent = VpnService.prepare(activity)
        if (intent != null) {
            activity.startActivityForResult(intent, REQUEST_VPN_PERMISSION)
        } else {
            connect()
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled request, or a result under another request code, leaves the VPN off.
        if (requestCode == REQUEST_VPN_PERMISSION && resultCode == Activity.RESULT_OK) {
            connect()
        }
    }

    private fun connect() {
        // If no config exists by now, nothing starts and no message is shown.
        configFile()?.let { OpenVpnEngine.start(it.readText()) }
    }

    /**
     * Position 0 (Recommend) takes the first server whose config is there.
     */
    private fun configFile(): File? {
        val position = SPUtils.getInstance().getInt("ServerPosition", 0)
        // A stored position of 3 tries only server_3.ovpn, while 0 tries 1 to 5 in order.
        val positions = if (position == 0) 1..5 else position..position
        return positions.map { File(PathUtils.getInternalAppFilesPath(), getFileName(it)) }
            .firstOrNull { it.exists() }
    }

    fun confirmDisconnect() {
        AlertDialog.Builder(activity)
            .setMessage("Disconnect the VPN?")
            .setPositiveButton("Disconnect") { _, _ -> stopVpn() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    fun stopVpn() {
        OpenVpnEngine.stop()
    }

    fun onResume() {
        OpenVpnEngine.addStateListener(stateListener)
        // The current state is pushed at once, because changes made while paused reached no
        // listener.
        listener.onStateChanged(OpenVpnEngine.state)
    }

    fun onPause() {
        OpenVpnEngine.removeStateListener(stateListener)
    }
}
