/*
 * Renders the internal settings panel: a collapsible section whose body is a long column of
 * controls. Each control reads one field of SettingsViewState.Internal and reports edits through a
 * matching SettingsViewModel.Internal callback. Most rows exist only while their state field is
 * non-null, so the state decides which controls appear. Text inputs keep their own TextFieldValue
 * in remembered local state, pass only real text changes to the model, and flag bad text with
 * isError without blocking it. The link rows at the end use the navigator from composition locals
 * to push other screens.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.extensions.toUriOrNull
import com.jetbrains.toolbox.platform.plugins.MarketplaceInstance
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.components.gateway.ComboboxItem
import com.jetbrains.toolbox.ui.components.gateway.Combobox
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.RadioButtonGroup
import org.jetbrains.crystal.RadioItem
import org.jetbrains.crystal.ToggleButtonGroup
import org.jetbrains.crystal.ToggleButtonItem
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.decorations.highlightable
import kotlin.time.DurationUnit
import kotlin.time.toDuration

@Composable
fun InternalSection(
    state: SettingsViewState.Internal,
    model: SettingsViewModel.Internal,
    onHeaderClick: (() -> Unit)? = {},
    expanded: Boolean = false,
) {
    // The expanded flag and the header-click callback pass straight through, so the caller owns
    // the open or closed state of the section.
    CollapsibleSection(
        {},
        title = "Internal settings",
        expanded = expanded,
        headerClicked = onHeaderClick,
    ) {
        InternalSettingsContent(state, model)
    }
}

@Composable
fun InternalSettingsContent(
    state: SettingsViewState.Internal,
    model: SettingsViewModel.Internal
) {

    // CompositionLocal.current can only be read in composable scope, so the navigator is captured
    // here. The plain onClick lambdas of the links near the end use this captured value.
    val navigator = LocalNavigator.current

    if (state.pluginsSource != null) {
        // The whole plugins-source row is skipped when pluginsSource is null. The radio items are
        // built from every MarketplaceInstance value, each labelled by its moniker, and a
        // selection goes to onPluginsSourceChange.
        Field(
            label = { Text("Plugins source") }
        ) {
            RadioButtonGroup(
                items = MarketplaceInstance.values.map { instance ->
                    RadioItem(instance) {
                        Text(instance.moniker)
                    }
                },
                selected = state.pluginsSource ?: MarketplaceInstance.PROD,
                modifier = Modifier.padding(start = 20.dp),
                onSelect = model::onPluginsSourceChange
            )
        }
    }

    if (state.toolFeedSource != null) {
        Field(
            label = { Text("Tool feed source") }
        ) {
            // Items are added in order. Production is always added. Staging is added only when
            // stagingAsFeedSourceAllowed is exactly true, so null counts as false. File and URL
            // are added only when Build.allowChangingFeedSource is set. The selected item is read
            // from model.state.value rather than from the state parameter, and falls back to
            // PRODUCTION when either is null.
            RadioButtonGroup(
                items = buildList {
                    add(RadioItem(ToolFeedSource.PRODUCTION, description = { Text("Official release feed") }) {
                        Text("Production")
                    })
                    if (state.stagingAsFeedSourceAllowed == true) {
                        add(RadioItem(ToolFeedSource.STAGING, description = { Text("Pre-release feed") }) {
                            Text("Staging")
                        })
                    }
                    if (Build.allowChangingFeedSource) {
                        add(RadioItem(ToolFeedSource.FILE, description = {
                            Text(
                                "Path pointing to a feed file (.feed or .feed.xz.signed)",
                                color = LocalContentColor.current
                            )
                            FastFadeInOut(visible = state.toolFeedSource == ToolFeedSource.FILE) {
                                // remember has no keys, so the field is seeded from toolFeedPath
                                // once, on first composition. Later changes to state.toolFeedPath
                                // do not overwrite what the user typed. In the isError check
                                // below, "tools.feed" and "tools.feed.xz.signed" are accepted,
                                // "tools.xml" is flagged, and empty or blank text is never
                                // flagged.
                                var path by remember { mutableStateOf(TextFieldValue(state.toolFeedPath ?: "")) }
                                Input(
                                    value = path,
                                    modifier = Modifier.padding(top = 2.5.unit),
                                    isError = path.text.isNotBlank() &&
                                            !(path.text.endsWith(".feed") || path.text.endsWith(".xz.signed")),
                                ) {
                                    // TextFieldValue also changes when only the cursor or
                                    // selection moves. Comparing the text keeps those moves from
                                    // calling the model. The local value is still replaced on the
                                    // next line so cursor moves stay visible. Invalid paths reach
                                    // the model too, because isError is only visual.
                                    if (it.text != path.text) {
                                        model.onToolFeedPathChange(it.text)
                                    }
                                    path = it
                                }
                            }
                        }) {
                            Text("File")
                        })
                        add(RadioItem(ToolFeedSource.URL, description = {
                            Text(
                                "URL pointing to a feed file (.feed.xz.signed)",
                                color = LocalContentColor.current
                            )
                            FastFadeInOut(visible = state.toolFeedSource == ToolFeedSource.URL) {
                                var uri by remember { mutableStateOf(TextFieldValue(state.toolFeedUrl ?: "")) }
                                Input(
                                    value = uri,
                                    modifier = Modifier.padding(top = 2.5.unit),
                                    isError = uri.text.isNotBlank() && !uri.text.endsWith(".xz.signed"),
                                ) {
                                    // Only text edits reach onToolFeedUrlChange. The URL is not
                                    // parsed or checked before it is sent.
                                    if (it.text != uri.text) {
                                        model.onToolFeedUrlChange(it.text)
                                    }
                                    uri = it
                                }
                            }
                        }) {
                            Text("URL")
                        })
                    }
                },
                selected = model.state.value?.toolFeedSource ?: ToolFeedSource.PRODUCTION,
                modifier = Modifier.padding(start = 20.dp),
                onSelect = model::onToolFeedSourceChange
            )
        }
    }

    // Unlike most rows below, this toggle and the MCP Hub and Kitchen Sink toggles are always
    // shown. They read their state fields directly, with no null check.
    BooleanPreference(
        "Enable new UI",
        "The new UI design is available across the full application and widget. Restart to apply the changes.",
        state.newUI,
        model::onNewUIChange,
    )

    // Nullable boolean fields follow one pattern: null omits the row, and otherwise its value
    // drives the switch. Here the subtitle is shown only while the value is false.
    state.useSymmetricalAnimatedBorderStyle?.let {
        BooleanPreference(
            title = "Use the Symmetrical animated border style",
            subtitle = if (it) null else "The Dynamic style is now active",
            checked = it,
            onCheckedChanged = model::onAnimatedBorderStyleChange
        )
    }

    state.highlightRecompositions?.let {
        BooleanPreference(
            title = "Highlight recompositions of the main content",
            checked = it,
            onCheckedChanged = model::onHighlightRecompositionsChange
        )
    }

    state.welcome?.let {
        BooleanPreference(
            title = "Allow Welcome screen",
            subtitle = "Adds an item to the installed tools menu to navigate to a future Welcome screen",
            checked = it,
            onCheckedChanged = model::onWelcomeChange
        )
    }

    state.showHiddenTools?.let {
        BooleanPreference(
            title = "Show hidden tools",
            subtitle = "JetBrains Client, Toolbox App, etc.",
            checked = it,
            onCheckedChanged = model::onShowHiddenToolsChange
        )
    }

    state.academyTab?.let {
        BooleanPreference(
            title = "Enable Academy tab",
            subtitle = "Enable Academy tab with JetBrains Academy course catalog",
            checked = it,
            onCheckedChanged = model::onAcademyTabChange
        )
    }

    // This overload takes composable lambdas for title and subtitle instead of plain strings.
    BooleanPreference(
        checked = state.mcpHub,
        onCheckedChanged = model::onMcpHubChange,
        title = { Text("Enable MCP Hub") },
        subtitle = { Text("Restart required") }
    )

    Field(
        label = { Text("MCP Station connection") }
    ) {
        // Each button carries an integer key: -1 for Disabled, 0 for Stdio and 1 for Remote. The
        // chosen key is passed unchanged to onMcpStationConnectChange and is compared against
        // state.mcpStationConnect to mark the selection.
        ToggleButtonGroup(
            items = listOf(
                ToggleButtonItem(-1, "Disabled"),
                ToggleButtonItem(0, "Stdio"),
                ToggleButtonItem(1, "Remote")
            ),
            selected = state.mcpStationConnect,
            onSelect = model::onMcpStationConnectChange
        )
    }

    BooleanPreference(
        checked = state.mcpKitchenSink,
        onCheckedChanged = model::onMcpKitchenSinkChange,
        title = { Text("Enable MCP Kitchen Sink") },
        subtitle = { Text("Restart required") }
    )

    Field {
        // The field is seeded once from authServiceUrl, or from empty text when that is null. The
        // combobox items are suggestions, and any text can still be typed. isError depends only on
        // whether toUriOrNull yields a value.
        var url by remember { mutableStateOf(TextFieldValue(state.authServiceUrl ?: "")) }
        Combobox(
            value = url,
            items = listOf(
                ComboboxItem.Value("https://auth.example/services/oauth", null, null),
                ComboboxItem.Value("http://localhost:8089/services/oauth", null, null)
            ),
            label = "Auth service URL",
            isError = url.text.toUriOrNull() == null,
        ) {
            if (it.text != url.text) {
                // Blank text becomes null, so clearing the field, or typing only spaces, sends
                // null to the model instead of an empty string.
                model.onAuthServiceUrlChange(it.text.takeIf { it.isNotBlank() })
            }
            url = it
        }
    }

    state.browserIntegration?.let {
        BooleanPreference(
            title = "Register Toolbox App in browsers",
            subtitle = "Restart required",
            checked = it,
            onCheckedChanged = model::onBrowserIntegrationChange
        )
    }

    state.frameFreezeDetectEnabled?.let {
        BooleanPreference(
            checked = it,
            onCheckedChanged = model::onFrameFreezeDetectChange,
            title = { Text("Detect frame freezes") },
            subtitle = { Text("Restart required") }
        )
    }

    // The latency row appears only when additionalLatency is non-null. The Duration is shown as
    // whole milliseconds, so 1.5 seconds appears as "1500".
    state.additionalLatency?.let { additionalLatency ->
        Field {
            // Although the variable is named port, it holds the latency text. It is seeded once
            // and not re-keyed on later state changes.
            var port by remember { mutableStateOf(TextFieldValue(additionalLatency.inWholeMilliseconds.toString())) }
            Input(
                value = port,
                isError = port.text.toIntOrNull() == null,
                label = "Simulated network latency (ms)"
            ) {
                if (it.text != port.text) {
                    // Only text that parses as an Int is sent, converted to a millisecond
                    // Duration, so "250" becomes 250 ms. Text such as "" or "12a" sets isError and
                    // sends nothing, and the model keeps its last valid value. A negative number
                    // such as "-5" parses and is sent as is.
                    it.text.toIntOrNull()
                        ?.let { delay -> model.onAdditionalLatencyChange(delay.toDuration(DurationUnit.MILLISECONDS)) }
                }
                port = it
            }
        }
    }

    state.showBandwidthUsage?.let {
        BooleanPreference(
            title = "Show bandwidth usage",
            subtitle = "Visible on every connected environment",
            checked = it,
            onCheckedChanged = model::onShowBandwidthUsageChange
        )
    }

    state.logTransportMetrics?.let {
        BooleanPreference(
            title = "Log metrics of Agent method calls",
            subtitle = "Reconnection required",
            checked = it,
            onCheckedChanged = model::onLogTransportMetricsChange
        )
    }

    state.advancedIDEDirectoryManagementEnabled?.let {
        BooleanPreference(
            title = "Enable advanced IDE directory management",
            checked = it,
            onCheckedChanged = model::onAdvancedIDEDirectoryManagementChange
        )
    }

    state.enableLicenseUI?.let {
        BooleanPreference(
            title = "Enable license UI",
            checked = it,
            onCheckedChanged = model::onEnableLicenseUIChange
        )
    }

    state.useModernClientConnectionFlow?.let {
        BooleanPreference(
            title = "Use modern client connection flow",
            checked = it,
            onCheckedChanged = model::onUseModernClientConnectionFlowChange
        )
    }

    state.enableJbidesRdIntegration?.let {
        BooleanPreference(
            title = "Enable JBIDES integration in Remote Development",
            checked = it,
            onCheckedChanged = model::onEnableJbidesRdIntegration
        )
    }

    state.detectToolsFreezes?.let {
        BooleanPreference(
            title = "Show troubleshooting dialog for unresponsive tool",
            checked = it,
            onCheckedChanged = model::onDetectToolsFreezesChange,
            modifier = Modifier.highlightable(FormFields.Troubleshooting)
        )
    }

    // The layout direction turns the start and end sides of DefaultFieldPaddings into concrete
    // values, so the horizontal padding follows left-to-right or right-to-left layout. Only the
    // top padding is replaced, with 13.dp.
    val layoutDirection = LocalLayoutDirection.current
    Field(
        contentPadding = PaddingValues(
            start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
            top = 13.dp,
            end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
            bottom = DefaultFieldPaddings.calculateBottomPadding(),
        ),
        bottomContent = {}
    ) {
        Link("Open Kitchen Sink", onClick = { navigator.navigate(Screen.KitchenSink) })
    }

    Field {
        Link("Test What's new…", onClick = { navigator.navigate(Screen.TestWhatsNew) })
    }

    Field { }

    Field { }

    Field { }

    Field { }

    // Both statistics links appear whenever isStatisticsEnabled is non-null, whether it is true or
    // false. The boolean is used only for the fade in the bottom content of the second field.
    state.isStatisticsEnabled?.let {
        Field {
            // These links call the model directly and do not navigate.
            Link("Show unsent statistics…", onClick = model::showUnsentStatistics)
        }

        Field(
            bottomContent = {
                // Room for extra statistics options, shown only while statistics are disabled
                FastFadeInOut(!it, enter = fastVerticalExpandTransition, exit = fastVerticalShrinkTransition) {
                }
            }
        ) {
            Link("Force submit statistics", onClick = model::forceSubmitStatistics)
        }
    }

    // This row follows the same whole-millisecond parsing as the simulated latency row. It appears
    // only when newEnvironmentFormBusyExtensionTime is non-null, and `it` here is that Duration.
    state.newEnvironmentFormBusyExtensionTime?.let {
        Field {
            var delay by remember { mutableStateOf(TextFieldValue(it.inWholeMilliseconds.toString())) }
            Input(
                value = delay,
                isError = delay.text.toIntOrNull() == null,
                label = "New environment form minimum animation time (ms)"
            ) {
                // Inside the change lambda, `it` is the new TextFieldValue. Inside the nested let,
                // `delay` is the parsed Int, which shadows the remembered state of the same name.
                // Only the assignment on the next line touches the state variable.
                if (it.text != delay.text) {
                    it.text.toIntOrNull()
                        ?.let { delay -> model.onNewEnvironmentFormBusyExtensionTimeChange(delay.toDuration(DurationUnit.MILLISECONDS)) }
                }
                delay = it
            }
        }
    }
}
