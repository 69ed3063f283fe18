/*
 * Reads the ping URL from an intent extra; a null intent or missing extra gives null.
 */
package com.lanlevio.basevpn.intent

import android.content.Intent

internal fun Intent?.parsePingUrl(): String? {
    return this?.getStringExtra("PING_URL_KEY")
}
