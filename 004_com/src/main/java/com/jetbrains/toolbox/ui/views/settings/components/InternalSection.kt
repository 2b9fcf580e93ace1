/*
 * Builds the "Internal settings" collapsible block, reading values from SettingsViewState.Internal
 * and sending changes back through setter references on SettingsViewModel.Internal. Most rows are
 * shown only when their state field is non-null, so the state decides which controls appear. Two
 * toggles skip the view model: they read FrontendSettingsEntity and the lifecycle tracker directly
 * and write through changeDatabase. Labelled and unlabelled Field rows host helper content
 * composables, some of which receive the navigator captured at the top.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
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
import org.jetbrains.crystal.animations.highlightable

/**
 * The caller owns the expansion state: expanded and onHeaderClick go straight to
 * CollapsibleSection. The defaults give a collapsed section whose header click does nothing unless
 * the caller wires it up.
 */
@Composable
fun InternalSection(
    state: SettingsViewState.Internal,
    model: SettingsViewModel.Internal,
    onHeaderClick: () -> Unit = { },
    expanded: Boolean = false,
) {
    // The navigator is read once, outside the section's content lambda, and handed later to
    // navigatorContent28 and navigatorContent29.
    val navigator = LocalNavigator.current

    CollapsibleSection(
        expanded = expanded,
        title = "Internal settings",
        onHeaderClick = onHeaderClick,
    ) {

        // A null pluginsSource hides the whole row; the content helper gets both state and model.
        if (state.pluginsSource != null) {
            Field(label = { "Client plugins source" }) { pluginsSourceContent(state, model) }
        }

        if (state.toolFeedSource != null) {
            // Unlike pluginsSourceContent, this helper takes the model first and the state second.
            Field(label = { "Tools source" }) { toolFeedSourceContent(model,state,) }
        }

        // The description appears only while the flag is false. True gives a null description, and
        // false shows the note that the Dynamic style is active.
        if (state.useSymmetricalAnimatedBorderStyle != null) {
            BooleanPreference(
                title = "Use the Symmetrical animated border style",
                description = if (state.useSymmetricalAnimatedBorderStyle) {
                    null
                } else {
                    "The Dynamic style is now active"
                },
                currentValue = state.useSymmetricalAnimatedBorderStyle,
                newValue = model::setUseSymmetricalAnimatedBorderStyle,
            )
        }

        if (state.welcome != null) {
            BooleanPreference(
                title = "Allow Welcome screen",
                description = "Adds an item to the installed tools menu to navigate to a future Welcome screen",
                currentValue = state.welcome,
                newValue = model::setWelcome
            )
        }

        if (state.showHiddenTools != null) {
            BooleanPreference(
                title = "Show hidden tools",
                description = "JetBrains Client, Toolbox App, etc.",
                currentValue = state.showHiddenTools,
                newValue = model::setShowHiddenTools
            )
        }

        if (state.gateway != null) {
            BooleanPreference(
                title = "Enable Gateway integration",
                description = "Restart required",
                currentValue = state.gateway,
                newValue = model::setGateway
            )
        }

        // Devcontainers integration is only available together with the Gateway integration
        if (state.enableDevcontainersIntegration != null) {
            // The displayed value is masked by the Gateway flag, and the toggle is disabled unless
            // Gateway is exactly true. For example, a stored devcontainers value of true with
            // gateway null or false shows as unchecked and cannot be clicked, while the stored
            // value itself is left unchanged.
            BooleanPreference(
                currentValue = state.enableDevcontainersIntegration && state.gateway == true,
                enabled = state.gateway == true,
                newValue = model::setEnableDevcontainersIntegration,
                title = { "Enable Devcontainers integration" },
                description = { "Requires Gateway integration" }
            )
        }

        if (state.showAiChat != null) {
            BooleanPreference(
                title = "Show AI chat",
                description = "Enable JetBrains AI-based chat",
                currentValue = state.showAiChat,
                newValue = model::setShowAiChat
            )
        }

        // No null check here: mcpHub and mcpKitchenSink are rendered for every state. They use the
        // overload whose title and description are lambdas.
        BooleanPreference(
            currentValue = state.mcpHub,
            newValue = model::setMcpHub,
            title = { "Enable MCP Hub server" },
            description = { "Restart required" }
        )
        // The MCP config row is always shown, whatever mcpHub is set to.
        Field(label = { "MCP config" }) { mcpContent(state, model) }

        BooleanPreference(
            currentValue = state.mcpKitchenSink,
            newValue = model::setMcpKitchenSink,
            title = { "Enable MCP \"kitchen sink\" server" },
            description = { "Restart required" }
        )
        // This Field has no label; all of its content comes from kitchenSinkContent.
        Field { kitchenSinkContent(model, state) }

        if (state.browserIntegration != null) {
            BooleanPreference(
                title = "Register Toolbox App in browsers",
                description = "Restart required",
                currentValue = state.browserIntegration,
                newValue = model::setBrowserIntegration
            )
        }

        if (state.frameFreezeDetectEnabled != null) {
            BooleanPreference(
                currentValue = state.frameFreezeDetectEnabled,
                newValue = model::setFrameFreezeDetectEnabled,
                title = { "Detect frame freezes" },
                description = { "Restart required" }
            )
        }

        // let passes only the non-null latency value to the content, not the whole state. A null
        // value drops the row.
        state.additionalLatency?.let {
            Field { additionalLatencyContent(model, it) }
        }

        if (state.showBandwidthUsage != null) {
            BooleanPreference(
                title = "Show bandwidth usage",
                description = "Visible on every connected environment",
                currentValue = state.showBandwidthUsage,
                newValue = model::setShowBandwidthUsage
            )
        }

        if (state.logTransportMetrics != null) {
            // The arguments here are positional, so their order is title, description, current
            // value, setter. Reordering the first two would swap the label and the note.
            BooleanPreference(
                "Log metrics of Agent method calls",
                "Reconnection required",
                state.logTransportMetrics,
                model::setLogTransportMetrics
            )
        }

        if (state.multiWindowMode != null) {
            BooleanPreference(
                title = "Use multi-window mode",
                currentValue = state.multiWindowMode,
                newValue = model::setMultiWindowMode
            )
        }

        if (state.advancedIDEDirectoryManagementEnabled != null) {
            BooleanPreference(
                title = "Enable advanced IDE directory management",
                currentValue = state.advancedIDEDirectoryManagementEnabled,
                newValue = model::setAdvancedIDEDirectoryManagementEnabled
            )
        }

        if (state.enableLicenseUI != null) {
            BooleanPreference(
                title = "Enable license UI",
                currentValue = state.enableLicenseUI,
                newValue = model::setEnableLicenseUI
            )
        }

        if (state.enableInstantUpdate != null) {
            BooleanPreference(
                title = "Enable instant update",
                currentValue = state.enableInstantUpdate,
                newValue = model::setEnableInstantUpdate
            )
        }

        if (state.useModernClientConnectionFlow != null) {
            BooleanPreference(
                title = "Use modern client connection flow",
                currentValue = state.useModernClientConnectionFlow,
                newValue = model::setUseModernClientConnectionFlow
            )
        }

        if (state.enableJbidesRdIntegration != null) {
            BooleanPreference(
                title = "Enable JBIDES integration in Remote Development",
                currentValue = state.enableJbidesRdIntegration,
                newValue = model::setEnableJbidesRdIntegration
            )
        }

        if (state.detectToolsFreezes != null) {
            // highlightable tags this row with FormFields.Troubleshooting, so it can be picked out
            // as the troubleshooting target.
            BooleanPreference(
                title = "Show troubleshooting dialog for unresponsive tool",
                currentValue = state.detectToolsFreezes,
                newValue = model::setDetectToolsFreezes,
                modifier = Modifier.highlightable(FormFields.Troubleshooting)
            )
        }

        // This toggle reads FrontendSettingsEntity rather than the view state, so it always
        // renders. changeDatabase builds the change callback, which calls the setter with the
        // lambda's receiver and the new value it.
        BooleanPreference(
            title = "Allow frontend process",
            currentValue = FrontendSettingsEntity.allowFrontendProcess,
            newValue = changeDatabase { FrontendSettingsEntity.setAllowFrontendProcess(this, it) },
        )

        // The lifecycle tracker comes from a composition local. Like the toggle above, it is read
        // and written outside SettingsViewModel.
        val lifecycleManager = LocalLifecycleTracker.current

        BooleanPreference(
            title = "Allow UI \u2192 daemon transition",
            currentValue = lifecycleManager.allowUiToDaemonTransition,
            newValue = changeDatabase { lifecycleManager.setAllowUiToDaemonTransition(this, it) },
        )

        // The hotkey input needs both flags to be exactly true; a null in either counts as off and
        // hides the input.
        if (state.showAiChat == true && state.multiWindowMode == true) {
            HotkeyInput(
                hotkey = state.aiChatHotkey,
                label = "Quick AI chat hotkey",
                onChange = model::setAiChatHotkey
            )
        }

        // Layout direction is needed because start and end padding resolve to left or right
        // differently for left-to-right and right-to-left layouts. Bottom padding does not depend
        // on direction.
        val layoutDirection = LocalLayoutDirection.current

        // The padding copies DefaultFieldPaddings except for the top, which is fixed at 13.dp.
        // trailingContent is given an empty lambda.
        Field(
            padding = PaddingValues(
                start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
                top = 13.dp,
                end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
                bottom = DefaultFieldPaddings.calculateBottomPadding()
            ),
            trailingContent = { },
        ) {
            navigatorContent28(navigator)
        }

        // Uses the same navigator instance captured at the start of the section.
        Field {
            navigatorContent29(navigator)
        }

        // This row and the three after it take no arguments and are shown unconditionally.
        Field {
            resetOnboardingContent()
        }

        Field {
            logFilePathContent()
        }

        Field {
            loggingLevelContent()
        }

        Field {
            mockEnvironmentsContent()
        }

        // Both statistics rows share one null check. The second row puts the flag itself into its
        // trailing content and sends model-driven content to the body.
        if (state.isStatisticsEnabled != null) {
            Field {
                statisticsContent(model)
            }
            Field(trailingContent = { statisticsExtraContent(state.isStatisticsEnabled) }) {
                statisticsTrailingContent(model)
            }
        }

        // The busy-extension time is passed to newEnvironmentContent only after the null check;
        // null hides the row.
        if (state.newEnvironmentFormBusyExtensionTime != null) {
            Field {
                newEnvironmentContent(model, state.newEnvironmentFormBusyExtensionTime)
            }
        }

    }
}
