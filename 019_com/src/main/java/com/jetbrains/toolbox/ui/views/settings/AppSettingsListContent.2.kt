/*
 * Renders the settings page as column content, emitting one composable per section whose slice of
 * the settings state is non-null. Both the settings model and the self-update model must be
 * present for any settings section to appear, and the settings state is collected so that changes
 * recompose the list. Sections appear in this order: accounts, the about-environment card, extra
 * environment information, appearance, tools, proxy, advanced and internal. Tools, proxy and
 * internal each take a pair of caller-owned expansion flags. A section counts as expanded when
 * either flag is true, and each toggle writes the same new value to both flags.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.views.settings.components.AboutEnvironmentCard
import com.jetbrains.toolbox.ui.views.settings.components.AdditionalEnvironmentInformationSection
import com.jetbrains.toolbox.ui.views.settings.components.AdvancedSection
import com.jetbrains.toolbox.ui.views.settings.components.AppearanceBehaviorSection
import com.jetbrains.toolbox.ui.views.settings.components.InternalSection
import com.jetbrains.toolbox.ui.views.settings.components.ProxySection
import com.jetbrains.toolbox.ui.views.settings.components.ToolsSection
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

import org.jetbrains.crystal.decorations.highlightable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * Implements a composable function type with a ColumnScope receiver, so an instance can be passed
 * wherever column content is expected; each null model hides the sections that depend on it.
 */
class AppSettingsListContent(
    private val model: SettingsViewModel?,
    private val selfUpdateModel: SelfUpdateViewModel?,
    private val devEnvironmentViewModel: DevEnvironmentViewModel?,
    private val toolsExpandedGlobalState: MutableState<Boolean>,
    private val toolsExpandedLocalState: MutableState<Boolean>,
    private val proxyExpandedGlobalState: MutableState<Boolean>,
    private val proxyExpandedLocalState: MutableState<Boolean>,
    private val internalExpandedGlobalState: MutableState<Boolean>,
    private val internalExpandedLocalState: MutableState<Boolean>,
) : @Composable ColumnScope.() -> Unit {

    /**
     * The order of the calls below is the vertical order of the sections in the column.
     */
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // The self-update model is only null-checked here and not read; if it is null, the
        // accounts block and the about card are skipped too.
        model?.let { settingsViewModel ->
            selfUpdateModel?.let { _ ->
                with(settingsViewModel.state.collectAsState().value) {
                    // Accounts render only when both the state's accounts slice and the model's
                    // accounts view model are non-null.
                    accounts?.let { accountsState ->
                        settingsViewModel.accounts?.let { accountsModel ->
                            VerticalZebra(
                                1.5.unit,
                                Modifier.highlightable(FormFields.Account),
                                content = AccountsContent(accountsState, accountsModel)
                            )
                        }
                    }
                    aboutEnvironment?.let {
                        // Keying remember on the settings model keeps one lambda across
                        // recompositions; the lambda reads aboutEnvironmentAction.value when it is
                        // invoked, so it calls whichever action is current at click time.
                        val aboutEnvironmentAction = remember(settingsViewModel) {
                            { settingsViewModel.aboutEnvironmentAction.value() }
                        }
                        AboutEnvironmentCard(
                            it,
                            aboutEnvironmentAction
                        )
                    }
                }
            }
        }
        // Depends only on the dev environment model, so this section can show even when the
        // settings or self-update model is null.
        devEnvironmentViewModel?.additionalInformation?.let { additionalInformation ->
            AdditionalEnvironmentInformationSection(additionalInformation)
        }
        model?.let { settingsViewModel ->
            selfUpdateModel?.let { selfUpdateViewModel ->
                with(settingsViewModel.state.collectAsState().value) {
                    // Delegated collection, so any change in the self-update state recomposes this
                    // block.
                    val selfUpdates by selfUpdateViewModel.state.collectAsState()
                    // Appearance needs both its state slice and its view model; it also receives
                    // the advanced slice, which may be null, and the self-update state.
                    appearance?.let {
                        settingsViewModel.appearance?.let { appearanceViewModel ->
                            AppearanceBehaviorSection(
                                it,
                                appearanceViewModel,
                                advanced,
                                selfUpdates,
                                selfUpdateViewModel
                            )
                        }
                    }
                    tools?.let {
                        // Trace: global false and local true gives isSectionExpanded true, so no
                        // expand event is sent and both flags become false. With both flags false,
                        // the expand event is reported with MOUSE as its origin and both flags
                        // become true.
                        val onToolsExpand: () -> Unit = remember(toolsExpandedGlobalState, settingsViewModel) {
                            {
                                val isSectionExpanded =
                                    toolsExpandedGlobalState.value || toolsExpandedLocalState.value
                                if (!isSectionExpanded) {
                                    settingsViewModel.tools.onSectionExpand(FusEnums.UIGenerator.MOUSE)
                                }
                                // Setting both flags to the same value keeps the OR used for the
                                // expanded check consistent with the click just handled.
                                toolsExpandedGlobalState.value = !isSectionExpanded
                                toolsExpandedLocalState.value = !isSectionExpanded
                            }
                        }
                        ToolsSection(
                            it,
                            settingsViewModel.tools,
                            onToolsExpand,
                            toolsExpandedGlobalState.value || toolsExpandedLocalState.value
                        )
                    }
                    // Uses the same toggle pattern as tools, driven by the proxy flag pair.
                    proxy?.let {
                        val onProxyExpand: () -> Unit = remember(proxyExpandedGlobalState, settingsViewModel) {
                            {
                                val isSectionExpanded =
                                    proxyExpandedGlobalState.value || proxyExpandedLocalState.value
                                if (!isSectionExpanded) {
                                    settingsViewModel.proxy.onSectionExpand(FusEnums.UIGenerator.MOUSE)
                                }
                                proxyExpandedGlobalState.value = !isSectionExpanded
                                proxyExpandedLocalState.value = !isSectionExpanded
                            }
                        }
                        ProxySection(
                            it,
                            settingsViewModel.proxy,
                            onProxyExpand,
                            proxyExpandedGlobalState.value || proxyExpandedLocalState.value
                        )
                    }
                    // Advanced has no expansion flags and is always rendered when its slice is
                    // present.
                    advanced?.let {
                        AdvancedSection(
                            it,
                            settingsViewModel.advanced
                        )
                    }
                    // Unlike tools and proxy, internal also needs a non-null internal view model
                    // to render.
                    internal?.let {
                        settingsViewModel.internal?.let { internalViewModel ->
                            val onInternalExpand: () -> Unit =
                                remember(internalExpandedGlobalState, settingsViewModel) {
                                    {
                                        val isSectionExpanded =
                                            internalExpandedGlobalState.value || internalExpandedLocalState.value
                                        if (!isSectionExpanded) {
                                            // Re-reads settingsViewModel.internal with a safe call
                                            // at click time instead of using the captured
                                            // internalViewModel.
                                            settingsViewModel.internal?.onSectionExpand(FusEnums.UIGenerator.MOUSE)
                                        }
                                        internalExpandedGlobalState.value = !isSectionExpanded
                                        internalExpandedLocalState.value = !isSectionExpanded
                                    }
                                }
                            InternalSection(
                                it,
                                internalViewModel,
                                onInternalExpand,
                                internalExpandedGlobalState.value || internalExpandedLocalState.value
                            )
                        }
                    }
                }
            }
        }
    }

}
