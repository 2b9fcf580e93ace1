/*
 * Backs a "what's new" view for one available tool distribution and lets the user install it or
 * cancel its installation. create() builds reactive state: it maps the available-tools model to
 * the matching build and the ordered tools to a matching installed entry, then combines both with
 * the current I18n into one UI state. install() first asks for license acceptance and only then
 * asks the ToolStateManager to install. Non-fatal environment errors from that flow are shown as a
 * snackbar.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.isFatal
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState
import com.jetbrains.toolbox.viewmodel.displayNameStateFlow
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import com.jetbrains.toolbox.viewmodel.ToolInstallFooterViewState
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n

/**
 * The constructor is private, so instances come only from create(), which derives the state and
 * build flows passed in here.
 */
class WhatsNewInAvailableToolViewModelImpl private constructor(
    private val distributionId: DistributionId,
    override val state: StateFlow<WhatsNewInAvailableToolUiState>,
    private val availableToolBuild: StateFlow<ToolBuild>,
    private val toolStateManager: ToolStateManager,
    private val uiLicenseAgreementManager: UILicenseAgreementManager,
    private val snackbarManager: SnackbarManager,
    private val i18n: StateFlow<I18n>,
    private val scope: CoroutineScope
) : WhatsNewInAvailableToolViewModel {
    companion object {
        suspend fun create(
            distributionId: DistributionId,
            toolStateManager: ToolStateManager,
            uiLicenseAgreementManager: UILicenseAgreementManager,
            snackbarManager: SnackbarManager,
            i18nState: StateFlow<I18n>,
            scope: CoroutineScope
        ): WhatsNewInAvailableToolViewModelImpl {
            // Throws from the mapping whenever the available-tools model has no entry for this
            // tool id, version name and build number, so the distribution must be available when
            // this runs and stay available while the flow is read.
            val availableToolBuild = toolStateManager.getAvailableTools().mapState { availableToolsModel ->
                availableToolsModel.get(distributionId.toolId, distributionId.versionName, distributionId.buildNumber)
                    ?: error("Couldn't find available distribution($distributionId)")
            }
            // Yields null when no ordered tool matches all three identifiers; the pair's first
            // element supplies the channel id used below.
            val installedTool = toolStateManager.getOrderedTools().mapState { tools ->
                tools.find {
                    it.second.toolId == distributionId.toolId &&
                            it.second.versionName == distributionId.versionName &&
                            it.second.buildNumber == distributionId.buildNumber
                }
            }
            // Recomputed whenever the available build, the installed entry or the translations
            // change.
            val state =
                combineStates(
                    availableToolBuild,
                    installedTool,
                    i18nState
                ) { availableTool, installedTool, i18n ->
                    val channelId = installedTool?.first?.value
                    // whatsNewText prefers the build's text and falls back to the version's text
                    // when the build's is null.
                    WhatsNewInAvailableToolUiState(
                        displayName = availableTool.displayName,
                        distributionId = distributionId,
                        channelId = channelId,
                        installFooterViewState = if (installedTool?.second?.state?.isInstalled() != true) {
                            // Progress is only built when an entry exists, and an action progress
                            // model only when that entry is Updating with a non-null
                            // progressState.
                            ToolInstallFooterViewState(
                                i18n.tr("Install"),
                                distributionId,
                                channelId,
                                installedTool
                                    ?.second
                                    ?.state
                                    ?.let { state ->
                                        InstallProgressViewState(
                                            state.displayNameStateFlow(i18n),
                                            (state as? ToolDescription.Companion.State.Updating)
                                                ?.progressState
                                                ?.let {
                                                    ActionProgressViewModelImpl(
                                                        it,
                                                        i18nState,
                                                    )
                                                }
                                        )
                                    }
                            )
                        } else null,
                        whatsNewText = availableTool.build.whatsNew ?: availableTool.version.whatsNew
                    )
                }

            return WhatsNewInAvailableToolViewModelImpl(
                distributionId,
                state,
                availableToolBuild,
                toolStateManager,
                uiLicenseAgreementManager,
                snackbarManager,
                i18nState,
                scope
            )
        }
    }

    override fun install() {
        // The build is read before launching, so the license shown is the one for the build at
        // call time.
        val availableTool = availableToolBuild.value
        scope.launch {
            try {
                // If the user declines, nothing is installed and nothing is reported.
                val acceptLicense = uiLicenseAgreementManager.acceptLicenseAgreement(
                    availableTool.tool.name,
                    availableTool.tool.licenseAgreement
                )
                if (acceptLicense) {
                    toolStateManager.install(
                        distributionId.toolId,
                        distributionId.versionName,
                        distributionId.buildNumber
                    )
                }
            } catch (error: Throwable) {
                // Only non-fatal environment errors are reported to the user
                if (error !is EnvironmentError || isFatal(error)) throw error
                // Reporting runs in its own coroutine on the same scope.
                notifyError(error)
            }
        }
    }

    /**
     * Cancels by the channel id the caller passes, such as the one held in the UI state.
     */
    override fun cancelInstallation(channelId: ChannelId) {
        scope.launch {
            toolStateManager.cancelInstallOrUpdate(channelId)
        }
    }

    private fun notifyError(error: EnvironmentError) {
        scope.launch {
            // The message is localized with the translations current when this coroutine runs,
            // then the built notification is passed to showSnackbar.
            snackbarManager.inAppNotification(error.localized.localize(i18n.value)).apply {
                snackbarManager.showSnackbar(this)
            }
        }
    }
}
