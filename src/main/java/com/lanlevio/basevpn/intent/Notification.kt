/*
 * Reads the notification class name from an intent extra; a null intent or missing extra gives
 * null.
 */
package com.lanlevio.basevpn.intent

import android.content.Intent

internal fun Intent?.parseNotificationClass(): String? {
    return this?.getStringExtra("NOTIFICATION_CLASS_KEY")
}
