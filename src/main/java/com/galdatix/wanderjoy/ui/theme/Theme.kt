package com.galdatix.wanderjoy.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * The app's Material 3 theme: the default light or dark color scheme.
 */
@Composable
fun WanderjoyTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // Only darkTheme picks the scheme; no dynamic color is used on any API level.
    MaterialTheme(
        colorScheme = if (darkTheme) darkColorScheme() else lightColorScheme(),
        content = content
    )
}
