/*
 * Renders the body of a traffic card: a localized title, upload and download speed tiles, and two
 * buttons that pick between WireGuardServer.SERVER2 and SERVER3. All displayed values come from
 * uiState.value, which is read during composition, so Compose recomposes this content when the
 * shared VpnUiState changes. A server button first records the choice through
 * viewModel.selectWireGuardServer. It then hands a connect action to requestVpnPermission as a
 * callback, which leaves it to that function when connect runs.
 */
package com.galdatix.wanderjoy

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Everything is fixed at construction, so a new language or color scheme needs a new instance.
 */
internal class TrafficCardContent(
    private val lang: String,
    private val colors: ColorScheme,
    private val uiState: State<VpnUiState>,
    private val viewModel: MainViewModel,
    private val requestVpnPermission: (() -> Unit) -> Unit,
    private val context: Context,
) {

    @Composable
    fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Reading uiState.value inside this composable subscribes it to the state, so the
            // tiles refresh when the rates change.
            val up = uiState.value.uploadRate
            val down = uiState.value.downloadRate
            Text(
                text = tr(
                    lang,
                    ko = "트래픽",
                    zh = "流量",
                    en = "Traffic",
                ),
                style = MaterialTheme.typography.titleMedium,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Both tiles take weight 1f, so they share the row width equally after the 12dp
                // gap between them.
                SpeedTile(
                    label = tr(
                        lang,
                        ko = "업로드",
                        zh = "上传",
                        en = "Upload",
                    ),
                    value = up,
                    accent = colors.secondary,
                    modifier = Modifier.weight(1f),
                )
                SpeedTile(
                    label = tr(
                        lang,
                        ko = "다운로드",
                        zh = "下载",
                        en = "Download",
                    ),
                    value = down,
                    accent = colors.tertiary,
                    modifier = Modifier.weight(1f),
                )
            }
            // The spacer is itself a column item, so the gap before the buttons is 12dp + 6dp +
            // 12dp = 30dp.
            Spacer(Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // If preferredWireGuardServer matches neither server, both flags are false and
                // both buttons show their unselected colors.
                val s2Selected = uiState.value.preferredWireGuardServer == WireGuardServer.SERVER2
                val s3Selected = uiState.value.preferredWireGuardServer == WireGuardServer.SERVER3
                // Both buttons are disabled whenever isBusy is true or isLoggedIn is false. For
                // example, a logged-in user sees them disabled while busy.
                val selectionEnabled = !uiState.value.isBusy && uiState.value.isLoggedIn

                // The selection is stored before requestVpnPermission is called, so it is recorded
                // whatever that function does with the connect callback.
                Button(
                    onClick = {
                        viewModel.selectWireGuardServer(WireGuardServer.SERVER2)
                        requestVpnPermission { viewModel.connect(context) }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = selectionEnabled,
                    shape = RoundedCornerShape(12.dp),
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = if (s2Selected) colors.primary else colors.secondaryContainer,
                            contentColor = if (s2Selected) colors.onPrimary else colors.onSecondaryContainer,
                        ),
                    content = { Server2ButtonLabel(s2Selected).invoke(this) },
                )

                Button(
                    onClick = {
                        viewModel.selectWireGuardServer(WireGuardServer.SERVER3)
                        requestVpnPermission { viewModel.connect(context) }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = selectionEnabled,
                    shape = RoundedCornerShape(12.dp),
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = if (s3Selected) colors.primary else colors.tertiaryContainer,
                            contentColor = if (s3Selected) colors.onPrimary else colors.onTertiaryContainer,
                        ),
                    content = { Server3ButtonLabel(s3Selected).invoke(this) },
                )
            }
        }

    }
}
