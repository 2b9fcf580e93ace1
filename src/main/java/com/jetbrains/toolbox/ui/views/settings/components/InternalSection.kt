/*
 * Renders the "Internal" collapsible block of the settings screen. Each control reads its value
 * from a SettingsViewState.Internal snapshot and reports edits through the matching
 * SettingsViewModel.Internal callback. Most rows appear only when their state field is non-null,
 * so the state decides which rows are visible. Free-text inputs keep their own local
 * TextFieldValue and forward only text changes to the model. A few rows bypass the model: one
 * reads and writes FrontendSettingsEntity directly, and others navigate, throw, or close the
 * window for diagnostics.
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
import org.jetbrains.crystal.LocalWindowDescriptor
import com.jetbrains.toolbox.desktop.hotkeys.format
import com.jetbrains.toolbox.internal.Diagnostics
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalAppCoroutineScope
import com.jetbrains.toolbox.ui.actions.LocalDirectShortcutResolver
import com.jetbrains.toolbox.ui.actions.UIActions
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.theme.CrystalPalette
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.extensions.toUriOrNull
import com.jetbrains.toolbox.frontend.FrontendSettingsEntity
import com.jetbrains.toolbox.platform.plugins.MarketplaceInstance
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.components.gateway.Combobox
import com.jetbrains.toolbox.ui.components.gateway.ComboboxItem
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
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition
import org.jetbrains.crystal.decorations.highlightable
import kotlin.time.Duration.Companion.milliseconds

/**
 * Entry point for the section. The header and the collapsed or expanded state are controlled by
 * the caller through expanded and onHeaderClick.
 */
@Composable
fun InternalSection(state: SettingsViewState.Internal, model: SettingsViewModel.Internal, onHeaderClick: (() -> Unit)? = {}, expanded: Boolean = false) {
    // A null onHeaderClick becomes a no-op lambda, because CollapsibleSection takes a non-null
    // handler. The default value {} behaves the same way.
    CollapsibleSection(
        { Text("Internal") }, "Internal settings", expanded = expanded, onHeaderClick = onHeaderClick ?: {}
    ) {

        InternalSettingsContent(state, model)
    }
}

/**
 * Emits the section's rows in a fixed top-to-bottom order. The navigator is read once here so that
 * the navigation links further down can share it.
 */
