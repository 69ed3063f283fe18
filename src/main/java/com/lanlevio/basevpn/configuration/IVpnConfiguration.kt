package com.lanlevio.basevpn.configuration

import android.os.Parcelable

/**
 * A VPN configuration handed to the service in its start intent.
 */
interface IVpnConfiguration : Parcelable
