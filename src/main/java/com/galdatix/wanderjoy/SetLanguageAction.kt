package com.galdatix.wanderjoy

/**
 * Callback used by the settings drawer to change language.
 *
 * @param viewModel Source of mutation methods.
 */
class SetLanguageAction(private val viewModel: MainViewModel) : (String) -> Unit {
    /**
     * The chosen value is handed on unchanged; any checking of it is left to setLanguage.
     */
    override fun invoke(value: String) {
        // Runs on each language button tap; the current language's button is disabled, so it never
        // sends it.
        viewModel.setLanguage(value)
    }
}
