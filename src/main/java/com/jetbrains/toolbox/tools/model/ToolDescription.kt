/*
 * A value snapshot of one tool as a UI or caller would show it: identity, version, installation
 * and launch data, update and downgrade choices, licensing, enterprise settings and the current
 * lifecycle phase. The nested State hierarchy models that phase. Its flags such as isIdle or
 * isTerminal are plain type tests on the current subtype, and withCancellable rebuilds a state of
 * the same kind. ChangeOptionsDescription groups the candidate builds with a status, and
 * isReadyToApply reads only that status. The naming helpers let a user-set custom name override
 * the built display name.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.feed.RevisionInfo
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.tools.HasCustomName
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import com.jetbrains.toolbox.platform.image.internal.ImageId
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import okio.Path

data class ToolDescription(
    val toolId: ApplicationType,
    val toolName: String,
    val versionName: String,
    val buildNumber: BuildNumber,
    val productCode: String?,
    val isInstalled: Boolean,
    val state: State,
    val counterpartStatus: LocalCounterpartStatus,
    val executable: Path?,
    val arguments: List<String>?,
    val changeOptions: ChangeOptionsDescription,
    val icon: ImageId?,
    val runAsMode: RunAsMode?,
    val supportsRemoteDevelopment: Boolean?,
    val enterprise: Enterprise?,
    val reSharper: ReSharper?,
    val childTools: List<ChildTool>?,
    val whatsNewAvailable: Boolean,
    val otherVersionsAreAvailable: Boolean,
    val additionalLinks: List<ProductOverviewAdditionalLink>,
    val releaseDate: LocalDateTime?,
    val freeForNonCommercialUse: Boolean,
    val vendor: String?,
    val licenseInfo: LicenseInfo?,
    val isUnmanaged: Boolean,
    val supportsUpdateAndUninstall: Boolean,
    val revisionInfo: RevisionInfo?,
    val vendorInstalled: Boolean = false,
    val supportsLogs: Boolean,
    val isEnterpriseConfigurationApplied: Boolean,
    val uninstallNote: LocalizableString? = null
) {

    /**
     * A custom name always wins and is returned as is; otherwise the name and version are joined
     * with a space, so toolName "X" with versionName "1.2" gives "X 1.2".
     */
    fun toolNameWithVersion(toolSettings: HasCustomName) = toolSettings.customName ?: "$toolName $versionName"

    /**
     * Uses the same precedence as toolNameWithVersion but never appends the version, so a set
     * custom name yields identical text from both helpers.
     */
    fun toolNameWithoutVersion(toolSettings: HasCustomName) = toolSettings.customName ?: toolName

        /**
         * Each subtype stores its own isInstalled and isCancelable, so these values travel with
         * the state object.
         */
        sealed interface State {
            val title: LocalizableString
            val isInstalled: Boolean
            val isCancelable: Boolean
            /**
             * Refreshing and ConfigurationPending have no matching shortcut flag, so callers test
             * them by type.
             */
            val isIdle get() = this is Idle
            val isUpdatePending get() = this is UpdatePending
            val isUpdating get() = this is Updating
            val isUninstalling get() = this is Uninstalling
            val isTerminal get() = this is Terminal

            /**
             * Whether the tool can be started now: Updating says so itself; otherwise an installed
             * tool that is not being uninstalled.
             */
            val isLaunchable: Boolean get() = isInstalled && this !is Uninstalling

            /**
             * `true` while in `Updating` with a configurator attached.
             */
            val isApplyingConfigurator get() = this is Updating && this.configurator != null
            /**
             * Changes only isCancelable and keeps the subtype and all other fields. This when is
             * an expression over a sealed interface, so it must stay exhaustive, and adding a
             * subtype fails to compile until a branch is added here.
             */
            fun withCancellable(value: Boolean): State {
                return when (this) {
                    is Idle -> copy(isCancelable = value)
                    is Refreshing -> copy(isCancelable = value)
                    is Updating -> copy(isCancelable = value)
                    is UpdatePending -> copy(isCancelable = value)
                    is Terminal -> copy(isCancelable = value)
                    is Uninstalling -> copy(isCancelable = value)
                    is ConfigurationPending -> copy(isCancelable = value)
                }
            }

            /**
             * Implemented by UpdatePending and ConfigurationPending, the two states that carry a
             * restartState.
             */
            sealed interface SupportRestart {
                val restartState: ChannelState.SupportRestart.State
            }

            data class Idle(
                override val title: LocalizableString,
                override val isInstalled: Boolean,
                override val isCancelable: Boolean
            ) : State

            /**
             * Has the same fields as Idle, but isIdle is false for it.
             */
            data class Refreshing(
                override val title: LocalizableString,
                override val isInstalled: Boolean,
                override val isCancelable: Boolean
            ) : State

            /**
             * Holds the version name of the pending update and a reason typed as UninstallResult,
             * alongside the restart state.
             */
            data class UpdatePending(
                override val title: LocalizableString,
                override val isInstalled: Boolean,
                override val isCancelable: Boolean,
                val reason: UninstallResult,
                override val restartState: ChannelState.SupportRestart.State,
                val updateVersionName: String
            ) : State, SupportRestart

            /**
             * isLaunchable is a constructor value here, so the creator decides it rather than the
             * installed and uninstalling rule. A non-null configurator makes
             * isApplyingConfigurator true, and failure can be set while the state is still
             * Updating.
             */
            data class Updating(
                override val title: LocalizableString,
                override val isInstalled: Boolean,
                override val isCancelable: Boolean,
                override val isLaunchable: Boolean,
                val configurator: StateFlow<LocalizableString>?,
                val progressState: Progress?,
                val failure: FailedUpdate.Reason?
            ) : State

            data class ConfigurationPending(
                override val title: LocalizableString,
                override val isInstalled: Boolean,
                override val isCancelable: Boolean,
                override val restartState: ChannelState.SupportRestart.State
            ) : State, SupportRestart

            data class Uninstalling(
                override val title: LocalizableString,
                override val isInstalled: Boolean,
                override val isCancelable: Boolean
            ) : State

            /**
             * reason may be null when no explanation is attached.
             */
            data class Terminal(
                override val title: LocalizableString,
                override val isInstalled: Boolean,
                override val isCancelable: Boolean,
                val reason: LocalizableString?
            ) : State
        }

        /**
         * isMissing is true only for Missing; NotNeeded and Installed both report false.
         */
        enum class LocalCounterpartStatus(val isMissing: Boolean) {
            NotNeeded(false),
            Missing(true),
            Installed(false)
        }

        /**
         * isExpired is stored, not derived from deadline, so the two are not checked against each
         * other here.
         */
        data class Enterprise(val isExpired: Boolean, val deadline: Instant, val description: String)

        data object ReSharper

        /**
         * Each candidate build may be null independently; failedUpdate describes an earlier failed
         * attempt if one is present.
         */
        data class ChangeOptionsDescription(
            val update: ToolBuild?,
            val skippedUpdate: ToolBuild?,
            val downgrade: ToolBuild?,
            val status: ChangeOptions.Status,
            val failedUpdate: FailedUpdate?
        ) {
            /**
             * Looks only at status, so it can be true while update, skippedUpdate and downgrade
             * are all null.
             */
            val isReadyToApply get() = status == ChangeOptions.Status.Ok
        }
}
