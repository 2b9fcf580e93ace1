/*
 * Renders the internal-settings block as a collapsible form section, turning a
 * SettingsViewState.Internal snapshot into toggles, input fields and action rows. Many rows read a
 * nullable field of the state and are composed only when that field is non-null, so the state
 * decides which options appear at all. Edits go back through SettingsViewModel.Internal handlers
 * instead of being written here, except two toggles that write through changeDatabase. Rows that
 * navigate share the navigator read once at the top of the function.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.frontend.FrontendSettingsEntity
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalLifecycleTracker
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.form.HotkeyInput
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.decorations.highlightable

/**
 * The caller owns expansion: expanded and onHeaderClick are handed straight to CollapsibleSection,
 * so nothing here remembers whether the section is open. The state and model come from the caller
 * as a pair, and every row below reads state and reports back through model.
 */
@Suppress("BooleanMethodIsAlwaysInverted", "LongMethod")
@Composable
fun InternalSection(
    state: SettingsViewState.Internal,
    model: SettingsViewModel.Internal,
    onHeaderClick: (() -> Unit)? = {},
    expanded: Boolean = false,
) {
    // Read once, outside the section's content lambda, and passed into the Customize layout and
    // force-trigger-internal-errors rows further down.
    val navigator = LocalNavigator.current
    CollapsibleSection(
        { },
        title = "Internal settings",
        onHeaderClick = onHeaderClick,
        expanded = expanded,
    ) {
        // A null pluginsSource hides the whole row, label included. This helper takes (state,
        // model) while the tools-source helper below takes (model, state), so check the order when
        // editing either call.
        if (state.pluginsSource != null) Field(
            label = {
                Text("Plugins source")
            },
        ) {
            InternalSectionPluginsSource(state, model)
        }
        if (state.toolFeedSource != null) Field(
            label = {
                Text("Tools source")
            },
        ) {
            InternalSectionToolFeedSource(model, state)
        }
        // The subtitle appears only when the value is false: true shows no subtitle, false shows
        // "The Dynamic style is now active".
        state.useSymmetricalAnimatedBorderStyle?.let {
            BooleanPreference(
                title = "Use the Symmetrical animated border style",
                subtitle = if (it) null else "The Dynamic style is now active",
                value = it,
                onValueChanged = model::onUseSymmetricalAnimatedBorderStyle,
            )
        }

        state.highlightRecompositions?.let {
            BooleanPreference(
                title = "Highlight recompositions of the main content",
                value = it,
                onValueChanged = model::onHighLightRecompositions,
            )
        }
        state.welcome?.let {
            BooleanPreference(
                title = "Allow Welcome screen",
                value = it,
                onValueChanged = model::onWelcome,
                subtitle = "Adds an item to the installed tools menu to navigate to a future Welcome screen",
            )
        }
        state.showHiddenTools?.let {
            BooleanPreference(
                title = "Show hidden tools",
                value = it,
                onValueChanged = model::onShowHiddenTools,
                subtitle = "JetBrains Client, Toolbox App, etc.",
            )
        }
        state.gateway?.let {
            BooleanPreference(
                title = "Enable Gateway integration",
                value = it,
                onValueChanged = model::onGateway,
                subtitle = "Restart required",
            )
        }
        // This toggle depends on gateway. It is enabled only when state.gateway == true, and it
        // shows as on only when both its own value and gateway are true. Example:
        // enableDevcontainersIntegration = true with gateway = false or null renders as off and
        // disabled, though the stored value stays true.
        state.enableDevcontainersIntegration?.let {
            BooleanPreference(
                value = it && state.gateway == true,
                enabled = state.gateway == true,
                title = { Text("Enable Dev Containers integration") },
                subtitle = { Text("Restart required") },
                onValueChanged = model::onEnableDevcontainers,
            )
        }
        state.showAiChat?.let {
            BooleanPreference(
                title = "Show AI chat",
                subtitle = "Enable JetBrains AI-based chat",
                value = it,
                onValueChanged = model::onShowAiChat,
            )
        }
        // mcpHub is passed directly, not through let, so this toggle is always shown, unlike the
        // optional toggles above.
        BooleanPreference(
            value = state.mcpHub,
            onValueChanged = model::onMcpHub,
            title = { Text("Enable MCP hub") },
            subtitle = { Text("Restart required") },
        )
        // The address field is composed whether or not the MCP hub toggle is on.
        Field(
            label = {
                Text("MCP hub external client address")
            },
        ) {
            InternalSectionMcpHubExternalClientAddress(state, model)
        }
        BooleanPreference(
            value = state.mcpKitchenSink,
            onValueChanged = model::onMcpKitchenSink,
            title = { Text("Enable MCP kitchen sink") },
            subtitle = { Text("Restart required") },
        )
        // The port field has no label and, like the address field, stays visible whatever
        // mcpKitchenSink is set to.
        Field { InternalSectionMcpKitchenSinkPort(model, state) }
        state.browserIntegration?.let {
            BooleanPreference(
                title = "Register Toolbox App in browsers",
                subtitle = "Restart required",
                value = it,
                onValueChanged = model::onBrowserIntegration,
            )
        }
        state.frameFreezeDetectEnabled?.let {
            BooleanPreference(
                value = it,
                onValueChanged = model::onFrameFreezeDetectEnabled,
                title = { Text("Detect frame freezes") },
                subtitle = { Text("Restart required") },
            )
        }
        // The helper gets the unwrapped non-null value rather than the state, so it cannot see the
        // other settings.
        state.additionalLatency?.let { additionalLatency ->
            Field {
                InternalSectionAdditionalLatency(model, additionalLatency)
            }
        }
        state.showBandwidthUsage?.let {
            BooleanPreference(
                title = "Show bandwidth usage",
                subtitle = "Visible on every connected environment",
                value = it,
                onValueChanged = model::onShowBandwidthUsage,
            )
        }
        state.logTransportMetrics?.let {
            BooleanPreference(
                title = "Log metrics of Agent method calls",
                value = it,
                onValueChanged = model::onLogTransportMetrics,
                subtitle = "Reconnection required",
            )
        }
        state.multiWindowMode?.let {
            BooleanPreference(
                title = "Use multi-window mode",
                value = it,
                onValueChanged = model::onMultiWindowMode,
            )
        }
        state.advancedIDEDirectoryManagementEnabled?.let {
            BooleanPreference(
                title = "Enable advanced IDE directory management",
                value = it,
                onValueChanged = model::onAdvancedIDEDirectoryManagementEnabled,
            )
        }
        state.enableLicenseUI?.let {
            BooleanPreference(
                title = "Enable license UI",
                value = it,
                onValueChanged = model::onLicenseUI,
            )
        }
        state.enableInstantUpdate?.let {
            BooleanPreference(
                title = "Enable instant update",
                value = it,
                onValueChanged = model::onEnableInstantUpdate,
            )
        }
        state.useModernClientConnectionFlow?.let {
            BooleanPreference(
                title = "Use modern client connection flow",
                value = it,
                onValueChanged = model::onModernConnectionFlow,
            )
        }
        state.enableJbidesRdIntegration?.let {
            BooleanPreference(
                title = "Enable JBIDES integration in Remote Development",
                value = it,
                onValueChanged = model::onEnableJbidesRdIntegration,
            )
        }
        // This is the only row here with a highlightable modifier, and it is keyed by
        // FormFields.Troubleshooting; keep that key if the row is moved or renamed.
        state.detectToolsFreezes?.let {
            BooleanPreference(
                modifier = Modifier.highlightable(FormFields.Troubleshooting),
                title = "Show troubleshooting dialog for unresponsive tool",
                value = it,
                onValueChanged = model::onDetectToolFreezes,
            )
        }
        state.daemon?.let {
            BooleanPreference(
                title = "Enable jetbrainsd",
                value = it,
                onValueChanged = model::onDaemon,
                subtitle = "Installs jetbrainsd, launches and connects to it"
            )
        }
        // This value comes from FrontendSettingsEntity, not from state or model. The setter runs
        // inside changeDatabase, so a change is written as a database change and not through a
        // view-model handler.
        BooleanPreference(
            title = "Allow frontend process",
            value = FrontendSettingsEntity.allowFrontendProcess,
            onValueChanged = changeDatabase { FrontendSettingsEntity.setAllowFrontendProcess(it) }
        )
        // Read from the composition local and used for both the value and the setter of the next
        // toggle, so both act on the same tracker instance.
        val lifecycleManager = LocalLifecycleTracker.current
        BooleanPreference(
            title = "Allow UI → daemon transition",
            value = lifecycleManager.allowUiToDaemonTransition,
            onValueChanged = changeDatabase { lifecycleManager.setAllowUiToDaemonTransition(it) }
        )
        // Both flags must be exactly true, and a null counts as false. Example: showAiChat = true
        // with multiWindowMode = null hides the hotkey input.
        if (state.showAiChat == true && state.multiWindowMode == true) {
            HotkeyInput(
                title = "Quick AI chat hotkey",
                value = state.aiChatHotkey,
                onValueChanged = model::onAiChatHotkeyChange,
            )
        }
        // The layout direction is needed to turn DefaultFieldPaddings' start and end into concrete
        // values, so right-to-left layouts keep mirrored padding. Only the top padding is replaced
        // with 13.dp; the other three sides keep the defaults.
        val layoutDirection = LocalLayoutDirection.current
        Field(
            paddings = PaddingValues(
                start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
                top = 13.dp,
                end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
                bottom = DefaultFieldPaddings.calculateBottomPadding(),
            ),
            description = {
                Text("Customize layout")
            },
        ) {
            InternalSectionCustomizeLayout(navigator)
        }
        // Action rows from here to the statistics block take no state. Only the internal-errors
        // row needs the navigator.
        Field {
            InternalSectionForceTriggerInternalErrors(navigator)
        }
        Field {
            InternalSectionInflateMemory()
        }
        Field {
            InternalSectionCleanUpAgentsAtStart()
        }
        Field {
            InternalSectionRefreshToolsRegistry()
        }
        Field {
            InternalSectionRemoveTokenFromCredentialStorage()
        }
        // Both statistics rows appear only when isStatisticsEnabled is non-null. The second row
        // shows the current enabled value as its description, next to the control that calls the
        // model.
        state.isStatisticsEnabled?.let { isStatisticsEnabled ->
            Field {
                InternalSectionFusOptOut(model)
            }
            Field(
                description = {
                    InternalSectionStatisticsEnabled(isStatisticsEnabled)
                },
            ) {
                InternalSectionFusPossiblyFixOptOut(model)
            }
        }
        // The last row, composed only when the extension time is non-null; the helper gets the
        // unwrapped value together with the model.
        state.newEnvironmentFormBusyExtensionTime?.let { newEnvironmentFormBusyExtensionTime ->
            Field {
                InternalSectionNewEnvironmentFormBusyExtensionTime(model, newEnvironmentFormBusyExtensionTime)
            }
        }
    }
}
