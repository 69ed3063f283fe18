/*
 * Sets up process-wide behaviour at application start, in this order. First it installs a crash
 * handler that saves the last uncaught exception's trace in shared preferences. Next it posts any
 * saved trace to DebugLogBus and deletes it. Last it starts the Mobile Ads SDK, but only in the
 * main process.
 */
package com.galdatix.wanderjoy

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import com.google.android.gms.ads.MobileAds

class WanderjoyApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Installed first so that a crash in any later step of onCreate is still recorded.
        installCrashReporter()
        flushLastCrashReport()
        // Android creates the Application in every process of the app, so other processes keep
        // crash handling but skip ads.
        if (!isMainProcess()) {
            Log.i(TAG, "Skip Ads init in non-main process: ${currentProcessName()}")
            DebugLogBus.post("I", "Ads(app): skip init in process=${currentProcessName()}")
            return
        }
        MobileAds.initialize(this) { status ->
            Log.i(TAG, "Ads initialized: ${status.adapterStatusMap.keys}")
            DebugLogBus.post("I", "Ads(app): initialized")
        }
    }

    private fun isMainProcess(): Boolean {
        val pkg = packageName
        val current = currentProcessName()
        // A null name, where the process lookup finds nothing, counts as the main process, so ads
        // still start.
        return current == null || current == pkg
    }

    private fun currentProcessName(): String? {
        // Android P and later return the process name directly, while older versions search the
        // running processes for this pid.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            val pid = android.os.Process.myPid()
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            am.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
        }
    }

    private fun installCrashReporter() {
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Saves the trace with commit(), which writes it to disk before returning, and then delegates
        // to the previous handler, keeping the normal crash behaviour.
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            try {
                val sb = buildString {
                    appendLine("thread=${thread.name}")
                    appendLine("message=${ex.message}")
                    appendLine(ex.stackTraceToString())
                }
                getSharedPreferences(CRASH_PREFS, MODE_PRIVATE)
                    .edit()
                    .putString(CRASH_KEY_LAST, sb)
                    .commit()
            } catch (_: Throwable) {
                // ignore crash handler failures
            }
            defaultHandler?.uncaughtException(thread, ex)
        }
    }

    private fun flushLastCrashReport() {
        val prefs = getSharedPreferences(CRASH_PREFS, MODE_PRIVATE)
        // Returns early when no crash trace was saved.
        val last = prefs.getString(CRASH_KEY_LAST, null) ?: return
        DebugLogBus.post("E", "Last crash detected")
        DebugLogBus.post("E", last)
        // Removed so the same trace is posted only once.
        prefs.edit().remove(CRASH_KEY_LAST).apply()
    }

    private companion object {
        const val TAG = "WanderjoyApp"
        const val CRASH_PREFS = "wanderjoy_crash"
        const val CRASH_KEY_LAST = "last_crash_report"
    }
}
