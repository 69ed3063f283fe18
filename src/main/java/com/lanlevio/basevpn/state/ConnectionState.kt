package com.lanlevio.basevpn.state

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The VPN connection's state as bound clients see it (a parcelable for AIDL).
 */
@Parcelize
enum class ConnectionState : Parcelable {
    /**
     * Bound clients read these over AIDL; both sides need the same set of constants.
     */
    CONNECTED,
    CONNECTING,
    DISCONNECTING,
    NEED_PERMISSION,
    DISCONNECTED,
    READY,
    UNKNOWN,
}
