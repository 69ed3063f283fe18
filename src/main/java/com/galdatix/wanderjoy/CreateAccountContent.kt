/*
 * Renders a registration form with username, password and confirmation fields, plus Back and
 * Register buttons. Username and password are read from the shared uiState and written back
 * through the view model's update methods. The confirmation lives only in the caller-owned
 * confirmPasswordState. Back hides the form through showRegisterState and empties the
 * confirmation; Register checks the confirmation before asking the view model to register. Both
 * buttons are disabled while uiState reports isBusy.
 */
package com.galdatix.wanderjoy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * The caller owns both mutable states, so it decides whether this form is shown and holds the
 * typed confirmation; this composable only writes to them.
 */
@Composable
internal fun ColumnScope.CreateAccountContent(
    viewModel: MainViewModel,
    textFieldColors: TextFieldColors,
    confirmPasswordState: MutableState<String>,
    uiState: State<VpnUiState>,
    colorScheme: ColorScheme,
    showRegisterState: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Create account",
            style = MaterialTheme.typography.titleMedium
        )
        // The value comes from uiState rather than local state, so the field shows whatever the
        // view model currently holds, including text entered elsewhere.
        OutlinedTextField(
            value = uiState.value.username,
            onValueChange = viewModel::updateUsername,
            modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.bodyMedium,
            label = { Text("Username") },
            singleLine = true,
            shape = RoundedCornerShape(18.dp),
            colors = textFieldColors
        )
        OutlinedTextField(
            value = uiState.value.password,
            onValueChange = viewModel::updatePassword,
            modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.bodyMedium,
            label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password
            ),
            singleLine = true,
            shape = RoundedCornerShape(18.dp),
            colors = textFieldColors
        )
        // The confirmation is never passed to the view model; it is only compared against the
        // stored password when Register is tapped.
        OutlinedTextField(
            value = confirmPasswordState.value,
            onValueChange = {
                confirmPasswordState.value = it
            },
            modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.bodyMedium,
            label = { Text("Confirm password") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password
            ),
            singleLine = true,
            shape = RoundedCornerShape(18.dp),
            colors = textFieldColors
        )
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Clearing the confirmation on Back means a reopened form starts with an empty
            // confirmation, while username and password keep their view model values.
            Button(
                onClick = {
                    showRegisterState.value = false
                    confirmPasswordState.value = ""
                },
                enabled = !uiState.value.isBusy,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colorScheme.surfaceVariant,
                    contentColor = colorScheme.onSurfaceVariant
                )
            ) {
                Text("Back")
            }
            // Like Back, this button is disabled while isBusy is set, so neither button reacts
            // until the view model clears that flag.
            Button(
                onClick = {
                    registerIfPasswordsMatch(
                        viewModel,
                        confirmPasswordState,
                        uiState
                    )
                },
                enabled = !uiState.value.isBusy,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colorScheme.secondary,
                    contentColor = colorScheme.onSecondary
                )
            ) {
                Text("Register")
            }
        }
    }
}

// Registers only when the confirmation is non-blank and equals the entered password.
private fun registerIfPasswordsMatch(
    viewModel: MainViewModel,
    confirmPasswordState: MutableState<String>,
    uiState: State<VpnUiState>
) {
    // isNotBlank rejects an empty or whitespace-only confirmation even when the password is
    // equally blank. For example, password "" with confirmation "" fails and shows the mismatch
    // message. Equality is exact, so "abc" against "abc " also fails.
    if (confirmPasswordState.value.isNotBlank() &&
        confirmPasswordState.value == uiState.value.password
    ) {
        viewModel.register()
    } else {
        // The same message covers both a blank confirmation and a real mismatch.
        viewModel.setStatusMessage("Passwords do not match")
    }
}
