package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.tools.HasCustomName
import com.jetbrains.toolbox.tools.image.ImageData
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Instant
import okio.Path

/**
 * Describes a tool installation
 * @param toolId identifier of the tool
 * @param versionName human-readable version display
 * @param buildNumber A machine-readable version
 * @param isInstalled true if a version is actually installed
 * @param executable path to the tool's executable
 * @param changeOptions options with changes that might be applied when updating or downgrading
 * @param state A tool goes through different states
 * @param icon a tool logo
 */
data class ToolDescription(
    val toolId: ApplicationType,
    val toolName: String,
    val versionName: String,
    val buildNumber: BuildNumber,
    val isInstalled: Boolean,
    val state: State,
    val counterpartStatus: LocalCounterpartStatus,
    val executable: Path?,
    val arguments: List<String>?,
    val changeOptions: ChangeOptionsDescription,
    val icon: ImageData?,
    val runAsMode: RunAsMode?,
    val enterprise: Enterprise?,
    val reSharper: ReSharper?,
    val childTools: List<ChildTool>?
) {
    /**
     * A non-null customName always wins, even if it is blank; otherwise the name and version are
     * joined by one space, so toolName "Tool" and versionName "2.1" give "Tool 2.1".
     */
    fun toolNameWithVersion(toolSettings: HasCustomName) = toolSettings.customName ?: "$toolName $versionName"

    /**
     * Uses the same custom-name precedence but never appends the version, so a custom name comes
     * back unchanged from both methods.
     */
    fun toolNameWithoutVersion(toolSettings: HasCustomName) = toolSettings.customName ?: toolName

    companion object {
        /**
         * Each of the update, skippedUpdate and downgrade targets is null when no such build is
         * offered, and status decides whether an offered change can be applied.
         */
        data class ChangeOptionsDescription(
            val update: ToolBuild?,
            val skippedUpdate: ToolBuild?,
            val downgrade: ToolBuild?,
            val status: ChangeOptions.Status,
            ) {
            /**
             * Computed once at construction and kept in step with status because the class is
             * immutable; any status other than Ok means not ready.
             */
            val isReadyToApply: Boolean = status == ChangeOptions.Status.Ok
        }

        /**
         * isMissing is true only for Missing, so callers can test the flag instead of comparing
         * against that constant.
         */
        enum class LocalCounterpartStatus(val isMissing: Boolean) {
            NotNeeded(false),
            Missing(true),
            Installed(false),
        }

        sealed interface State {
            val title: LocalizableString
            val isInstalled: Boolean
            val isCancelable: Boolean

            /**
             * Each predicate is a plain type test; Refreshing and ConfigurationPending have no
             * predicate of their own and need an explicit is check.
             */
            fun isIdle() = this is Idle
            fun isUpdatePending() = this is UpdatePending
            fun isUpdating() = this is Updating
            fun isUninstalling() = this is Uninstalling
            fun isTerminal() = this is Terminal

            /**
             * True only for Updating with a configurator flow attached; the smart cast from the is
             * check makes configurator readable, and a flow whose current value is null still
             * counts.
             */
            fun isApplyingConfigurator() = this is Updating && configurator != null

            data class Idle(
                override val title: LocalizableString,
                override val isInstalled: Boolean,
                override val isCancelable: Boolean
            ) : State

            data class Refreshing(
                override val title: LocalizableString,
                override val isInstalled: Boolean,
                override val isCancelable: Boolean
            ) : State

            /**
             * The reason is required here, unlike Terminal where it may be null.
             */
            data class UpdatePending(
                override val title: LocalizableString,
                override val isInstalled: Boolean,
                override val isCancelable: Boolean,
                val reason: LocalizableString
            ) : State

            /**
             * Both configurator and progressState may be null, so readers must handle their
             * absence.
             */
            data class Updating(
                override val title: LocalizableString,
                override val isInstalled: Boolean,
                override val isCancelable: Boolean,
                val configurator: StateFlow<LocalizableString?>?,
                val progressState: Progress?
            ) : State

            data class ConfigurationPending(
                override val title: LocalizableString,
                override val isInstalled: Boolean,
                override val isCancelable: Boolean
            ) : State

            data class Uninstalling(
                override val title: LocalizableString,
                override val isInstalled: Boolean,
                override val isCancelable: Boolean
            ) : State

            data class Terminal(
                override val title: LocalizableString,
                override val isInstalled: Boolean,
                override val isCancelable: Boolean,
                val reason: LocalizableString?
            ) : State

            /**
             * The when has no else branch, so adding a variant fails compilation here until that
             * variant gets a branch; each branch calls that variant's own copy, which keeps extra
             * fields such as reason or configurator unchanged.
             */
            fun withCancellable(value: Boolean): State = when (this) {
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
         * isExpired is stored rather than computed from deadline here, so whoever builds it must
         * keep the two consistent.
         */
        data class Enterprise(val isExpired: Boolean, val deadline: Instant, val description: String)

        data object ReSharper
    }
}
