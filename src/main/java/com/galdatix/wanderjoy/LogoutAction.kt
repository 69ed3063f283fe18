package com.galdatix.wanderjoy

/**
 * Zero-argument action bound to a MainViewModel; each invoke calls logout on it.
 */
internal class LogoutAction(private val viewModel: MainViewModel) {
    public fun invoke() {
        viewModel.logout()
    }
}