@Composable
fun InternalSettingsContent(state: SettingsViewState.Internal, model: SettingsViewModel.Internal) {
    val navigator = LocalNavigator.current

    // The plugins source chooser is shown only when pluginsSource is non-null. It offers one radio
    // item for every MarketplaceInstance value, labelled with its moniker.
    state.pluginsSource?.let {
        Field(label = { Text("Plugins source") }) {
            RadioButtonGroup(
                MarketplaceInstance.values.map { RadioItem(it, content = { Text(it.moniker) }) },
                state.pluginsSource ?: MarketplaceInstance.PROD,
                Modifier.padding(start = 20.dp),
                onCheckedChange = model::onPluginsSourceChange
            )
        }
    }

    // The tool feed chooser is shown only when toolFeedSource is non-null. The list of choices is
    // built fresh on each composition from flags.
    state.toolFeedSource?.let {
        Field(label = { Text("Tool feed source") }) {
            RadioButtonGroup(
                buildList {
                    add(
                        RadioItem(
                            ToolFeedSource.PRODUCTION,
                            description = { Text("Remote feed that is distributed for end users", color = LocalContentColor.current) },
                            content = { Text("Production") }
                        )
                    )
                    // The comparison with == true treats a null stagingAsFeedSourceAllowed the
                    // same as false, so Staging is hidden unless it is explicitly allowed.
                    if (state.stagingAsFeedSourceAllowed == true) {
                        add(
                            RadioItem(
                                ToolFeedSource.STAGING,
                                description = { Text("Remote feed that is used for testing purposes", color = LocalContentColor.current) },
                                content = { Text("Staging") }
                            )
                        )
                    }

                    // One build-level flag controls both the File and URL choices. When it is off,
                    // only Production and, if allowed, Staging remain.
                    if (Build.allowChangingFeedSource) {
                        add(
                            RadioItem(
                                ToolFeedSource.FILE,
                                description = {
                                    Text("Path pointing to a feed file (.feed or .feed.xz.signed)", color = LocalContentColor.current)
                                    FastFadeInOut(state.toolFeedSource == ToolFeedSource.FILE) {
                                        // The path field is seeded once from state.toolFeedPath,
                                        // or empty if that is null. After that, the field holds
                                        // the user's text while it stays in composition.
                                        var path by remember { mutableStateOf<TextFieldValue>(TextFieldValue(state.toolFeedPath ?: "")) }
                                        // Blank text is not marked as an error. For example,
                                        // "a.feed" and "a.feed.xz.signed" pass, while "a.xml" is
                                        // flagged. The check only affects how the field looks and
                                        // does not block saving.
                                        val error = path.text.isNotBlank() && !path.text.endsWith(".feed") && !path.text.endsWith(".xz.signed")
                                        Input(
                                            path,
                                            Modifier.padding(top = 2.5.unit),
                                            isError = error,
                                            onValueChange = {
                                                if (it.text != path.text) {
                                                    // This only runs when the text itself changed. Caret
                                                    // or selection moves update the local field but do
                                                    // not call the model.
                                                    model.onToolFeedPathChange(it.text)
                                                }
                                                path = it
                                            }
                                        )
                                    }
                                },
                                content = { Text("File") }
                            ))

                        add(
                            RadioItem(
                                ToolFeedSource.URL,
                                description = {
                                    Text("URL pointing to a feed file (.feed.xz.signed)", color = LocalContentColor.current)
                                    FastFadeInOut(state.toolFeedSource == ToolFeedSource.URL) {
                                        // The URL field is seeded once from state.toolFeedUrl. It
                                        // is shown only while URL is the selected source.
                                        var uri by remember { mutableStateOf<TextFieldValue>(TextFieldValue(state.toolFeedUrl ?: "")) }
                                        // Only the suffix is checked, not whether the text is a
                                        // URI. For example, "a.xz.signed" passes and "a.feed" is
                                        // flagged.
                                        val error = uri.text.isNotBlank() && !uri.text.endsWith(".xz.signed")
                                        Input(
                                            uri,
                                            Modifier.padding(top = 2.5.unit),
                                            isError = error,
                                            onValueChange = {
                                                if (it.text != uri.text) {
                                                    // Like the path field, this forwards only text
                                                    // edits. Every keystroke that changes the text goes
                                                    // straight to the model.
                                                    model.onToolFeedUrlChange(it.text)
                                                }
                                                uri = it
                                            }
                                        )
                                    }
                                },
                                content = { Text("URL") }
                            )
                        )
                    }
                },
                model.state.value?.toolFeedSource ?: ToolFeedSource.PRODUCTION,
                Modifier.padding(start = 20.dp),
                onCheckedChange = model::onToolFeedSourceChange
            )
        }
    }

    // Unlike most rows, this one is always shown because newUI is not null-checked.
    BooleanPreference(
        "Enable new UI",
        "The new UI design is available across the full application and widget. Restart to apply the changes.",
        state.newUI,
        model::onNewUIChange
    )

    // When the symmetrical style is on, no description is shown. When it is off, the description
    // says the Dynamic style is active instead.
    state.useSymmetricalAnimatedBorderStyle?.let {
        BooleanPreference(
            "Use the Symmetrical animated border style",
            if (it) null else "The Dynamic style is now active",
            it,
            model::onAnimatedBorderStyleChange
        )
    }

    state.highlightRecompositions?.let {
        BooleanPreference("Highlight recompositions of the main content", null, it, model::onHighlightRecompositionsChange)
    }

    state.welcome?.let {
        BooleanPreference(
            "Allow Welcome screen",
            "Adds an item to the installed tools menu to navigate to a future Welcome screen",
            it,
            model::onWelcomeChange
        )
    }

    state.showHiddenTools?.let {
        BooleanPreference("Show hidden tools", "JetBrains Client, Toolbox App, etc.", it, model::onShowHiddenToolsChange)
    }

    state.academyTab?.let {
        BooleanPreference(
            "Enable Academy tab",
            "Enable Academy tab with JetBrains Academy course catalog",
            it,
            model::onAcademyTabChange
        )
    }

    // The MCP Hub toggle is always shown and uses the label/description slot form of
    // BooleanPreference.
    BooleanPreference(
        value = state.mcpHub,
        onChange = model::onMcpHubChange,
        label = { Text("Enable MCP Hub", it) },
        description = { Text("Connect Toolbox to configured servers as an MCP client and allow other applications to connect to Toolbox as an MCP server") }
    )

    // The choice is stored as an integer. The values -1, 0 and 1 are shown as Disabled, Stdio and
    // Remote, and the selection comes from state.mcpStationConnect.
    Field(label = { Text("MCP station connection") }) {
        ToggleButtonGroup(
            values = listOf(
                ToggleButtonItem(-1, "Disabled"),
                ToggleButtonItem(0, "Stdio"),
                ToggleButtonItem(1, "Remote")
            ),
            selected = state.mcpStationConnect,
            onChange = model::onMcpStationConnectChange
        )
    }

    BooleanPreference(
        value = state.mcpKitchenSink,
        onChange = model::onMcpKitchenSinkChange,
        label = { Text("Enable MCP Kitchen Sink", it) },
        description = { Text("Enables internal MCP screen for debugging purposes") }
    )

    Field {
        // The field is seeded once from state.authServiceUrl, or empty if that is null. After
        // that, the field keeps the typed or picked text.
        var url by remember { mutableStateOf<TextFieldValue>(TextFieldValue(state.authServiceUrl ?: "")) }
        // The combobox offers two preset URLs but also accepts free text. isError is true whenever
        // toUriOrNull cannot parse the text, including while the user is partway through typing.
        Combobox(
            url,
            listOf(
                ComboboxItem.Value("https://auth.example/services/oauth", null, null),
                ComboboxItem.Value("http://localhost:8089/services/oauth", null, null)
            ),
            label = "Auth service URL",
            isError = url.text.toUriOrNull() == null,
        ) {
            // Only text changes reach the model, so moving the caret does not rewrite the setting.
            if (it.text != url.text) {
                // A blank URL resets the setting
                model.onAuthServiceUrlChange(it.text.takeIf { text -> text.isNotBlank() })
            }
            // The local value is always updated, even when nothing is forwarded, so the field
            // shows exactly what was typed.
            url = it
        }
    }

    state.browserIntegration?.let {
        BooleanPreference("Register Toolbox App in browsers", "Restart required", it, model::onBrowserIntegrationChange)
    }

    // The description is tinted with the palette's yellow status text colour to warn about the
    // extra CPU use.
    state.frameFreezeDetectEnabled?.let {
        BooleanPreference(
            value = it,
            onChange = model::onFrameFreezeDetectChange,
            label = { Text("Detect frame freezes", it) },
            description = { Text("Leads to increased CPU usage", color = CrystalPalette.Statuses.yellowText.current) }
        )
    }

    state.additionalLatency?.let {
        Field {
            // The field's initial text is the latency in whole milliseconds. For example, 250 ms
            // shows as "250".
            var port by remember { mutableStateOf<TextFieldValue>(TextFieldValue(it.inWholeMilliseconds.toString())) }
            Input(
                port,
                onValueChange = {
                    if (it.text != port.text) {
                        // Text that is not an Int is kept in the field but not sent to the model.
                        // For example, "", "12a" or "99999999999" (which overflows Int) leaves the
                        // last valid latency in place and turns on isError.
                        val delayValue = it.text.toIntOrNull()
                        if (delayValue != null) {
                            // The Int is converted to a Duration before it is passed on, so the
                            // model receives a time value rather than a count.
                            model.onAdditionalLatencyChange(delayValue.milliseconds)
                        }
                    }
                    port = it
                },
                label = "Simulated network latency (ms)",
                isError = port.text.toIntOrNull() == null,
            )
        }
    }

    state.showBandwidthUsage?.let {
        BooleanPreference("Show bandwidth usage", "Visible on every connected environment", it, model::onShowBandwidthUsageChange)
    }

    state.logTransportMetrics?.let {
        BooleanPreference("Log metrics of Agent method calls", "Reconnection required", it, model::onLogTransportMetricsChange)
    }

    state.advancedIDEDirectoryManagementEnabled?.let {
        BooleanPreference("Enable advanced IDE directory management", null, it, model::onAdvancedIDEDirectoryManagementChange)
    }

    state.enableLicenseUI?.let {
        BooleanPreference("Enable license UI", null, it, model::onEnableLicenseUIChange)
    }

    state.useModernClientConnectionFlow?.let {
        BooleanPreference("Use modern client connection flow", null, it, model::onUseModernClientConnectionFlowChange)
    }

    state.enableJbidesRdIntegration?.let {
        BooleanPreference("Enable JBIDES integration in Remote Development", null, it, model::onEnableJbidesRdIntegration)
    }

    state.detectToolsFreezes?.let {
        BooleanPreference(
            "Show troubleshooting dialog for unresponsive tool",
            null,
            it,
            model::onDetectToolsFreezesChange,
            Modifier.highlightable(FormFields.Troubleshooting)
        )
    }

    // This row reads and writes FrontendSettingsEntity directly instead of going through the view
    // model. The setter runs inside changeDatabase, and the receiver that changeDatabase supplies
    // is passed as this.
    BooleanPreference(
        "Allow frontend process",
        value = FrontendSettingsEntity.getAllowFrontendProcess(),
        onChange = changeDatabase { value: Boolean -> FrontendSettingsEntity.setAllowFrontendProcess(this, value) },
    )

    // Start and end padding depend on layout direction, so the default paddings are resolved
    // against the current direction. Only the top padding is overridden, to 13.dp.
    val layoutDirection = LocalLayoutDirection.current
    Field(
        paddings = PaddingValues(
            DefaultFieldPaddings.calculateStartPadding(layoutDirection),
            13.dp,
            DefaultFieldPaddings.calculateEndPadding(layoutDirection),
            DefaultFieldPaddings.calculateBottomPadding()
        ),
        description = {
            val kitchenSinkHotkey = LocalDirectShortcutResolver.current.allDirectHotkeys(UIActions.navigateToKitchenSink).firstOrNull()
            SecondaryText("Use the ${kitchenSinkHotkey?.format() ?: "?"} shortcut for quick access to the screen")
        },
    ) {
        // Navigates using the navigator captured at the top of the function.
        Link("Open Kitchen Sink", onClick = { navigator.navigate(Screen.KitchenSink) })
    }

    Field {
        Link("Test What's new\u2026", onClick = { navigator.navigate(Screen.TestWhatsNew) })
    }

    Field {
        // The app-level coroutine scope is read here so the exception is raised in a coroutine
        // launched on that scope, not in the click handler.
        val appCs = LocalAppCoroutineScope.current
        // remember(appCs) keeps the same click lambda across recompositions and rebuilds it only
        // when the scope instance changes.
        Link("Throw Exception", onClick = remember(appCs) { { appCs.launch { throw Exception("Exception from coroutine") } } })
    }

    Field {
        // A yellow warning icon sits in front of the link, separated by a one-unit spacer.
        Icon(GenericImageKeys.Warning, tint = CrystalPalette.Statuses.yellow.current)
        HSpacer(1.unit)
        Link("Fill all the memory and die", onClick = Diagnostics::fillHeapWithZeros)
    }

    Field {
        // The flag lives in composition state. Clicking does not throw directly; it sets the flag,
        // and the next recomposition of this Field throws from inside composition.
        var throwFromCompose by remember { mutableStateOf(false) }
        if (throwFromCompose) throw Exception("Hello! I'm from @Composable.")
        Link("Throw Exception inside Compose", onClick = { throwFromCompose = true })
    }

    Field {
        val window = LocalWindowDescriptor.current
        // The window is closed first. runBlocking then blocks the clicking thread until System.gc
        // returns. remember(window) rebuilds the lambda only when the window descriptor changes.
        Link("Close window and run GC", onClick = remember(window) { { window.close(); runBlocking { System.gc() } } })
    }

    // Both statistics links appear only when isStatisticsEnabled is non-null. Force submit stays
    // clickable even when collection is off.
    state.isStatisticsEnabled?.let {
        Field {
            Link("Show unsent statistics\u2026", onClick = model::showUnsentStatistics)
        }
        Field(
            description = {
                FastFadeInOut(
                    !it,
                    enter = fastVerticalExpandTransition,
                    exit = fastVerticalShrinkTransition,
                ) {
                    // The notice expands into view when it is false, meaning statistics collection
                    // is disabled, and shrinks away when it becomes true.
                    Text("Statistics collection is disabled")
                }
            }
        ) {
            Link("Force submit statistics", onClick = model::forceSubmitStatistics)
        }
    }

    state.newEnvironmentFormBusyExtensionTime?.let {
        Field {
            // Follows the same pattern as the latency field. The initial text is the duration in
            // whole milliseconds, and only text that parses as an Int is forwarded as a Duration.
            var delay by remember { mutableStateOf<TextFieldValue>(TextFieldValue(it.inWholeMilliseconds.toString())) }
            Input(
                delay,
                onValueChange = {
                    if (it.text != delay.text) {
                        val delayValue = it.text.toIntOrNull()
                        if (delayValue != null) {
                            model.onNewEnvironmentFormBusyExtensionTimeChange(delayValue.milliseconds)
                        }
                    }
                    delay = it
                },
                label = "New environment form minimum animation time (ms)",
                isError = delay.text.toIntOrNull() == null,
            )
        }
    }
}
