package com.galdatix.wanderjoy

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument callable bound to a MainViewModel receiver; invoke forwards to clearDebugLog, and
 * the cast fails on any other receiver type.
 */
internal class ClearDebugLogAction(`receiver`: Any) :
    FunctionReferenceImpl(0, `receiver`, MainViewModel::class.java, "clearDebugLog", "clearDebugLog()V", 0) {
    public fun invoke() {
        (this.receiver as MainViewModel).clearDebugLog()
    }
}
