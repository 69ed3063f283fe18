package com.galdatix.wanderjoy

/**
 * Zero-argument action bound to a MainViewModel; invoke forwards to clearDebugLog.
 */
internal class ClearDebugLogAction(private val viewModel: MainViewModel) {
    public fun invoke() {
        viewModel.clearDebugLog()
    }
}
