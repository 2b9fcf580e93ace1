/*
 * Renders the collapsible "Internal settings" section as a Compose UI. Most rows appear only when
 * the matching nullable field of SettingsViewState.Internal is non-null, and user edits go to the
 * matching SettingsViewModel.Internal callback. Text inputs keep their own remembered
 * TextFieldValue, seeded once from state. They pass only real text changes on to the model, and
 * they keep their own cursor and selection. Two switches bypass the model and write through
 * changeDatabase with a ChangeScope. Two links use the captured navigator to open other screens.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.extensions.toUriOrNull
import com.jetbrains.toolbox.frontend.FrontendSettingsEntity
import com.jetbrains.toolbox.platform.plugins.MarketplaceInstance
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.ui.LocalLifecycleTracker
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.form.HotkeyInput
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
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition
import org.jetbrains.crystal.decorations.highlightable
import org.jetbrains.crystal.geometry.unit
import kotlin.time.Duration.Companion.milliseconds

/**
 * UI preferences under "Internal settings" section.
 */
@Composable
fun InternalSection(
    state: SettingsViewState.Internal,
    model: SettingsViewModel.Internal,
    onHeaderClick: () -> Unit = {},
    expanded: Boolean = false
) {
    // The navigator is read once here and captured by the Kitchen Sink and What's New links
    // further down.
    val navigator = LocalNavigator.current
    // Expansion is controlled by the caller: expanded and onHeaderClick are passed straight
    // through, and this function keeps no open or closed state of its own.
    CollapsibleSection(
        {
            Icon(Icons.Default.Settings, contentDescription = null)
        },
        "Internal settings",
        expanded = expanded,
        onHeaderClick = onHeaderClick
    ) {
        // The plugins-source row is hidden when pluginsSource is null.
        state.pluginsSource?.let {
            Field(
                heading = {
                    Text("Plugins source")
                }
            ) {
                // There is one radio option per MarketplaceInstance.values entry, labelled with
                // its moniker. remember(model) keeps the same bound callback across recompositions
                // until the model instance changes.
                RadioButtonGroup(
                    items = MarketplaceInstance.values.map {
                        RadioItem(
                            value = it,
                            text = {
                                Text(it.moniker)
                            }
                        )
                    },
                    modifier = Modifier.padding(start = 20.dp),
                    selected = state.pluginsSource ?: MarketplaceInstance.PROD,
                    onSelect = remember(model) { model::setPluginsSource }
                )
            }
        }

        state.toolFeedSource?.let { toolFeedSource ->
            Field(heading = {
                Text("Tool feed source")
            }) {
                // The option list is rebuilt on every composition, always in the order Production,
                // Staging, File, URL. Only Production is unconditional, so with both flags off the
                // group shows a single option.
                val items = mutableListOf<RadioItem<ToolFeedSource>>()
                items.add(
                    RadioItem(
                        value = ToolFeedSource.PRODUCTION,
                        description = {
                            Text("Default tool feed")
                        },
                        text = {
                            Text("Production")
                        }
                    )
                )

                // The flag is a nullable Boolean, so null hides the Staging option the same way
                // false does.
                if (state.stagingAsFeedSourceAllowed == true) {
                    items.add(
                        RadioItem(
                            value = ToolFeedSource.STAGING,
                            description = {
                                Text("Staging tool feed")
                            },
                            text = {
                                Text("Staging")
                            }
                        )
                    )
                }

                // One build-time flag gates both the File and the URL options together.
                if (Build.allowChangingFeedSource) {
                    items.add(
                        RadioItem(
                            value = ToolFeedSource.FILE,
                            description = {
                                Text(
                                    "Path pointing to a feed file (.feed or .feed.xz.signed)",
                                    color = LocalContentColor.current
                                )
                                FastFadeInOut(state.toolFeedSource == ToolFeedSource.FILE) {
                                    // remember has no key, so the field is seeded from
                                    // state.toolFeedPath only when this content first enters
                                    // composition. Later changes to state.toolFeedPath while it
                                    // stays composed do not overwrite what the user has typed.
                                    val path = remember {
                                        mutableStateOf(
                                            TextFieldValue(
                                                state.toolFeedPath ?: ""
                                            )
                                        )
                                    }
                                    // The error flag is only visual, and the model still receives
                                    // every text. Traced cases: "" is not an error, "a.feed" and
                                    // "a.feed.xz.signed" pass, and "a.xml" is flagged. The second
                                    // suffix check accepts any name ending in ".xz.signed", not
                                    // only ".feed.xz.signed".
                                    Input(
                                        path.value,
                                        isError = path.value.text.isNotBlank() && (!path.value.text.endsWith(".feed") && !path.value.text.endsWith(
                                            ".xz.signed"
                                        )),
                                        modifier = Modifier.padding(top = 2.5.unit),
                                        onValueChange = remember(model) {
                                            {
                                                // TextFieldValue also changes on cursor moves and
                                                // selection changes, so comparing only the text
                                                // means those moves do not trigger
                                                // onToolFeedPathChange.
                                                if (it.text != path.value.text) { model.onToolFeedPathChange(it.text) }
                                                // The local value is replaced on every callback,
                                                // including selection-only ones. Without this the
                                                // cursor and selection would not move in the input.
                                                path.value = it
                                            }
                                        }
                                    )
                                }
                            },
                            text = {
                                Text("File")
                            }
                        )
                    )

                    items.add(
                        RadioItem(
                            value = ToolFeedSource.URL,
                            description = {
                                Text(
                                    "URL pointing to a feed file (.feed.xz.signed)",
                                    color = LocalContentColor.current
                                )
                                FastFadeInOut(state.toolFeedSource == ToolFeedSource.URL) {
                                    // This is seeded once from state.toolFeedUrl, following the
                                    // same pattern as the file path above.
                                    val uri = remember {
                                        mutableStateOf(
                                            TextFieldValue(
                                                state.toolFeedUrl ?: ""
                                            )
                                        )
                                    }
                                    // Unlike the file input, this one also flags "x.feed", because
                                    // only the ".xz.signed" suffix is accepted. Blank text is not
                                    // flagged.
                                    Input(
                                        uri.value,
                                        isError = uri.value.text.isNotBlank() && !uri.value.text.endsWith(".xz.signed"),
                                        modifier = Modifier.padding(top = 2.5.unit),
                                        onValueChange = remember(model) {
                                            {
                                                // Only actual text edits reach onToolFeedUrlChange;
                                                // cursor and selection moves update the local value
                                                // alone.
                                                if (it.text != uri.value.text) { model.onToolFeedUrlChange(it.text) }
                                                uri.value = it
                                            }
                                        }
                                    )
                                }
                            },
                            text = {
                                Text("URL")
                            }
                        )
                    )
                }

                // The selection is read from model.state.value, not from the state parameter, and
                // falls back to PRODUCTION when that value is null.
                RadioButtonGroup(
                    items = items,
                    modifier = Modifier.padding(start = 20.dp),
                    selected = model.state.value?.toolFeedSource ?: ToolFeedSource.PRODUCTION,
                    onSelect = remember(model) { model::setToolFeedSource }
                )
            }
        }

        // The description appears only while the symmetrical style is off; when it is on, a null
        // description is passed.
        state.useSymmetricalAnimatedBorderStyle?.let { symmetricalEnabled ->
            BooleanPreference(
                name = "Use the Symmetrical animated border style",
                description = if (symmetricalEnabled) null else "The Dynamic style is now active",
                value = symmetricalEnabled,
                setChecked = remember(model) { model::onSetUseSymmetricalAnimatedBorderStyle }
            )
        }

        // Like the rows that follow, this switch appears only when its state field is non-null,
        // and each toggle calls the model setter bound by remember(model).
        state.highlightRecompositions?.let { value ->
            BooleanPreference(
                name = "Highlight recompositions of the main content",
                value = value,
                setChecked = remember(model) { model::onSetHighlightRecompositions }
            )
        }

        // The description text says this toggle adds an entry to the installed tools menu.
        state.welcome?.let { value ->
            BooleanPreference(
                name = "Allow Welcome screen",
                description = "Adds an item to the installed tools menu to navigate to a future Welcome screen",
                value = value,
                setChecked = remember(model) { model::onSetWelcome }
            )
        }

        // When this field is null, the whole row is omitted rather than shown as off.
        state.showHiddenTools?.let { value ->
            BooleanPreference(
                name = "Show hidden tools",
                description = "JetBrains Client, Toolbox App, etc.",
                value = value,
                setChecked = remember(model) { model::onSetShowHiddenTools }
            )
        }

        // "Restart required" is just shown to the user here; the toggle only calls onSetGateway.
        state.gateway?.let { value ->
            BooleanPreference(
                name = "Enable Gateway integration",
                description = "Restart required",
                value = value,
                setChecked = remember(model) { model::onSetGateway }
            )
        }

        // Both the displayed value and whether the switch can be used depend on gateway being
        // exactly true. Example: enableDevcontainersIntegration = true with gateway = false or
        // null shows an unchecked, disabled switch. The stored value passes through unchanged and
        // is shown again once gateway becomes true.
        state.enableDevcontainersIntegration?.let { value ->
            BooleanPreference(
                value = value && state.gateway == true,
                enabled = state.gateway == true,
                setChecked = remember(model) { model::onEnableDevcontainersIntegration },
                name = {
                    Text("Enable devcontainers integration")
                },
                description = {
                    Text(
                        text = "Allow \"Copy to Clipboard\" action and connect directly in the IDE"
                    )
                }
            )
        }

        // The same showAiChat value also decides, together with multiWindowMode, whether the Quick
        // AI chat hotkey input is shown further down.
        state.showAiChat?.let { value ->
            BooleanPreference(
                name = "Show AI chat",
                description = "Enable JetBrains AI-based chat",
                value = value,
                setChecked = remember(model) { model::onSetShowAiChat }
            )
        }

        // This switch is not wrapped in a null check, so it is always rendered from state.mcpHub.
        BooleanPreference(
            name = {
                Text("Enable MCP hub")
            },
            description = {
                Text(text = "Install MCP")
            },
            value = state.mcpHub,
            setChecked = remember(model) { model::onSetEnableMcpHub }
        )

        Field(heading = { Text("MCP: Connect Toolbox App to MCP Station") }) {
            // The options carry the integer values -1, 0 and 1. Whichever one is chosen is passed
            // as is to onEnableMcpStation and matched against state.mcpStationConnect for the
            // selection.
            ToggleButtonGroup(
                items = listOf(
                    ToggleButtonItem(-1, "Disabled"),
                    ToggleButtonItem(0, "Stdio"),
                    ToggleButtonItem(1, "Remote")
                ),
                selected = state.mcpStationConnect,
                onSelect = remember(model) { model::onEnableMcpStation }
            )
        }

        // This switch is always rendered from state.mcpKitchenSink, with no null check.
        BooleanPreference(
            name = {
                Text("Use kitchen sink for MCP")
            },
            description = {
                Text(text = "Adds a fake toolset for QA")
            },
            value = state.mcpKitchenSink,
            setChecked = remember(model) { model::onEnableMcpKitchenSinkForQa }
        )

        Field {
            // The auth URL text is seeded once from state.authServiceUrl, with null shown as an
            // empty field.
            val auth = remember {
                mutableStateOf(
                    TextFieldValue(
                        text = state.authServiceUrl ?: ""
                    )
                )
            }
            // The two preset entries are suggestions; the field accepts any typed text. It is
            // flagged as an error whenever toUriOrNull yields null for the current text.
            Combobox(
                value = auth.value,
                items = listOf(
                    ComboboxItem.Value("https://auth.example/services/oauth", null, null),
                    ComboboxItem.Value("http://localhost:8089/services/oauth", null, null)
                ),
                label = "Auth service URL",
                isError = auth.value.text.toUriOrNull() == null,
                onValueChange = remember(model) {
                    {
                        if (it.text != auth.value.text) {
                            // Blank text, such as a cleared field or only spaces, is sent as null
                            // instead of an empty string.
                            model.onAuthServiceUrlChange(it.text.takeIf { text -> text.isNotBlank() })
                        }
                        // The local value is stored even when only the selection moved, so the
                        // cursor tracks correctly.
                        auth.value = it
                    }
                }
            )
        }

        state.browserIntegration?.let { value ->
            BooleanPreference(
                name = "Register Toolbox App in browsers",
                description = "Restart required",
                value = value,
                setChecked = remember(model) { model::onSetBrowserIntegration }
            )
        }

        state.frameFreezeDetectEnabled?.let { value ->
            BooleanPreference(
                value = value,
                setChecked = remember(model) { model::onEnableFrameFreezeDetection },
                name = { Text("Detect and warn if main interface frame freeze") },
                description = { Text("Must be enabled in order for the Gateway to have work") }
            )
        }

        state.additionalLatency?.let { value ->
            Field {
                // The field starts from the Duration in whole milliseconds, so for example 1.5
                // seconds shows as "1500".
                val ms = remember {
                    mutableStateOf(
                        TextFieldValue(
                            text = value.inWholeMilliseconds.toString()
                        )
                    )
                }
                // Text that toIntOrNull cannot parse is flagged, and its value is never sent.
                Input(
                    value = ms.value,
                    isError = ms.value.text.toIntOrNull() == null,
                    onValueChange = remember(model) {
                        {
                            if (it.text != ms.value.text) {
                                // Example: typing "250" sends 250.milliseconds. Typing "25a" sends
                                // nothing and leaves the model at its last valid value, while the
                                // field still shows "25a". Numbers outside the Int range also fail
                                // to parse. Negative numbers such as "-5" parse and are sent.
                                it.text.toIntOrNull()?.let { value ->
                                    model.onAdditionalLatencyChange(value.milliseconds)
                                }
                            }
                            ms.value = it
                        }
                    },
                    label = "Simulated network latency (ms)"
                )
            }
        }

        state.showBandwidthUsage?.let { value ->
            BooleanPreference(
                name = "Show bandwidth usage",
                description = "Visible on every connected environment",
                value = value,
                setChecked = remember(model) { model::onSetShowBandwidthUsage }
            )
        }

        state.logTransportMetrics?.let { value ->
            BooleanPreference(
                name = "Log metrics of Agent method calls",
                description = "Reconnection required",
                value = value,
                setChecked = remember(model) { model::onSetLogTransportMetrics }
            )
        }

        // Multi-window mode is also one of the two conditions for the AI chat hotkey input below.
        state.multiWindowMode?.let {
            BooleanPreference(
                name = "Use multi-window mode",
                value = it,
                setChecked = remember(model) { model::setUseMultiWindowMode }
            )
        }

        // This switch appears only when advancedIDEDirectoryManagementEnabled is non-null.
        state.advancedIDEDirectoryManagementEnabled?.let {
            BooleanPreference(
                name = "Enable advanced IDE directory management",
                value = it,
                setChecked = remember(model) { model::setEnableAdvancedDirectoryManagementInternal }
            )
        }

        // This switch appears only when enableLicenseUI is non-null.
        state.enableLicenseUI?.let {
            BooleanPreference(
                name = "Enable license UI",
                value = it,
                setChecked = remember(model) { model::setEnableLicenseUI }
            )
        }

        // This switch appears only when enableInstantUpdate is non-null.
        state.enableInstantUpdate?.let {
            BooleanPreference(
                name = "Enable instant update",
                value = it,
                setChecked = remember(model) { model::setEnableInstantUpdate }
            )
        }

        // This switch appears only when useModernClientConnectionFlow is non-null.
        state.useModernClientConnectionFlow?.let {
            BooleanPreference(
                name = "Use modern client connection flow",
                value = it,
                setChecked = remember(model) { model::setUseModernClientConnectionFlow }
            )
        }

        // This switch appears only when enableJbidesRdIntegration is non-null.
        state.enableJbidesRdIntegration?.let {
            BooleanPreference(
                name = "Enable JBIDES integration in Remote Development",
                value = it,
                setChecked = remember(model) { model::setEnableJbidesRdIntegration }
            )
        }

        // This row also gets a highlightable modifier keyed by FormFields.Troubleshooting, unlike
        // the other switches in the section.
        state.detectToolsFreezes?.let {
            BooleanPreference(
                name = "Show troubleshooting dialog for unresponsive tool",
                value = it,
                setChecked = remember(model) { model::onShowFreezeRunningToolDialog },
                modifier = Modifier.highlightable(FormFields.Troubleshooting)
            )
        }

        // These are always present
        BooleanPreference(
            name = "Allow frontend process",
            value = FrontendSettingsEntity.allowFrontendProcess,
            setChecked = changeDatabase(
                remember<ChangeScope.(Boolean) -> Unit> {
                    { FrontendSettingsEntity.setAllowFrontendProcess(this, it) }
                }
            )
        )

        // This switch and the frontend-process switch above read their values from outside the
        // view state and bypass the model. Each passes changeDatabase a remembered lambda that
        // gets a ChangeScope as its receiver and hands it to the setter. This lambda is keyed on
        // lifecycleManager, so it is rebuilt if the tracker instance changes.
        val lifecycleManager = LocalLifecycleTracker.current
        BooleanPreference(
            name = "Allow UI → daemon transition",
            value = lifecycleManager.allowUiToDaemonTransition,
            setChecked = changeDatabase(
                remember<ChangeScope.(Boolean) -> Unit>(lifecycleManager) {
                    { lifecycleManager.setAllowUiToDaemonTransition(this, it) }
                }
            )
        )

        // Hotkey for Quick AI chat
        if (state.showAiChat == true && state.multiWindowMode == true) {
            // The hotkey input appears only when showAiChat and multiWindowMode are both exactly
            // true, so null counts as false for either one.
            HotkeyInput(
                hotkey = state.aiChatHotkey,
                label = "Quick AI chat hotkey",
                onHotkeyUpdate = remember(model) { model::setSpotlightHotkey }
            )
        }

        // Button in internal settings to navigate to Kitchen Sink (for internal usage)
        val layoutDirection = LocalLayoutDirection.current
        // The top padding is 13 dp instead of the default. Start, end and bottom come from
        // DefaultFieldPaddings, with start and end resolved for the current layout direction so
        // they swap in right-to-left layouts.
        Field(
            padding = PaddingValues(
                start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
                top = 13.dp,
                end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
                bottom = DefaultFieldPaddings.calculateBottomPadding()
            ),
            description = {
                Text("Showcase of UI components")
            },
            content = {
                Link(
                    text = "Open Kitchen Sink",
                    onClick = remember(navigator) {
                        {
                            // The click lambda is remembered per navigator instance, so it always
                            // targets the navigator captured at the top of the function.
                            navigator.navigate(Screen.KitchenSink)
                        }
                    }
                )
            }
        )

        // Button in internal settings to navigate to What's New
        Field {
            Link(
                text = "Test What's new\u2026",
                onClick = remember(navigator) {
                    {
                        // This opens the TestWhatsNew screen through the same captured navigator.
                        navigator.navigate(Screen.TestWhatsNew)
                    }
                }
            )
        }

        // These four fields hold only a text label each, with no controls or callbacks.
        Field {
            Text("Internal diagnostics")
        }

        Field {
            Text("Internal tools")
        }

        Field {
            Text("Internal troubleshooting")
        }

        Field {
            Text("Internal testing")
        }

        // The statistics links appear whenever isStatisticsEnabled is non-null, whether it is true
        // or false.
        state.isStatisticsEnabled?.let { statisticsEnabled ->
            Field {
                // The unsent-statistics link calls the model directly and does not depend on
                // whether sharing is enabled.
                Link(
                    text = "Show unsent statistics…",
                    onClick = remember(model) { model::onShowUnsentStatisticsDialog }
                )
            }

            // These only work with statistics enabled
            Field(
                description = {
                    FastFadeInOut(
                        visible = !statisticsEnabled,
                        enterTransition = fastVerticalExpandTransition,
                        exitTransition = fastVerticalShrinkTransition
                    ) {
                        // This note expands into view only while statistics sharing is disabled.
                        // The force-submit link below stays clickable either way.
                        Text("These only work with usage statistics sharing enabled")
                    }
                }
            ) {
                Link(
                    text = "Force submit statistics",
                    onClick = remember(model) { model::onForceStatisticsSubmit }
                )
            }
        }

        // This follows the same millisecond-input pattern as the simulated latency. Here the outer
        // `it` is the Duration, while the `it` inside onValueChange is the new TextFieldValue.
        state.newEnvironmentFormBusyExtensionTime?.let {
            Field {
                // Because remember has no key, later changes to
                // newEnvironmentFormBusyExtensionTime do not replace the text while this field
                // stays composed.
                val ms = remember {
                    mutableStateOf(
                        TextFieldValue(
                            text = it.inWholeMilliseconds.toString()
                        )
                    )
                }
                Input(
                    value = ms.value,
                    isError = ms.value.text.toIntOrNull() == null,
                    onValueChange = remember(model) {
                        {
                            // Only text changes that parse as an Int reach
                            // onNewEnvironmentFormBusyExtensionTimeChange. Unparseable text stays
                            // local and is flagged as an error.
                            if (it.text != ms.value.text) {
                                it.text.toIntOrNull()?.let { value ->
                                    model.onNewEnvironmentFormBusyExtensionTimeChange(value.milliseconds)
                                }
                            }
                            ms.value = it
                        }
                    },
                    label = "New environment form minimum animation time (ms)"
                )
            }
        }
    }
}
