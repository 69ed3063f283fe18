package com.galdatix.wanderjoy

/**
 * Forwards password edits to the ViewModel.
 *
 * @param viewModel Destination view model.
 */
class UpdatePasswordAction(private val viewModel: MainViewModel) : (String) -> Unit {
    /**
     * Each edit passes the whole current field value, unchanged.
     */
    override fun invoke(value: String) {
        // Nothing is trimmed or checked here; blank values reach the view model unchanged.
        viewModel.updatePassword(value)
    }
}
