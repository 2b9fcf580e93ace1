/*
 * Builds the main settings column. Enterprise account content, the account card, a delimiter, the
 * appearance and behaviour section, the collapsible Tools and Proxy sections, and an optional
 * internal section are laid out in that order. Expansion and highlight state are hoisted to the
 * caller as MutableState and are only read and toggled here. Expanding a section, but never
 * collapsing it, logs a selfSettings usage event.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.form.HighlightedFormField
import com.jetbrains.toolbox.ui.components.form.formField
import com.jetbrains.toolbox.ui.components.form.LocalHighlightedFormField
import com.jetbrains.toolbox.ui.views.settings.components.AccountCard
import com.jetbrains.toolbox.ui.views.settings.components.AppearanceBehaviorSection
import com.jetbrains.toolbox.ui.views.settings.components.InternalSection
import com.jetbrains.toolbox.ui.views.settings.components.ProxySection
import com.jetbrains.toolbox.ui.views.settings.components.ToolsSection
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition
import org.jetbrains.crystal.LocalOnInputEventDelay

@Composable
fun SettingsLocalsContent(
    highlightedFormFieldState: MutableState<HighlightedFormField>,
    loginCanceledState: MutableState<Boolean>,
    updates: UpdateInfo,
    isConnectedToEnterprise: State<Boolean>,
    accountManager: AccountManager,
    statisticsManager: StatisticsManager,
    toolsExpandedState: MutableState<Boolean>,
    proxyExpandedState: MutableState<Boolean>
) {
    // Every child composable below sees the currently highlighted form field and a
    // LocalOnInputEventDelay of 400L. Reading highlightedFormFieldState.value here makes this
    // block recompose when the highlight changes.
    CompositionLocalProvider(
        LocalHighlightedFormField provides highlightedFormFieldState.value,
        LocalOnInputEventDelay provides 400L
    ) {
        // Account content is shown only while isConnectedToEnterprise is true. Changes to that
        // value animate with a vertical expand on appear and a vertical shrink on disappear.
        FadeInOut(
            visible = isConnectedToEnterprise.value,
            enter = defaultVerticalExpandTransition,
            exit = defaultVerticalShrinkTransition
        ) {
            accountContent(accountManager)
        }

        // Keyed on the state object itself, not its value. The callback is rebuilt only if a
        // different MutableState is passed in, not every time the login-canceled flag flips.
        val onLoginCanceled: () -> Unit = remember(loginCanceledState) { loginCanceledCallback(loginCanceledState) }

        AccountCard(
            modifier = formField(Modifier, FormFields.Account),
            onLoginCanceled = onLoginCanceled
        )

        AccountDelimiter()
        AppearanceBehaviorSection(updates)
        // The event is logged before the toggle, so the check reads the pre-click value. A click
        // on a collapsed section (false) logs EXPAND_SECTION and then sets true. A second click
        // collapses it and logs nothing.
        ToolsSection(
            onTitleClick = {
                if (!toolsExpandedState.value) {
                    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                        action = FusEnums.UIAction.EXPAND_SECTION
                        generator = FusEnums.UIGenerator.MOUSE
                        section = FusEnums.SelfSettingsSection.TOOLS
                    }
                }
                toolsExpandedState.value = !toolsExpandedState.value
            },
            expanded = toolsExpandedState.value
        )
        // Same expand-only logging and toggle order as the Tools section, tagged with the PROXY
        // section.
        ProxySection(
            onTitleClick = {
                if (!proxyExpandedState.value) {
                    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                        action = FusEnums.UIAction.EXPAND_SECTION
                        generator = FusEnums.UIGenerator.MOUSE
                        section = FusEnums.SelfSettingsSection.PROXY
                    }
                }
                proxyExpandedState.value = !proxyExpandedState.value
            },
            expanded = proxyExpandedState.value
        )

        // collectAsState subscribes to the settings flow, so turning internal.enabled on or off
        // recomposes this block and shows or hides InternalSection without other triggers.
        val builtInSettings = LocalSettingsManager.current.settings.collectAsState().value
        if (builtInSettings.internal.enabled)
            InternalSection()
    }
}
