/*
 * Holds the immutable display state of one installed tool: its identity, version, vendor, icon,
 * update options, description content, run-as choices, child tools and permission flags. Nested
 * types model the parts of that state, and UpdateItem is built from a ToolBuild or from a
 * ChannelState's change options. The class derives only accessibleContent itself, picking one of
 * four localized sentences depending on whether an update item and a vendor are present.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.tools.ToolStatus
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewModel
import kotlinx.coroutines.flow.StateFlow
import okio.Path
import org.jetbrains.annotations.Nls

/**
 * updateItem, skippedUpdateItem and downgradeItem are nullable, and null means that option is
 * absent. The Boolean flags are stored as given and are not checked against each other here.
 */
internal data class InstalledToolViewState(
    val toolId: ApplicationType,
    val channelId: ChannelId,
    val name: String,
    val version: String,
    val build: BuildNumber,
    val vendor: String?,
    val icon: ImageData?,
    val canBeUpdated: Boolean,
    val canUpdateBeSkipped: Boolean,
    val updateItem: UpdateItem?,
    val skippedUpdateItem: UpdateItem?,
    val downgradeItem: UpdateItem?,
    val description: ToolDescriptionViewState,
    val isIdle: Boolean,
    val isInstalled: Boolean,
    val isEnabled: Boolean,
    val hasWhatsNew: Boolean,
    val hasSetupWizard: Boolean,
    val toolStatus: ToolStatus,
    val isRunning: Boolean,
    val runAsModes: RunAsModes,
    val runInSplitMode: Boolean?,
    val childTools: List<ChildTool>,
    val otherVersionsAreAvailable: Boolean,
    val isUninstallationAllowed: Boolean,
    val settingsAvailable: Boolean,
    val canRun: Boolean
) {
    /**
     * A message shown with a tool, with a severity level and a separate tooltip text.
     */
    data class Notice(val level: Level, val message: String, val tooltip: String) {
        enum class Level {
            Warning,
            Error
        }
    }

    /**
     * isMissing is true only for Missing, so callers can test the flag without matching all three
     * constants.
     */
    enum class LocalCounterpartStatus(val isMissing: Boolean) {
        NotNeeded(isMissing = false),
        Missing(isMissing = true),
        Installed(isMissing = false),
    }

    /**
     * default is the mode used for a normal launch; fromMenu is the alternative offered from a
     * menu, and UserOnly has none (null).
     */
    enum class RunAsModes(val default: RunAsMode, val fromMenu: RunAsMode?) {
        UserOnly(default = RunAsMode.RunAsUser, fromMenu = null),
        UserByDefault(default = RunAsMode.RunAsUser, fromMenu = RunAsMode.RunAsAdministrator),
        AdminByDefault(default = RunAsMode.RunAsAdministrator, fromMenu = RunAsMode.RunAsUser),
        ;

    }

    data class ToolDescriptionViewState(
        val mode: ContentMode,
        val tooltipText: String,
        val version: String,
        val build: BuildNumber,
        val notice: Notice?,
        val whatsNew: WhatsNewInToolViewState?,
        val localCounterpartStatus: LocalCounterpartStatus,
    ) {
        /**
         * ActiveStatus and DelayedActiveStatus carry the same row state and differ only by their
         * type, so consumers must match on the class to tell them apart.
         */
        sealed class ContentMode {
            data object VersionTooltip : ContentMode()
            data class PendingUpdateTooltip(val text: String, val accessibilityText: String) : ContentMode()
            data class ActiveStatus(val state: ToolActiveStatusRowViewState) : ContentMode()
            data class DelayedActiveStatus(val state: ToolActiveStatusRowViewState) : ContentMode()
        }
    }

    /**
     * title is a StateFlow, so the row text can change while this data class instance stays the
     * same.
     */
    data class ToolActiveStatusRowViewState(
        val title: StateFlow<@Nls String>,
        val isCancellable: Boolean,
        val progress: ActionProgressViewModel?,
    )

    data class WhatsNewInToolViewState(
        val toolId: ApplicationType,
        val toolName: String,
        val channelId: ChannelId,
        val version: String,
        val build: BuildNumber,
        val update: UpdateItem?
    )

    data class UpdateItem(
        val displayName: String,
        val whatsNew: WhatsNew?,
        val distributionId: DistributionId,
        val status: ChangeOptions.Status,
    ) {
        /**
         * Computed once when the instance is built and is true only when status is Ok.
         */
        val isReadyToApply = status == ChangeOptions.Status.Ok

        /**
         * The when over status has no else branch, so a new status value would need a branch here.
         * An Ok item shows its displayName as untranslated text, while an unwritable directory
         * shows a translated explanation instead.
         */
        val buttonTooltip: LocalizableString
            get() = when (status) {
                ChangeOptions.Status.Ok -> {
                    notr(displayName)
                }

                ChangeOptions.Status.DirectoryIsNotWritable -> {
                    trl("The installation path is not writable. Check the tool settings for details.")
                }
            }

        companion object {
            /**
             * The DistributionId takes the tool's application type as productId, the version name
             * as channelId and the build id as buildId.
             */
            fun from(toolBuild: ToolBuild, status: ChangeOptions.Status): UpdateItem {
                return UpdateItem(
                    displayName = toolBuild.displayName,
                    whatsNew = toolBuild.build.whatsNew,
                    distributionId = DistributionId(
                        productId = toolBuild.tool.applicationType,
                        channelId = toolBuild.version.name,
                        buildId = toolBuild.build.id,
                    ),
                    status = status
                )
            }

            /**
             * Returns null when the channel's change options hold no update; otherwise it wraps
             * that update's build with the channel's own status.
             */
            fun from(channelState: ChannelState): UpdateItem? {
                return channelState.changeOptions.update?.let {
                    from(it.build, channelState.changeOptions.status)
                }
            }
        }
    }

    data class ChildTool(
        val title: String,
        val icon: DataUrl?,
        val isEnabled: Boolean,
        val executable: Path,
        val arguments: List<String>,
        val runAsMode: RunAsMode,
    )

    /**
     * updateItem is tested before vendor, so an available update always uses one of the first two
     * templates. For example, with updateItem set and vendor null, the second template is used:
     * "{{toolName}} {{version}}: update is available". In every branch the version goes through
     * accessibleVersion before it is inserted.
     */
    val accessibleContent: LocalizableString
        get() = when {
            updateItem != null && vendor != null -> {
                trl(
                    "{{toolName}} {{version}} by {{vendorName}}: update is available",
                    "toolName" to name,
                    "vendorName" to vendor,
                    "version" to accessibleVersion(version)
                )
            }

            updateItem != null -> {
                trl(
                    "{{toolName}} {{version}}: update is available",
                    "toolName" to name,
                    "version" to accessibleVersion(version)
                )
            }

            vendor != null -> {
                trl(
                    "{{toolName}} {{version}} by {{vendorName}}",
                    "toolName" to name,
                    "vendorName" to vendor,
                    "version" to accessibleVersion(version)
                )
            }

            else -> {
                // With no update and no vendor, the text is just the name and version, wrapped
                // with notr rather than a translated template.
                notr("$name ${accessibleVersion(version)}")
            }
        }
}
