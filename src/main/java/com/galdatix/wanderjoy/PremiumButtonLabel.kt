/*
 * Picks the purchase button text from uiState: "Extend" when isPremium is true, otherwise "Buy",
 * at the same price.
 */
package com.galdatix.wanderjoy

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun RowScope.PremiumButtonLabel(uiState: State<VpnUiState>) {
    Text(
        if (uiState.value.isPremium) "Extend 30 days (\$0.99)"
        else "Buy 30 days (\$0.99)"
    )
}
