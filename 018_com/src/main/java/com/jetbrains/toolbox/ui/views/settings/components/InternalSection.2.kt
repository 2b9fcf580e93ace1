/*
 * Builds the collapsible section of internal options from a SettingsViewState.Internal snapshot
 * and sends each edit to SettingsViewModel.Internal. Each nullable state field decides whether its
 * row appears: null hides the row, and a non-null value both shows it and supplies the current
 * value. Toggles pass model method references straight to the controls. Dropdowns and number
 * inputs keep a remembered local copy of their value; the dropdowns report each selection at once,
 * while the number inputs push their text only when Apply is pressed. A closing group of buttons
 * opens demo, onboarding and statistics screens through the navigator or calls model actions.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.HotkeyInput
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

@Composable
fun InternalSection(state: SettingsViewState.Internal, model: SettingsViewModel.Internal) {
    // Read once here from the composition local; the experiment buttons below bind their clicks to
    // this navigator's methods.
    val navigator = LocalNavigator.current

    // Keyed on the model, so the same reference object is handed to CollapsibleSection on every
    // recomposition until a different model instance arrives.
    val onSectionExpand = remember(model) { model::onSectionExpand }

    // Every row below lives in the content lambda. It is composed in the order written, with its
    // visibility decided by its own state field.
    CollapsibleSection(
        { Icon(painterResource("settings.svg"), contentDescription = null) },
        "Internal settings",
        onExpandChanged = onSectionExpand
    ) {
        // A null pluginsSource hides the row. Otherwise `it` supplies the choices, the current
        // selection and whether the dropdown can be edited.
        state.pluginsSource?.let {
            // The `remember` that holds `source` has no key, so it is seeded from selectedValue
            // only on first composition. A later change to the state's selectedValue does not
            // replace what the dropdown shows while this row stays composed. On selection the
            // local value is set first so the dropdown shows the pick immediately, then the model
            // is told.
            Field(
                heading = { Text(text = "Plugins source") },
                control = {
                    var source by remember { mutableStateOf(it.selectedValue) }
                    DropdownInput(
                        title = "Select a source",
                        hasFloatingLabel = true,
                        items = it.getValues(),
                        selectedItem = source,
                        onItemSelected = { item ->
                            source = item
                            model.onPluginsSourceChanged(item)
                        },
                        editable = it.editable,
                        actionButton = {}
                    )
                },
            )
        }
        // Uses the same local-copy pattern as the plugins dropdown. The selected item is passed
        // unchanged to onFeedSourceChanged.
        state.toolFeedSource?.let {
            Field(
                heading = { Text(text = "Tool Feed source") },
                control = {
                    var toolFeedSource by remember { mutableStateOf(it.selectedValue) }
                    DropdownInput(
                        title = "Choose a source",
                        hasFloatingLabel = true,
                        items = it.getValues(),
                        selectedItem = toolFeedSource,
                        onItemSelected = { url ->
                            toolFeedSource = url
                            model.onFeedSourceChanged(url)
                        },
                        editable = it.editable,
                        actionButton = {}
                    )
                },
            )
        }
        // The subtitle appears only when the value is false: false shows "The Dynamic style is now
        // active", true shows none.
        state.useSymmetricalAnimatedBorderStyle?.let {
            // `checked` comes straight from state, so the switch flips only after the model
            // publishes a new state with the changed value.
            BooleanPreference(
                title = "Use the Symmetrical animated border style",
                subtitle = if (it) null else "The Dynamic style is now active",
                checked = it,
                onCheckedChange = remember(model) { model::onUseSymmetricalAnimatedBorderStyleChanged },
            )
        }
        state.welcome?.let {
            BooleanPreference(
                title = "Allow Welcome screen",
                subtitle = "Adds an item to the installed tools menu to navigate to a future Welcome screen",
                checked = it,
                onCheckedChange = remember(model) { model::onWelcomeScreenDisplayingChanged }
            )
        }
        state.showHiddenTools?.let {
            BooleanPreference(
                title = "Show hidden tools",
                subtitle = "JetBrains Client, Toolbox App, etc.",
                checked = it,
                onCheckedChange = remember(model) { model::onShowHiddenToolsChanged }
            )
        }
        // The gateway value read here also gates the Dev Containers row that follows.
        state.gateway?.let {
            BooleanPreference(
                title = "Enable Gateway integration",
                subtitle = "Restart required",
                checked = it,
                onCheckedChange = remember(model) { model::onGatewayEnableChanged }
            )
        }
        state.enableDevcontainersIntegration?.let {
            // Dev Containers integration only works on top of the Gateway integration
            val gatewayEnabled = state.gateway == true
            // For example, if gateway is null or false, the row is disabled and unchecked even
            // when the stored value is true. With gateway true, the row shows the stored value as
            // is. This overload takes composable title and subtitle slots, which is how the italic
            // subtitle is set.
            BooleanPreference(
                checked = it && gatewayEnabled,
                enabled = gatewayEnabled,
                onCheckedChange = remember(model) { model::onEnableDevcontainersIntegrationChanged },
                title = { Text("Enable Dev Containers integration (experimental)") },
                subtitle = { Text("Requires plugin", fontStyle = FontStyle.Italic) }
            )
        }
        state.browserIntegration?.let {
            BooleanPreference(
                title = "Register Toolbox App in browsers",
                subtitle = "Restart required",
                checked = it,
                onCheckedChange = remember(model) { model::onBrowserIntegrationChanged }
            )
        }
        // Like the Dev Containers row, this uses composable slots so the subtitle can be italic.
        state.frameFreezeDetectEnabled?.let {
            BooleanPreference(
                checked = it,
                onCheckedChange = remember(model) { model::onFreezeDetectEnabledChanged },
                title = { Text("Enable IDE freeze detection") },
                subtitle = { Text("Detects long UI frames", fontStyle = FontStyle.Italic) }
            )
        }
        // additionalLatency is a Duration. It is shown as a whole-millisecond count, so 1.5
        // seconds starts the field at "1500".
        state.additionalLatency?.let {
            Field(
                control = {
                    Column {
                        Text("Delay Agent messages by")
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Unkeyed remember: the text is seeded once and then only follows
                            // typing, not later state changes.
                            var delay by remember { mutableStateOf(it.inWholeMilliseconds.toString()) }
                            // Typing only updates the local text. The model hears nothing until
                            // Apply is clicked.
                            TbeNumberInput(
                                value = delay,
                                onValueChange = { value -> delay = value },
                                modifier = Modifier.width(80.dp),
                                tip = "Value in milliseconds"
                            )
                            Text("ms")
                            // toLongOrNull turns "250" into 250.milliseconds for the model. Text
                            // such as "", "abc" or "2.5" yields null, so the click does nothing
                            // and the typed text stays as it is.
                            ShortActionOutlined(
                                text = "Apply",
                                onClick = {
                                    delay.toLongOrNull()?.let { millis -> model.onAdditionalLatencyChanged(millis.milliseconds) }
                                }
                            )
                        }
                    }
                },
            )
        }
        // A null showBandwidthUsage hides this toggle. Otherwise `it` is the checked value, and
        // each toggle goes to onShowBandwidthUsageChanged.
        state.showBandwidthUsage?.let {
            BooleanPreference(
                title = "Show bandwidth usage",
                subtitle = "Visible on every connected environment",
                checked = it,
                onCheckedChange = remember(model) { model::onShowBandwidthUsageChanged }
            )
        }
        // Each toggle is forwarded to onLogTransportMetricsChanged. The subtitle only warns that a
        // reconnection is required; the row itself does nothing to reconnect.
        state.logTransportMetrics?.let {
            BooleanPreference(
                title = "Log metrics of Agent method calls",
                subtitle = "Reconnection required",
                checked = it,
                onCheckedChange = remember(model) { model::onLogTransportMetricsChanged }
            )
        }
        // This row and the next two take only a title with no subtitle. Otherwise they follow the
        // same null-hides, value-checks pattern.
        state.advancedIDEDirectoryManagementEnabled?.let {
            BooleanPreference(
                title = "Enable advanced IDE directory management",
                checked = it,
                onCheckedChange = remember(model) { model::onAdvancedIDEDirectoryManagementEnabledChanged }
            )
        }
        state.enableLicenseUI?.let {
            BooleanPreference(
                title = "Enable license UI",
                checked = it,
                onCheckedChange = remember(model) { model::onLicenseUIEnableChanged }
            )
        }
        state.useModernClientConnectionFlow?.let {
            BooleanPreference(
                title = "Use modern client connection flow",
                checked = it,
                onCheckedChange = remember(model) { model::onUseModernClientConnectionFlowChanged }
            )
        }
        // The current hotkey from state is shown, and each new hotkey is passed to
        // onAiChatHotkeyChanged through a model-keyed remembered reference.
        state.aiChatHotkey?.let {
            HotkeyInput(
                hotkey = it,
                onHotkeyChanged = remember(model) { model::onAiChatHotkeyChanged },
                hintTitle = "Quick AI chat hotkey"
            )
        }

        // Default field paddings with a smaller top padding
        val layoutDirection = LocalLayoutDirection.current
        // Only the top padding differs from DefaultFieldPaddings. Start and end are resolved for
        // the current layout direction, so right-to-left layouts keep the mirrored insets.
        Field(
            padding = PaddingValues(
                start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
                top = 13.dp,
                end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
                bottom = DefaultFieldPaddings.calculateBottomPadding()
            ),
            label = { Text("Experiments:") }
        ) {
            // The three experiment buttons share the custom-padded Field. Each one only navigates
            // to a demo screen.
            ShortActionOutlined(
                text = "Accordion example",
                onClick = navigator::toAccordionSectionExample
            )

            ShortActionOutlined(
                text = "Lazy list",
                onClick = navigator::toLazyColumnDemo
            )

            ShortActionOutlined(
                text = "Compose gallery",
                onClick = navigator::toComposeFieldsExample
            )
        }

        // This and the next three rows each wrap one button in a default-padded Field.
        Field {
            ShortActionOutlined(
                text = "Apply onboarding", onClick = navigator::toOnboardingWizard
            )
        }

        // This button calls a model action instead of navigating.
        Field {
            ShortActionOutlined("Show Customization Onboarding screen", onClick = model::showOnboardingPanelForCustomization)
        }

        // Reads LocalNavigator.current inline, which within this composition is the same navigator
        // captured at the top.
        Field {
            ShortActionOutlined(text = "Apply tour", onClick = LocalNavigator.current::toOnboardingTour)
        }

        Field {
            ShortActionOutlined("Show Onboarding screen", onClick = LocalNavigator.current::toOnboardingWizard)
        }

        // Both statistics rows appear whenever the flag is non-null, whether it is true or false.
        // The flag itself only feeds the checkbox label.
        state.isStatisticsEnabled?.let {
            Field {
                ShortActionOutlined("View Usage Statistics", onClick = model::onViewUsageStatisticsButtonClicked)
            }
            // The current flag is passed to DisabledCheckbox as the label. The control slot holds
            // the submit button, which calls the model directly.
            Field(
                label = { DisabledCheckbox(it, "Collect anonymous usage statistics") },
                control = {
                    ShortActionOutlined("Submit usage statistics", onClick = model::onSubmitUsageStatisticsButtonClicked)
                }
            )
        }
        // The lambda parameter is named so that it does not clash with the `seconds` parameter
        // used inside the Apply handler.
        state.newEnvironmentFormBusyExtensionTime?.let { newEnvironmentFormBusyExtensionTime ->
            Field {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Seeded with whole seconds, truncated, so 2.7 seconds shows as "2". Like the
                    // latency field, it is remembered without a key.
                    var busyTime by remember { mutableStateOf(newEnvironmentFormBusyExtensionTime.inWholeSeconds.toString()) }
                    Text("Extend creating env dialog busy time by")
                    TbeNumberInput(
                        value = busyTime,
                        onValueChange = { value -> busyTime = value },
                        modifier = Modifier.width(80.dp),
                        tip = "Value in seconds. Increase this to simulate a slower remote/local agent"
                    )
                    Text("seconds")
                    // "10" parses to 10 and is sent as 10.seconds. Text that is not a whole number
                    // yields null and sends nothing.
                    ShortActionOutlined(
                        text = "Apply",
                        onClick = {
                            busyTime.toLongOrNull()?.let { seconds -> model.onNewEnvironmentFormBusyExtensionTimeChanged(seconds.seconds) }
                        }
                    )
                }
            }
        }
    }
}
