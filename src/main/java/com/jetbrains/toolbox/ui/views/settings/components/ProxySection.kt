/*
 * Draws the proxy settings form and sends the user's edits back to a `SettingsViewModel.Proxy`.
 * `ProxySection` puts the form inside a collapsible section. The public `ProxySettings` collects
 * the view model's state flow, and the private `ProxySettings` lays out the radio buttons for
 * proxy type, the fields for the chosen type, the credentials and any connection error. Each text
 * field keeps its own `TextFieldValue`, which is seeded from state on first composition. Each edit
 * calls the matching view model method only when the text changed. The password is the only field
 * whose local value is resynced when state changes.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.RadioButtonGroup
import org.jetbrains.crystal.RadioItem
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.decorations.highlightable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Shows the proxy form in a `CollapsibleSection` that is highlightable as `FormFields.Proxy`. A
 * null `onHeaderClick` becomes a no-op, so a click on the header then does nothing.
 */
@Composable
fun ProxySection(
    state: SettingsViewState.Proxy,
    model: SettingsViewModel.Proxy,
    onHeaderClick: (() -> Unit)? = {},
    expanded: Boolean = false
) {
    val i18n = LocalI18n.current

    CollapsibleSection(
        title = { Text(i18n.tr("Proxy")) },
        accessibleContent = i18n.tr("Proxy"),
        modifier = Modifier.highlightable(FormFields.Proxy),
        expanded = expanded,
        onHeaderClick = onHeaderClick ?: {}
    ) {
        // Keyed on the section scope, so the same lambda survives recomposition. The
        // `remember(bringContentIntoView)` blocks further down then keep their animation callbacks
        // instead of rebuilding them.
        val bringContentIntoView = remember(this) { { this.bringContentIntoView() } }

        ProxySettings(
            state,
            model,
            bringContentIntoView = bringContentIntoView
        )
    }
}

/**
 * Entry point without a section. It draws nothing until the state flow holds a non-null value, and
 * it passes no `bringContentIntoView`, so fields that fade in here never scroll themselves into
 * view.
 */
@Composable
fun ProxySettings(
    viewModel: SettingsViewModel.Proxy,
    paddings: PaddingValues = DefaultFieldPaddings,
    compactView: Boolean
) {
    viewModel.state.collectAsState().value?.let {
        ProxySettings(it, viewModel, paddings, compactView)
    }
}

