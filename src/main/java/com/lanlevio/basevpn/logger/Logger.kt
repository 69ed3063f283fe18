/*
 * Sends every debug message to Android's log under the one tag given at construction.
 */
package com.lanlevio.basevpn.logger

import android.util.Log

internal class Logger(private val tag: String) {
    fun d(msg: String) {
        Log.d(tag, msg)
    }
}
