/*
 * Renders a collapsible "Internal settings" section from a SettingsViewState.Internal snapshot.
 * Most rows are shown only when their state property is non-null, and each change is sent back
 * through a SettingsViewModel.Internal handler. Two toggles skip the view model: they read
 * FrontendSettingsEntity or the lifecycle tracker directly and write through changeDatabase. The
 * navigator and layout direction come from composition locals. Rows appear in the order they are
 * declared inside the section's content lambda.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.frontend.FrontendSettingsEntity
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalLifecycleTracker
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.HotkeyInput
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

/**
 * Each handler is wrapped in remember(model), so the bound method reference is created once per
 * model instance and keeps the same identity across recompositions. Passing a new model swaps in
 * fresh references.
 */
@Composable
fun InternalSection(state: SettingsViewState.Internal, model: SettingsViewModel.Internal) {
    // Read outside the section lambda and passed to NavigatorField and NavigatorLinksField near
    // the end.
    val navigator = LocalNavigator.current
    CollapsibleSection({ InternalSectionIcon() }, title = "Internal settings", onExpand = remember(model) { model::onSectionExpand }) {
        // The non-null value itself is unused here; the check only decides whether the row
        // appears, and PluginsSourceField reads state on its own.
        state.pluginsSource?.let {
            Field(
                label = { PluginsSourceLabel() },
                content = { PluginsSourceField(state, model) }
            )
        }
        // Same pattern as the plugins source row: the value only gates visibility.
        state.toolFeedSource?.let {
            Field(
                label = { ToolFeedSourceLabel() },
                content = { ToolFeedSourceField(state, model) }
            )
        }
        // The help text is null while checked, so the note about the Dynamic style appears only
        // when this toggle is off.
        state.useSymmetricalAnimatedBorderStyle?.let { checked ->
            BooleanPreference(
                label = "Use the Symmetrical animated border style",
                helpText = if (checked) null else "The Dynamic style is now active",
                checked = checked,
                onCheckedChange = remember(model) { model::onSymmetricalAnimatedBorderStyleChange },
            )
        }
        state.welcome?.let { checked ->
            BooleanPreference(
                label = "Allow Welcome screen",
                helpText = "Adds an item to the installed tools menu to navigate to a future Welcome screen",
                checked = checked,
                onCheckedChange = remember(model) { model::onWelcomeChange },
            )
        }
        state.showHiddenTools?.let { checked ->
            BooleanPreference(
                label = "Show hidden tools",
                helpText = "JetBrains Client, Toolbox App, etc.",
                checked = checked,
                onCheckedChange = remember(model) { model::onShowHiddenToolsChange },
            )
        }
        state.gateway?.let { checked ->
            BooleanPreference(
                label = "Enable Gateway integration",
                helpText = "Restart required",
                checked = checked,
                onCheckedChange = remember(model) { model::onGatewayChange },
            )
        }
        // This toggle depends on gateway. gatewayEnabled is true only when state.gateway is
        // exactly true, so null or false disables it and forces the displayed value off. For
        // example, checked = true with gateway = null renders an unchecked, disabled toggle, while
        // the stored value stays true.
        state.enableDevcontainersIntegration?.let { checked ->
            val gatewayEnabled = state.gateway == true
            BooleanPreference(
                checked = checked && gatewayEnabled,
                enabled = gatewayEnabled,
                onCheckedChange = remember(model) { model::onDevcontainersChange },
                label = { DevcontainersLabel() },
                helpText = { DevcontainersHelpText() },
            )
        }
        state.showAiChat?.let { value ->
            BooleanPreference(
                label = "Show AI chat",
                helpText = "Enable JetBrains AI-based chat",
                checked = value,
                onCheckedChange = remember(model) { model::onShowAiChatChange }
            )
        }
        // mcpHub is not null-guarded, so this row always renders, unlike the optional toggles
        // around it.
        BooleanPreference(
            checked = state.mcpHub,
            onCheckedChange = remember(model) { model::onMcpHubChange },
            label = { McpHubLabel() },
            helpText = { McpHubHelpText() },
        )
        state.browserIntegration?.let { checked ->
            BooleanPreference(
                label = "Register Toolbox App in browsers",
                helpText = "Restart required",
                checked = checked,
                onCheckedChange = remember(model) { model::onBrowserIntegrationChange },
            )
        }
        state.frameFreezeDetectEnabled?.let { checked ->
            BooleanPreference(
                checked = checked,
                onCheckedChange = remember(model) { model::onFrameFreezeDetectChange },
                label = { FrameFreezeDetectLabel() },
                helpText = { FrameFreezeDetectHelpText() },
            )
        }
        // The unwrapped latency is passed together with the model, which presumably receives
        // edits.
        state.additionalLatency?.let { latency ->
            Field { AdditionalLatencyField(model, latency) }
        }
        state.showBandwidthUsage?.let { checked ->
            BooleanPreference(
                label = "Show bandwidth usage",
                helpText = "Visible on every connected environment",
                checked = checked,
                onCheckedChange = remember(model) { model::onShowBandwidthUsageChange },
            )
        }
        state.logTransportMetrics?.let { checked ->
            BooleanPreference(
                label = "Log metrics of Agent method calls",
                helpText = "Reconnection required",
                checked = checked,
                onCheckedChange = remember(model) { model::onLogTransportMetricsChange },
            )
        }
        state.multiWindowMode?.let { checked ->
            BooleanPreference(
                label = "Use multi-window mode",
                checked = checked,
                onCheckedChange = remember(model) { model::onMultiWindowModeChange },
            )
        }
        state.advancedIDEDirectoryManagementEnabled?.let { checked ->
            BooleanPreference(
                label = "Enable advanced IDE directory management",
                checked = checked,
                onCheckedChange = remember(model) { model::onAdvancedIdeDirectoryManagementChange },
            )
        }
        state.enableLicenseUI?.let { checked ->
            BooleanPreference(
                label = "Enable license UI",
                checked = checked,
                onCheckedChange = remember(model) { model::onEnableLicenseUIChange },
            )
        }
        state.enableInstantUpdate?.let { checked ->
            BooleanPreference(
                label = "Enable instant update",
                checked = checked,
                onCheckedChange = remember(model) { model::onEnableInstantUpdateChange },
            )
        }
        state.useModernClientConnectionFlow?.let { checked ->
            BooleanPreference(
                label = "Use modern client connection flow",
                checked = checked,
                onCheckedChange = remember(model) { model::onUseModernClientConnectionFlowChange },
            )
        }
        state.enableJbidesRdIntegration?.let { checked ->
            BooleanPreference(
                label = "Enable JBIDES integration in Remote Development",
                checked = checked,
                onCheckedChange = remember(model) { model::onEnableJbidesRdIntegrationChange },
            )
        }
        state.detectToolsFreezes?.let { checked ->
            BooleanPreference(
                label = "Detect Tools Freezes",
                checked = checked,
                onCheckedChange = remember(model) { model::onDetectToolsFreezesChange },
            )
        }
        // This toggle reads FrontendSettingsEntity directly, not state. The value returned by
        // changeDatabase, built around the setter, serves as the change callback. It is not
        // wrapped in remember, so it is rebuilt on every recomposition.
        BooleanPreference(
            label = "Allow frontend process",
            checked = FrontendSettingsEntity.allowFrontendProcess,
            onCheckedChange = changeDatabase { FrontendSettingsEntity.setAllowFrontendProcess(it) },
        )
        // The lifecycle tracker is taken from the composition and used like FrontendSettingsEntity
        // above: its property is the displayed value, and its setter runs inside changeDatabase.
        val lifecycleManager = LocalLifecycleTracker.current
        BooleanPreference(
          label = "Allow UI \u2192 daemon transition",
          checked = lifecycleManager.allowUiToDaemonTransition,
          onCheckedChange = changeDatabase { lifecycleManager.setAllowUiToDaemonTransition(it) },
        )

      // The hotkey is handled as plain text; each edit goes to the model's hotkey handler
      // unchanged.
      state.aiChatHotkey?.let { hotkey ->
            HotkeyInput(
                text = hotkey,
                onTextChanged = remember(model) { model::onAiChatHotkeyChange },
                label = "Quick AI chat hotkey",
            )
        }

        // DefaultFieldPaddings is direction-aware, so start and end must be resolved against the
        // current layout direction; that keeps them correct in right-to-left layouts. Only the top
        // inset is replaced with 13.dp, and bottom needs no direction.
        val layoutDirection = LocalLayoutDirection.current
        // Default field paddings with a fixed top inset
        Field(
            padding = PaddingValues(
                start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
                top = 13.dp,
                end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
                bottom = DefaultFieldPaddings.calculateBottomPadding(),
            ),
            description = { NavigatorFieldDescription() },
            content = { NavigatorField(navigator) }
        )

        // This field and the three after it are always shown, whatever the state holds.
        Field {
            NavigatorLinksField(navigator)
        }

        Field {
            ModelField(model)
        }

        Field {
            InfoField()
        }

        Field {
            ExtraInfoField()
        }

        // Both statistics fields appear only when isStatisticsEnabled is known. The flag feeds
        // only the status description, while StatisticsField and StatisticsActions receive just
        // the model.
        state.isStatisticsEnabled?.let { enabled ->
            Field {
                StatisticsField(model)
            }
            Field(
                description = { StatisticsStatus(enabled) },
                content = { StatisticsActions(model) }
            )
        }

        // The busy extension time is shown only when present and passed unchanged with the model.
        state.newEnvironmentFormBusyExtensionTime?.let { time ->
            Field {
                NewEnvironmentField(model, time)
            }
        }
    }
}
