package com.galdatix.wanderjoy

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

/**
 * Cleanup handed back from a DisposableEffect.
 */
class MainActivityAppUiLambdaLambdaInlinedOnDisposeClosure26x25x1(
    private val contextInlined: Context,
    private val receiverInlined: BroadcastReceiver,
) : DisposableEffectResult {

    /**
     * Unregisters the receiver with the same context it was registered on, so it stops receiving
     * broadcasts once the effect leaves composition.
     */
    override fun dispose() {
        contextInlined.unregisterReceiver(receiverInlined)
    }
}
