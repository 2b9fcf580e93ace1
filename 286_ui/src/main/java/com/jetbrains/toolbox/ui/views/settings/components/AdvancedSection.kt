/*
 * Renders the collapsible "Advanced settings" panel from a SettingsViewState.Advanced snapshot and
 * sends user edits to a SettingsViewModel.Advanced. AdvancedSection decides which setting groups
 * appear and in what order from its two boolean flags and from on-prem and license state. The
 * port-forwarding fields go through PortInput, which filters keystrokes before they reach the
 * model. Expansion is either controlled by the caller through expanded or kept in saveable local
 * state.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.Input

/**
 * When expanded is non-null the caller owns expansion and must update it itself, because header
 * clicks then only forward to onHeaderClick.
 */
@Composable
fun AdvancedSection(
    state: SettingsViewState.Advanced,
    model: SettingsViewModel.Advanced,
    expanded: Boolean? = null,
    onHeaderClick: (() -> Unit)? = { },
    leadingContent: (@Composable () -> Unit)? = null,
    separateDangerousSettings: Boolean = false,
    groupInstalledToolsOptions: Boolean = false,
) {
    val i18n = LocalI18n.current
    // The remote environment id is passed unchanged to every setting composable below.
    val remDevId = LocalRemoteEnvironmentId.current
    // Used only when the caller does not control the expanded state
    var internalExpanded by rememberSaveable { mutableStateOf(false) }

    // The header slot and the title string both use the same translated "Advanced settings" text.
    CollapsibleSection(
        {
            Text(
                i18n.tr("Advanced settings")
            )
            Spacer(modifier = Modifier.size(8.dp))
        },
        i18n.tr("Advanced settings"),
        internalExpanded = expanded ?: internalExpanded,
        onHeaderClick = {
            if (expanded == null) {
                // Toggling happens only in the uncontrolled case, so the internal flag never
                // competes with a caller-supplied value.
                internalExpanded = !internalExpanded
            }
            onHeaderClick?.invoke()
        }
    ) {

        // Caller content, when given, comes first and is followed by a 12 dp gap.
        if (leadingContent != null) {
            leadingContent()
            Spacer(modifier = Modifier.size(12.dp))
        }

        // With separation on, change mode, auto-restart and debugging share one group and delete
        // stands alone, both placed before the update group. Otherwise the same four settings
        // appear later, in the last group.
        if (separateDangerousSettings) {
            AdvancedOptionsSection(i18n) {
                WorkspaceChangeModeSetting(remDevId, state, model)
                WorkspaceAutoRestartSetting(remDevId, state, model)
                WorkspaceDebuggingSetting(remDevId, state, model)
            }
            Spacer(modifier = Modifier.size(12.dp))
            AdvancedOptionsSection(i18n) {
                WorkspaceDeleteSetting(remDevId, state, model)
            }
            Spacer(modifier = Modifier.size(12.dp))
        }


        AdvancedOptionsSection(i18n) {
            // The advanced update setting needs both an on-prem installation and a non-null
            // advancedUpdate value.
            if (state.isOnPrem && state.advancedUpdate != null) {
                AdvancedUpdateSetting(remDevId, state, model, i18n)
            }


            // ToolUpdatesSetting is rendered once either way: here when grouping is off, or in the
            // next group when it is on.
            if (!groupInstalledToolsOptions)
                ToolUpdatesSetting(remDevId, state, model)
        }

        Spacer(modifier = Modifier.size(12.dp))

        AdvancedOptionsSection(i18n) {
            if (groupInstalledToolsOptions)
                ToolUpdatesSetting(remDevId, state, model)

            // Without separation, the four workspace settings are listed in the reverse order:
            // debugging, auto-restart, change mode, delete.
            if (!separateDangerousSettings) {
                WorkspaceDebuggingSetting(remDevId, state, model)
                WorkspaceAutoRestartSetting(remDevId, state, model)
                WorkspaceChangeModeSetting(remDevId, state, model)
                WorkspaceDeleteSetting(remDevId, state, model)
            }

            // The port-forwarding block is shown only for license types that LicenseUtils reports
            // as using port forwarding.
            if (LicenseUtils.licenseUsesPortForwarding(state.licenseType))
                state.portForwardingSettings.let { portForwarding ->
                    Spacer(modifier = Modifier.size(12.dp))
                    NamedSection(i18n.tr("Port forwarding")) {
                        Column {
                            FormItem(
                                i18n.tr("Range start"),
                                caption = i18n.tr("The specified port number and all subsequent ports serving as port forwarding endpoints"),
                                modifier = Modifier.padding(end = 12.dp)
                            ) {
                                // PortInput calls onValueChange before onTextChange, so
                                // model.portRangeStart is already assigned when the change handler
                                // runs.
                                PortInput(
                                    value = portForwarding.portRangeStart,
                                    isError = portForwarding.portRangeStartError != null,
                                    onTextChange = { onForwardedPortRangeStartChanged(portForwarding.portRangeStart, model) },
                                    onValueChange = { model.portRangeStart = it }
                                )

                            }

                            Spacer(modifier = Modifier.size(6.dp))

                            FormItem(
                                i18n.tr("Range length"),
                                modifier = Modifier.padding(end = 12.dp)
                            ) {
                                PortInput(
                                    value = portForwarding.portRangeLength,
                                    isError = portForwarding.portRangeLengthError != null,
                                    onTextChange = { onForwardedPortRangeLengthChanged(portForwarding.portRangeLength, model) },
                                    onValueChange = { model.portRangeLength = it }
                                )

                            }

                        }

                    }

                    // A single warning covers both fields. The message built by Line has its
                    // trailing newlines trimmed so no blank line is left at the end.
                    if (portForwarding.portRangeStartError != null || portForwarding.portRangeLengthError != null) {
                        Warning {
                            Line(
                                portForwarding.portRangeStartError,
                                portForwarding.portRangeLengthError
                            )
                                .trimEnd('\n')
                        }
                        Spacer(modifier = Modifier.size(12.dp))
                    }

                }

        }
    }
}

/**
 * Digit-only text field used for the port range values, 6 units wide with centred text.
 */
@Composable
private fun PortInput(
    value: TextFieldValue,
    isError: Boolean,
    onTextChange: () -> Unit,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
) {
    Input(
        value = value,
        modifier = modifier.width(6.unit),
        onValueChange = {
            // Accept only digits; report a text change only when the text really differs
            if (it.text.all { c -> c in '0'..'9' } || it.text.isEmpty()) {
                // An empty string passes the check so the field can be cleared. Input such as
                // "80a" is dropped entirely, and the field keeps its previous value.
                onValueChange(it)
                // Moving the cursor or changing the selection still updates the model, but it does
                // not fire onTextChange because the text itself stays the same.
                if (it.text != value.text) {
                    onTextChange()
                }
            }
        },
        isError = isError,
        horizontalAlignment = Alignment.CenterHorizontally
    )
}
