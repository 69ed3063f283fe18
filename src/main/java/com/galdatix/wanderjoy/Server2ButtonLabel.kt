package com.galdatix.wanderjoy

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label content of the server 2 button; a check mark shows that it is the selected server.
 */
class Server2ButtonLabel(private val selected: Boolean) {
    /**
     * selected comes from the caller's comparison with the preferred server.
     */
    @Composable
    fun invoke(scope: RowScope) {
        Text(if (selected) "✓ Server 2" else "Server 2")
    }
}
