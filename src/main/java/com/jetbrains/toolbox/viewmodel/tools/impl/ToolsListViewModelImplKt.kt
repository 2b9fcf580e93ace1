/*
 * Turns a tool's model description into the pieces the installed-tools list shows. toToolStatus
 * picks a status title, progress style, cancel flag and optional delay from the tool's lifecycle
 * state. It returns null for states that need no status. release pairs the installed version with
 * a pending update, and changesVersionOrBuild drops an update that matches the installed version
 * and build. The remaining functions map the run-as choice and the local counterpart status into
 * their view-state forms.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.i18n.trll
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.tools.toLocalizableString
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.licensing.ProductIdBySalesCode
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.PyCharmRenaming

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.flow.StateFlow

/**
 * Used as the status delay for ConfigurationPending. ApplyingConfiguratorDelay is used only for
 * Updating while a configurator is being applied.
 */
private val PendingStatusDelay = 1.seconds

private val ApplyingConfiguratorDelay = 2.seconds

/**
 * The i18n flow is used only to build the measured progress view model in the Updating branch.
 */
fun ToolDescription.toToolStatus(i18n: StateFlow<I18n>): InstalledToolViewState.ToolStatusViewState? =
    when (val state = state) {
        is ToolDescription.State.Terminal, is ToolDescription.State.Idle, is ToolDescription.State.Refreshing -> null

        is ToolDescription.State.Uninstalling -> {
            InstalledToolViewState.ToolStatusViewState(
                title = state.title,
                progress = InstalledToolViewState.ToolStatusViewState.ProgressIndication.Indeterminate,
                isCancellable = state.isCancelable
            )
        }

        is ToolDescription.State.ConfigurationPending -> {
            // Idle keeps the state's own title, a stopping tool shows "Closing…", and a tool that
            // failed to quit gets a message naming it via toolName.
            val status = when (state.restartState) {
                is ChannelState.SupportRestart.State.Idle -> state.title
                is ChannelState.SupportRestart.State.ToolIsStopping -> trl("Closing…")
                is ChannelState.SupportRestart.State.FailedToStopTool -> trl(
                    "{{appName}} failed to quit. Force restart to apply new settings…",
                    "appName" to toolName
                )
            }
            // Shows an icon badge rather than a progress bar, and passes PendingStatusDelay as the
            // status delay.
            InstalledToolViewState.ToolStatusViewState(
                title = status,
                progress = InstalledToolViewState.ToolStatusViewState.ProgressIndication.IconBadge,
                isCancellable = state.isCancelable,
                delay = PendingStatusDelay
            )
        }

        is ToolDescription.State.UpdatePending -> {
            // For Idle and FailedToStopTool, the reason comes from the state and is localized with
            // the tool name. While the tool is stopping, the reason is replaced with "Closing…".
            val reason = when (state.restartState) {
                ChannelState.SupportRestart.State.Idle,
                is ChannelState.SupportRestart.State.FailedToStopTool -> {
                    state.reason.toLocalizableString(toolName)
                }

                is ChannelState.SupportRestart.State.ToolIsStopping -> {
                    trl("Closing…")
                }
            }

            // While the tool is stopping, the title is the bare reason with no "paused" prefix. In
            // the other restart states, the reason is wrapped in "Update is paused: …".
            val status = when (state.restartState) {
                ChannelState.SupportRestart.State.Idle,
                is ChannelState.SupportRestart.State.FailedToStopTool,
                -> {
                    trll(
                        "Update is paused: {{reason}}",
                        "reason" to reason
                    )
                }

                is ChannelState.SupportRestart.State.ToolIsStopping -> {
                    reason
                }
            }
            // A paused update is never cancellable and shows no progress. Only the accessible
            // title adds the target version.
            InstalledToolViewState.ToolStatusViewState(
                title = status,
                progress = InstalledToolViewState.ToolStatusViewState.ProgressIndication.None,
                isCancellable = false,
                accessibleTitle = trll(
                    "Update to {{version}} is paused: {{reason}}",
                    "version" to notr(state.updateVersionName.accessibleVersion()),
                    "reason" to reason
                )
            )
        }

        is ToolDescription.State.Updating -> {
            val progressState = state.progressState
            // The failure check comes first, so a failed update shows no progress even if
            // progressState is still set.
            val progressIndication = when {
                state.failure is FailedUpdate.Reason.Failed -> InstalledToolViewState.ToolStatusViewState.ProgressIndication.None
                progressState != null -> {
                    InstalledToolViewState.ToolStatusViewState.ProgressIndication.Measured(
                        ActionProgressViewModelImpl(progressState, i18n)
                    )
                }

                else -> {
                    InstalledToolViewState.ToolStatusViewState.ProgressIndication.Indeterminate
                }
            }
            InstalledToolViewState.ToolStatusViewState(
                title = state.title,
                progress = progressIndication,
                isCancellable = state.isCancelable,
                delay =
                    if (state.isApplyingConfigurator) ApplyingConfiguratorDelay else null
            )
        }
    }

