package com.galdatix.wanderjoy

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Passes OpenVPN process events and timer expiry broadcasts on to the ViewModel.
 *
 * @property viewModel Handles state updates.
 */
class AppEventReceiver(private val viewModel: MainViewModel) : BroadcastReceiver() {
    /**
     * Intents whose action matches neither case are ignored, so adding a broadcast also needs a
     * branch here.
     */
    override fun onReceive(ctx: Context, intent: Intent?) {
        // A null intent carries no action, so it is dropped.
        if (intent == null) return
        when (intent.action) {
            OpenVpnProcessProbeService.ACTION_OPENVPN_EVENT -> {
                // A missing event name is logged as "unknown"; it is not "onCreate", so it is
                // reported at level "E".
                val event = intent.getStringExtra(OpenVpnProcessProbeService.EXTRA_EVENT) ?: "unknown"
                // Optional extra; a missing trace only skips the second log entry.
                val stack = intent.getStringExtra(OpenVpnProcessProbeService.EXTRA_STACKTRACE)
                // Only the process start is informational; every other event is logged as an error
                val level = if (event == "onCreate") "I" else "E"
                viewModel.logDebug(level, "OpenVPN process event: $event")
                // The stack trace goes in its own log entry at the same level, and only when it
                // has text.
                if (!stack.isNullOrBlank()) {
                    viewModel.logDebug(level, stack)
                }
            }

            // Handled by the ViewModel; this receiver keeps no timer state of its own.
            TimerService.ACTION_TIMER_EXPIRED -> viewModel.onTimerExpired()
        }
    }
}
