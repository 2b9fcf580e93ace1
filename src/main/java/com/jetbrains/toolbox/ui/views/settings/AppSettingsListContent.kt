/*
 * Renders the settings screen as a sequence of cards and sections, each shown only when both its
 * view-model part and its state part are non-null. Account and environment cards come first,
 * followed by appearance, tools, proxy, advanced and internal sections. Tools, proxy and internal
 * sections each take a global and a local expanded flag and count as open when either one is true.
 * Their header clicks go through a toggle helper, which reports expansion to the section model
 * before both flags are flipped together.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.jetbrains.toolbox.fus.FusEnums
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
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition

/**
 * The six MutableState pairs are owned by the caller and written by the header click handlers
 * here, so any other reader of the same state objects sees each toggle. When model or
 * selfUpdateModel is null, only the additional environment information can appear.
 */
@Composable
internal fun SettingsList(
    model: SettingsViewModel?,
    selfUpdateModel: SelfUpdateViewModel?,
    devEnvironmentViewModel: DevEnvironmentViewModel?,
    toolsExpandedGlobalState: MutableState<Boolean>,
    toolsExpandedLocalState: MutableState<Boolean>,
    proxyExpandedGlobalState: MutableState<Boolean>,
    proxyExpandedLocalState: MutableState<Boolean>,
    internalExpandedGlobalState: MutableState<Boolean>,
    internalExpandedLocalState: MutableState<Boolean>
) {

        // selfUpdatesModel is not used in this block, but it still gates it, so a null self-update
        // model hides the account and about cards too.
        model?.let { settingsModel ->
            selfUpdateModel?.let { selfUpdatesModel ->
                val settingsViewState by settingsModel.state.collectAsState()

                settingsViewState.accounts?.let { accountSection ->

                    settingsModel.accounts?.let { accountsModel ->
                        var enterpriseStateCopy: SettingsViewState.Enterprise? by remember { mutableStateOf(accountSection.enterprise) }

                        // Visibility follows the live enterprise value, while the card reads the
                        // remembered copy. When enterprise turns null, the shrink animation still
                        // has the last non-null info to draw instead of a null one.
                        FadeInOut(
                            visible = (accountSection.enterprise != null),
                            enter = defaultVerticalExpandTransition,
                            exit = defaultVerticalShrinkTransition
                        ) {
                            // If enterprise is null on the first composition, the copy starts as
                            // null and keeps that value until the effect below sees a non-null
                            // value.
                            EnterpriseAccountCard(model = accountsModel, info = enterpriseStateCopy)
                        }

                        // Keyed on the enterprise value, so the effect runs again only when that
                        // value changes.
                        LaunchedEffect(accountSection.enterprise) {
                            // Keeps the copy at the latest non-null enterprise
                            accountSection.enterprise?.let { enterpriseStateCopy = it }
                        }

                        // JbAccountCard receives the whole account section rather than a saved
                        // copy, so unlike the enterprise card its content is not held during the
                        // exit animation.
                        FadeInOut(
                            visible = accountSection.jetBrainsAccount != null,
                            enter = defaultVerticalExpandTransition,
                            exit = defaultVerticalShrinkTransition
                        ) {
                            JbAccountCard(
                                accounts = accountSection,
                                model = accountsModel
                            )
                        }

                    }
                }

                // Remembering the bound reference per settingsModel gives AboutEnvironmentCard the
                // same callback object across recompositions until the model itself changes.
                settingsViewState.aboutEnvironment?.let { aboutEnvironment ->
                    AboutEnvironmentCard(aboutEnvironment, remember(settingsModel) { settingsModel::onShowLogFilesClick })
                }
            }
        }

        // Depends only on devEnvironmentViewModel, so it renders even when the settings or
        // self-update model is missing.
        devEnvironmentViewModel?.additionalInformation?.let { information ->
            AdditionalEnvironmentInformationSection(information)
        }

        // Local aliases of the parameters; the remembered header lambdas below capture these.
        val toolsGlobalState = toolsExpandedGlobalState
        val toolsLocalState = toolsExpandedLocalState
        val proxyGlobalState = proxyExpandedGlobalState
        val proxyLocalState = proxyExpandedLocalState
        val internalGlobalState = internalExpandedGlobalState
        val internalLocalState = internalExpandedLocalState

        // Needs the same two non-null models as the first block and collects the settings state
        // again for the lower sections.
        model?.let { settingsModel ->
            selfUpdateModel?.let { selfUpdatesModel ->
                val settingsViewState by settingsModel.state.collectAsState()
                // Self-update state is needed only by the appearance section, which also gets the
                // advanced state from the settings state.
                val selfUpdatesViewState by selfUpdatesModel.state.collectAsState()

                // Skipped when either the model's appearance part or the state's appearance part
                // is null.
                settingsModel.appearance?.let { model ->
                    settingsViewState.appearance?.let { state ->
                        AppearanceBehaviorSection(
                            state = state,
                            model = model,
                            advancedSettingsState = settingsViewState.advanced,
                            selfUpdateState = selfUpdatesViewState,
                            selfUpdateModel = selfUpdatesModel
                        )
                    }
                }

                // Unlike appearance and internal, this checks only the state; settingsModel.tools
                // is passed without a null check.
                settingsViewState.tools?.let { state ->
                    ToolsSection(
                        state = state,
                        model = settingsModel.tools,
                        onHeaderClick = remember(
                            toolsGlobalState,
                            settingsModel
                        ) {
                            {
                                // The helper returns the state before the click. Example:
                                // global=false, local=true gives true, so both flags become false
                                // and the section closes. Both false gives false, so the expand is
                                // reported and both become true.
                                val isSectionExpanded =
                                    toolsSectionToggle(
                                        settingsModel,
                                        toolsGlobalState,
                                        toolsLocalState
                                    )
                                // Both flags are set to the same value, so after any click the
                                // global and local flags agree even if they differed before.
                                toolsGlobalState.value = !isSectionExpanded
                                toolsLocalState.value = !isSectionExpanded
                            }
                        },
                        expanded = toolsGlobalState.value || toolsLocalState.value,
                    )
                }
                // Same toggle scheme as tools, using the proxy flags and settingsModel.proxy.
                settingsViewState.proxy?.let { state ->
                    ProxySection(
                        state = state,
                        model = settingsModel.proxy,
                        onHeaderClick = remember(
                            proxyGlobalState,
                            settingsModel
                        ) {
                            {
                                val isSectionExpanded =
                                    proxySectionToggle(
                                        settingsModel,
                                        proxyGlobalState,
                                        proxyLocalState
                                    )
                                proxyGlobalState.value = !isSectionExpanded
                                proxyLocalState.value = !isSectionExpanded
                            }
                        },
                        expanded = proxyGlobalState.value || proxyLocalState.value,
                    )
                }
                // No expand state and no header handler; shown whenever the advanced state is
                // present.
                settingsViewState.advanced?.let { advanced ->
                    AdvancedSection(advanced, settingsModel.advanced)
                }

                // Shown only when both the internal model and the internal state exist.
                settingsModel.internal?.let { model ->
                    settingsViewState.internal?.let { internal ->
                        InternalSection(
                            state = internal,
                            model = model,
                            onHeaderClick = remember(
                                internalGlobalState, settingsModel
                            ) {
                                {
                                    // Same pattern as the tools handler: the return value is the
                                    // pre-click state, and both internal flags are set to its
                                    // negation.
                                    val isSectionExpanded = internalSectionToggle(
                                        settingsModel,
                                        internalGlobalState,
                                        internalLocalState
                                    )
                                    internalGlobalState.value = !isSectionExpanded
                                    internalLocalState.value = !isSectionExpanded
                                }
                            },
                            expanded = internalGlobalState.value || internalLocalState.value,
                        )
                    }
                }
            }
        }
    }

    /**
     * Reads the tools section as open when either flag is true. Only an opening click, where both
     * flags are false, calls onSectionExpand with MOUSE as the source. The flags are not changed
     * here; the caller flips them using the returned value.
     */
    private fun toolsSectionToggle(
        model: SettingsViewModel,
        toolsGlobalState: MutableState<Boolean>,
        toolsLocalState: MutableState<Boolean>,
    ): Boolean {
        val isSectionExpanded = toolsGlobalState.value || toolsLocalState.value
        if (!isSectionExpanded) {
            model.tools.onSectionExpand(FusEnums.UIGenerator.MOUSE)
        }
        return isSectionExpanded
    }

    /**
     * Mirrors toolsSectionToggle for the proxy section: it reports only an opening click and
     * returns the state before the click.
     */
    private fun proxySectionToggle(
        model: SettingsViewModel,
        proxyGlobalState: MutableState<Boolean>,
        proxyLocalState: MutableState<Boolean>,
    ): Boolean {
        val isSectionExpanded = proxyGlobalState.value || proxyLocalState.value
        if (!isSectionExpanded) {
            model.proxy.onSectionExpand(FusEnums.UIGenerator.MOUSE)
        }
        return isSectionExpanded
    }

    /**
     * Mirrors the other toggles for the internal section; the returned value is the same whether
     * or not the internal model exists.
     */
    private fun internalSectionToggle(
        model: SettingsViewModel,
        internalGlobalState: MutableState<Boolean>,
        internalLocalState: MutableState<Boolean>,
    ): Boolean {
        val isSectionExpanded = internalGlobalState.value || internalLocalState.value
        if (!isSectionExpanded) {
            // model.internal is nullable, so with no internal model the expand is not reported,
            // but the caller still flips the flags.
            model.internal?.onSectionExpand(FusEnums.UIGenerator.MOUSE)
        }
        return isSectionExpanded
    }
