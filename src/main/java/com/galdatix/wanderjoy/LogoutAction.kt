package com.galdatix.wanderjoy

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument callable bound to a MainViewModel receiver; each invoke calls logout on that
 * receiver.
 */
internal class LogoutAction(`receiver`: Any) :
    FunctionReferenceImpl(0, `receiver`, MainViewModel::class.java, "logout", "logout()V", 0) {
    /**
     * The receiver is cast on every call, so a receiver that is not a MainViewModel fails here,
     * not at construction.
     */
    public fun invoke() {
        (this.receiver as MainViewModel).logout()
    }
}
