/*
 * Backs a screen showing what is new in one available build of a tool and lets the user install it
 * or cancel a running install. The suspending create call reads the build, the installed entry and
 * the translations, then merges them into one UI state flow. Install runs in the given scope in
 * this order: pre-install check, confirmation dialog, license acceptance, install. Non-fatal
 * environment errors end up as a snackbar; other throwables are rethrown.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.common.isFatal
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.AvailableToolBuild
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.displayNameStateFlow
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.ToolInstallViewState
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize

/**
 * The constructor is private, so instances come only from create, which builds the state flow
 * first.
 */
internal class WhatsNewInAvailableToolViewModelImpl private constructor(
    private val distributionId: DistributionId,
    override val state: StateFlow<WhatsNewInAvailableToolUiState>,
    private val availableToolBuild: StateFlow<AvailableToolBuild>,
    private val toolStateManager: ToolStateManager,
    private val uiLicenseAgreementManager: UILicenseAgreementManager,
    private val snackbarManager: SnackbarManager,
    private val toolInstallationDialog: ToolInstallationDialog,
    i18n: StateFlow<I18n>,
    private val scope: CoroutineScope
) : WhatsNewInAvailableToolViewModel {
    /**
     * Kept as a flow so error messages use the language that is current when the error occurs.
     */
    private val i18n = i18n

    override fun install() {
        // Read before launching, so the license shown belongs to the build that was on screen when
        // install was clicked, even if the flow changes while the dialog is open.
        val currentAvailableToolBuild = availableToolBuild.value

        scope.launch {
            try {
                val preInstallCheckResult = toolStateManager.canInstall(
                    distributionId.toolId,
                    distributionId.versionName,
                    distributionId.buildNumber
                )

                // The dialog gets the check result and decides whether to go on; a failing check
                // does not stop the flow here.
                val continueInstall = toolInstallationDialog.showDialog(preInstallCheckResult)
                // A declined dialog ends the coroutine quietly, with no license prompt and no
                // install.
                if (!continueInstall) {
                    return@launch
                }

                val result = uiLicenseAgreementManager.acceptLicenseAgreement(
                    currentAvailableToolBuild.toolName,
                    currentAvailableToolBuild.licenseAgreement
                )

                // A refused license skips the install without any notification.
                if (result) {
                    toolStateManager.install(
                        distributionId.toolId,
                        distributionId.versionName,
                        distributionId.buildNumber,
                        false
                    )
                }
            } catch (e: Throwable) {
                // Non-fatal environment errors are shown to the user, everything else propagates
                if (e !is EnvironmentError || isFatal(e)) {
                    throw e
                }
                // Runs in its own coroutine, so showing the snackbar does not block this catch
                // block.
                notifyError(e)
            }
        }
    }

    override fun cancelInstallation(channelId: ChannelId) {
        scope.launch {
            // The channel id comes from the UI state, which is null when no installed entry exists
            // for this distribution.
            toolStateManager.cancelInstallOrUpdate(channelId)
        }
    }

    private fun notifyError(error: EnvironmentError) {
        scope.launch {
            // The message is localized with the language current at this moment.
            val info = snackbarManager.inAppNotification(error.localized.localize(i18n.value))
            snackbarManager.showSnackbar(info)
        }
    }

    companion object {
        suspend fun create(
            distributionId: DistributionId,
            toolStateManager: ToolStateManager,
            uiLicenseAgreementManager: UILicenseAgreementManager,
            snackbarManager: SnackbarManager,
            toolInstallationDialog: ToolInstallationDialog,
            i18nState: StateFlow<I18n>,
            scope: CoroutineScope
        ): WhatsNewInAvailableToolViewModelImpl {
            // stateIn(scope) suspends until the first value arrives. If the build is missing, map
            // throws IllegalStateException, which can make create fail.
            val availableToolBuild = toolStateManager.getAvailableToolBuild(
                distributionId.toolId,
                distributionId.versionName,
                distributionId.buildNumber
            ).map {
                it ?: throw IllegalStateException("Couldn't find available distribution(${distributionId})")
            }.stateIn(scope)
            val toolEntry = toolStateManager.getInstalledTool(
                distributionId.toolId,
                distributionId.versionName,
                distributionId.buildNumber
            )
            val state = combineStates(
                availableToolBuild, toolEntry, i18nState
            ) { availableToolBuild, toolEntry, i18n ->
                val channelId = toolEntry?.first
                // A missing entry or a missing state counts as not installed, so the install
                // section is shown.
                val isInstalled = toolEntry?.second?.state?.isInstalled ?: false

                WhatsNewInAvailableToolUiState(
                    availableToolBuild.displayName,
                    distributionId,
                    availableToolBuild.icon,
                    channelId,
                    availableToolBuild.whatsNew,
                    if (!isInstalled) {
                        // Holds the entry's state, which is present while an install or update is
                        // running.
                        val target = toolEntry?.second?.state

                        ToolInstallViewState(
                            installText = i18n.tr("Install"),
                            distributionId = distributionId,
                            channelId = channelId,
                            installProgress =
                            target?.let {
                                // Progress is shown only when a state exists. Only an Updating
                                // state gets a progress view model; any other state shows just its
                                // name and whether it can be cancelled.
                                InstallProgressViewState(
                                    target.displayNameStateFlow(i18n),
                                    (it as? ToolDescription.State.Updating)?.progressState?.let {
                                        ActionProgressViewModelImpl(
                                            it, i18nState
                                        )
                                    },
                                    target.isCancelable
                                )
                            },
                            toolName = availableToolBuild.toolName,
                            downloadSize = availableToolBuild.downloadSize
                        )
                    } else null
                )
            }

            // Both the raw build flow and the merged state are passed in, so install can read the
            // build directly.
            return WhatsNewInAvailableToolViewModelImpl(
                distributionId,
                state,
                availableToolBuild,
                toolStateManager,
                uiLicenseAgreementManager,
                snackbarManager,
                toolInstallationDialog,
                i18nState,
                scope
            )
        }
    }
}
