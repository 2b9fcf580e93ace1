/*
 * Renders the proxy username and password as a key-and-secret pair of fields. Each field keeps its
 * own TextFieldValue state, and only real text changes are forwarded to the proxy view model.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import name.kropp.kotlinx.gettext.I18n

private class ProxySettingsFadeInContent(
    private val i18n: I18n,
    private val state: SettingsViewState.Proxy,
    private val viewModel: SettingsViewModel.Proxy,
    private val initialUsername: String
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) { // the animation scope is not used
        // remember without keys reads the initial username and password only on first composition,
        // so later changes to initialUsername or state.password do not reset what the user has
        // typed.
        val userNameState = remember { mutableStateOf(TextFieldValue(initialUsername)) }
        // A null password starts as an empty field.
        val passwordState = remember { mutableStateOf(TextFieldValue(state.password ?: "")) }
        KeyWithSecretValue(null, null,
            i18n.tr("Username"), i18n.tr("Password"),
            userNameState.value, passwordState.value, state.password != null,
            state.enabled, padding = PaddingValues(),
            onUsernameChange = {
                if (it.text != userNameState.value.text) {
                    // A change with the same text, such as a cursor move or selection, only
                    // updates local state and never reaches the view model.
                    viewModel.onUsernameChange(it.text)
                }
                userNameState.value = it
            },
            onPasswordChange = {
                if (it.text != passwordState.value.text) {
                    viewModel.onPasswordChange(it.text)
                }
                passwordState.value = it
            }
        )
    }
}