/**
 * False only when the tool was installed by the vendor and isInstalled is false. For example,
 * vendorInstalled=true and isInstalled=false gives false.
 */
fun ToolDescription.isBuildKnown() = !vendorInstalled || isInstalled

/**
 * True if either the version name or the build number differs. For example, the same version name
 * with a different build gives true.
 */
fun ToolDescription.changesVersionOrBuild(update: InstalledToolViewState.UpdateItem): Boolean =
    versionName != update.distributionId.versionName || buildNumber != update.distributionId.buildNumber

fun ToolDescription.release(): Release {
    // The pending update is dropped when its version and build equal the installed ones, so the
    // tool is never offered an update to itself.
    val update = changeOptions.update
        ?.let { update ->
            InstalledToolViewState.UpdateItem.from(update, changeOptions.status, changeOptions.failedUpdate)
        }
        ?.takeIf { changesVersionOrBuild(it) }

    return Release(
        version = versionName,
        build = buildNumber,
        releaseDate = releaseDate,
        update = update?.let {
            // The nested release always has update = null, so the structure is at most one level
            // deep.
            Release(
                version = it.distributionId.versionName,
                build = it.distributionId.buildNumber,
                releaseDate = it.releaseDate,
                update = null,
            )
        }
    )
}

/**
 * The mapping is one-to-one, and the exhaustive when forces a new model value to be mapped here
 * before the code compiles.
 */
internal fun ToolDescription.LocalCounterpartStatus.toLocalCounterpartStatus(): InstalledToolViewState.LocalCounterpartStatus =
    when (this) {
        ToolDescription.LocalCounterpartStatus.NotNeeded -> InstalledToolViewState.LocalCounterpartStatus.NotNeeded
        ToolDescription.LocalCounterpartStatus.Missing -> InstalledToolViewState.LocalCounterpartStatus.Missing
        ToolDescription.LocalCounterpartStatus.Installed -> InstalledToolViewState.LocalCounterpartStatus.Installed
    }

/**
 * Gives UserOnly when the tool is remote, the OS is not Windows, or runAsMode is null. Otherwise
 * only RunAsAdministrator gives AdminByDefault, and any other mode gives UserByDefault.
 */
fun ToolDescription.toRunAsModes(isRemote: Boolean): InstalledToolViewState.RunAsModes {
    return if (isRemote || !Os.isWindows || runAsMode == null) {
        InstalledToolViewState.RunAsModes.UserOnly
    } else {
        if (runAsMode == RunAsMode.RunAsAdministrator) {
            InstalledToolViewState.RunAsModes.AdminByDefault
        } else {
            InstalledToolViewState.RunAsModes.UserByDefault
        }
    }
}

internal fun getAdditionalVersionInfo(
    tool: ToolDescription,
    i18n: I18n
): String? = PyCharmRenaming.getAdditionalVersionInfo(tool, i18n)

private val AppSalesCode = ProductIdBySalesCode("ALL")

private val DulSalesCode = ProductIdBySalesCode("DUL")
