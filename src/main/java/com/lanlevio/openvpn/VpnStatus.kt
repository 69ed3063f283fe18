package com.lanlevio.openvpn

import android.util.Log

/**
 * Where the OpenVPN core's log lines go: logcat, under the tag VpnStatus.
 */
object VpnStatus {
    private const val TAG = "VpnStatus"

    fun log(message: String?) {
        // Null lines are dropped, since Log.i does not accept a null message.
        if (message != null) Log.i(TAG, message)
    }
}
