/*
 * Unregisters the given broadcast receiver from its context when the owning DisposableEffect is
 * disposed.
 */
package com.galdatix.wanderjoy

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

class UnregisterReceiverOnDispose(
    private val context: Context,
    private val receiver: BroadcastReceiver,
) : DisposableEffectResult {

    override fun dispose() {
        context.unregisterReceiver(receiver)
    }
}
