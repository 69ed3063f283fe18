/*
 * Reads the allowed applications array from an intent extra; a null intent or missing extra gives
 * null.
 */
package com.lanlevio.basevpn.intent

import android.content.Intent

internal fun Intent?.parseAllowedApplications(): Array<String>? {
    return this?.getStringArrayExtra("ALLOWED_APPS_KEY")
}
