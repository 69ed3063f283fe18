package com.galdatix.wanderjoy

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label content of the button that leads to the Google Play version.
 *
 * @param lang Current UI language.
 */
class GooglePlayButtonLabel(private val lang: String) {
    /**
     * scope is unused; it only lets the label be called from Button content as invoke(this).
     */
    @Composable
    fun invoke(scope: RowScope) {
        // tr picks the Korean, Chinese or English string by lang; the text uses labelMedium to fit
        // inside the button.
        Text(
            tr(lang, "구글 버전 다운로드", "下载 Google 版本", "Get from Google Play"),
            style = MaterialTheme.typography.labelMedium
        )
    }
}