@Composable
private fun ProxySettings(
    state: SettingsViewState.Proxy,
    viewModel: SettingsViewModel.Proxy,
    paddings: PaddingValues = DefaultFieldPaddings,
    compactView: Boolean = false,
    bringContentIntoView: (() -> Unit)? = null
) {
    val i18n = LocalI18n.current
    // The stored password is read once the page opens, so its field shows it (a null password is one not loaded yet;
    // the remote settings' model has none to load and holds "").
    LaunchedEffect(viewModel) { if (state.password == null) viewModel.loadPasswordOnce() }

    // Each side is resolved on its own so that start and end padding follow the current layout
    // direction, left-to-right or right-to-left.
    Column(
        modifier = Modifier.padding(
            start = paddings.calculateStartPadding(LocalLayoutDirection.current),
            top = paddings.calculateTopPadding(),
            end = paddings.calculateEndPadding(LocalLayoutDirection.current),
            bottom = paddings.calculateBottomPadding()
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Adds one radio item per available type. When `state.enabled` is false, every item is
        // disabled together.
        RadioButtonGroup(
            items = state.availableTypes.map { type ->
                RadioItem(value = type, enabled = state.enabled) {
                    // The System item gets a Configure link beside its label only when system
                    // proxy settings can be opened. Otherwise it shows a plain label like the
                    // other types.
                    if (type == SettingsViewState.Proxy.Type.System && state.systemProxySettingsAvailable) {
                        Row(
                            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
                        ) {
                            Text(type.localize(i18n))
                            Spacer(modifier = Modifier.width(12.dp))

                            Link(
                                i18n.tr("Configure\u2026"),
                                onClick = remember(viewModel) { viewModel::openSystemProxySettings }
                            )
                        }
                    } else {
                        Text(type.localize(i18n))
                    }
                }
            },
            selectedValue = state.type,
            modifier = Modifier.padding(bottom = if (compactView) 0.dp else 14.dp),
            onCheckedChange = remember(viewModel) { viewModel::onProxyTypeChange }
        )

        // Both fade groups share one `Box` anchored at `TopStart`, so during a type switch they
        // overlap while crossfading. `animateContentSize` smooths the height change between the
        // single URL field and the address/port row.
        Box(modifier = Modifier.animateContentSize(animationSpec = fastTween()), contentAlignment = Alignment.TopStart) {
            // The content is scrolled into view only when a fade-in finishes (`visible` is true),
            // not after a fade-out. The call is skipped when no scroll lambda was given.
            FastFadeInOut(
                visible = state.type == SettingsViewState.Proxy.Type.Automatic,
                onAnimationEnd = remember(bringContentIntoView) { { visible -> if (visible) bringContentIntoView?.invoke() } }
            ) {
                // `remember` has no key, so this field is seeded from `state.configurationUrl`
                // once. Later changes to that state value do not replace what is shown.
                var configurationUrlField by remember {
                    mutableStateOf(
                        TextFieldValue(
                            state.configurationUrl
                        )
                    )
                }
                Input(
                    value = configurationUrlField,
                    onValueChange = remember(viewModel) {
                        { configurationUrl ->
                            if (configurationUrl.text != configurationUrlField.text) {
                                viewModel.onConfigurationUrlChange(configurationUrl.text)
                            }
                            configurationUrlField = configurationUrl
                        }
                    },
                    enabled = state.enabled,
                    label = i18n.tr("Configuration URL")
                )
            }

            FastFadeInOut(
                visible = state.type == SettingsViewState.Proxy.Type.HTTP || state.type == SettingsViewState.Proxy.Type.SOCKS,
                onAnimationEnd = remember(bringContentIntoView) { { visible -> if (visible) bringContentIntoView?.invoke() } }
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The address takes three quarters of the default minimum width, and the port
                    // takes the rest minus the 12.dp gap. With a 280.dp minimum that gives 210.dp
                    // + 12.dp + 58.dp, so the row spans exactly the minimum width.
                    val addressFieldWidth = TextFieldDefaults.MinWidth * 3 / 4
                    val portFieldWidth = TextFieldDefaults.MinWidth - addressFieldWidth - 12.dp
                    // Like the URL field, this is seeded once from `state.host` and then owned
                    // locally.
                    var hostAddressField by remember { mutableStateOf(TextFieldValue(state.host)) }
                    Input(
                        modifier = Modifier.width(addressFieldWidth),
                        value = hostAddressField,
                        onValueChange = remember(viewModel) {
                            { hostState ->
                                if (hostState.text != hostAddressField.text) {
                                    viewModel.onHostChange(hostState.text)
                                }
                                hostAddressField = hostState
                            }
                        },
                        enabled = state.enabled,
                        label = i18n.tr("Address")
                    )

                    // The port is held and forwarded as raw text, and no parsing or range check
                    // happens in this composable.
                    var portField by remember { mutableStateOf(TextFieldValue(state.port)) }
                    Input(
                        modifier = Modifier.width(portFieldWidth),
                        value = portField,
                        onValueChange = remember(viewModel) {
                            { newPort ->
                                if (newPort.text != portField.text) {
                                    viewModel.onPortChange(newPort.text)
                                }
                                portField = newPort
                            }
                        },
                        enabled = state.enabled,
                        label = i18n.tr("Port")
                    )
                }
            }
        }

        // Credentials appear only when the state carries a username. They fade out while the type
        // is Disabled but keep their local values for when a proxy type is picked again.
        state.username?.let { username ->
            FadeInOut(state.type != SettingsViewState.Proxy.Type.Disabled) {
                val userNameState = remember { mutableStateOf(TextFieldValue(username)) }
                // A null value means no password is held locally, and the field then shows an
                // empty string.
                val passwordFieldState = remember { mutableStateOf<TextFieldValue?>(null) }

                KeyWithSecretValue(
                    label = null,
                    description = null,
                    key = userNameState.value,
                    onKeyInput = remember(viewModel) {
                        { userName ->
                            if (userName.text != userNameState.value.text) {
                                viewModel.onUsernameChange(userName.text)
                            }
                            userNameState.value = userName
                        }
                    },
                    keyLabel = i18n.tr("Username"),

                    value = passwordFieldState.value ?: TextFieldValue(""),
                    onValueInput = remember(viewModel) {
                        { secret ->
                            if (secret.text != passwordFieldState.value?.text) {
                                viewModel.onPasswordChange(secret.text)
                            }
                            passwordFieldState.value = secret
                        }
                    },
                    valueLabel = i18n.tr("Password"),
                    isValueLoaded = true,
                    enabled = state.enabled,
                    paddingValues = PaddingValues()
                )

                // reset password field in case of external change
                LaunchedEffect(state.password) {
                    // This runs on every change of `state.password`. A null or empty password
                    // clears the field. A different non-empty password replaces it. An equal one
                    // is left alone, so echoing the user's own typing back does not reset the
                    // cursor.
                    if (state.password.isNullOrEmpty()) {
                        passwordFieldState.value = null
                    } else if (passwordFieldState.value?.text != state.password) {
                        passwordFieldState.value = TextFieldValue(state.password )
                    }
                }
            }
        }

        // A message exists only for a `Failure` status, and any other status gives null, which
        // hides the error row.
        val connectivityError = (state.status as? SettingsViewState.Proxy.ConnectionStatus.Failure)?.message

        FadeInOut(visible = connectivityError != null) {
            Row(
                modifier = Modifier.padding(top = 22.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Icon(
                    key = GenericImageKeys.Error,
                    size = 2.unit,
                    color = CrystalPalette.Statuses.red.current
                )
                Spacer(modifier = Modifier.width(6.dp))

                // The empty fallback lets the row keep rendering while it fades out after the
                // message has already become null.
                Text(connectivityError?.localize(i18n) ?: "", color = CrystalPalette.Statuses.redText.current)
            }
        }
    }
}
