package com.galdatix.wanderjoy

/**
 * Captures username updates from the settings UI.
 *
 * @param viewModel Destination view model.
 */
class UpdateUsernameAction(private val viewModel: MainViewModel) : (String) -> Unit {
    /**
     * Called on each edit with the full text of the field, not only the changed part.
     */
    override fun invoke(value: String) {
        // Passed untrimmed; blank or whitespace-only names are left to the view model.
        viewModel.updateUsername(value)
    }
}
