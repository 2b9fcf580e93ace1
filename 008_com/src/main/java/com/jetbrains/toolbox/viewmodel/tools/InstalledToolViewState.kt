/*
 * Holds a snapshot of one installed tool for the view layer. It covers identity, version and
 * build, the update, skipped-update and downgrade choices, the run-as options, child launch
 * entries and the description row. The UpdateItem factories turn a ChannelState's change options
 * into the update choice shown to the user. accessibleContent builds the spoken label from the
 * name, the version, the vendor and whether an update exists. Equality and hashing are written by
 * hand over every constructor property, so two states are equal only when all fields match.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.tool.ToolStatus
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.viewmodel.DistributionId
import kotlinx.coroutines.flow.StateFlow
import okio.Path

/**
 * A plain class, not a data class. It has no copy or componentN; equals, hashCode and toString are
 * defined by hand further down.
 */
class InstalledToolViewState(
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
  val shutdownAction: (() -> Unit)?,
  val runAsModes: RunAsModes,
  val runInSplitMode: Boolean?,
  val childTools: List<ChildTool>,
  val otherVersionsAreAvailable: Boolean,
  val isUninstallationAllowed: Boolean,
  val settingsAvailable: Boolean,
  val canRun: Boolean,
) {
  /**
   * default is the mode used for a normal launch. fromMenu is the alternative offered separately,
   * and it is null for UserOnly, so that mode has no alternative to offer.
   */
  enum class RunAsModes(val default: RunAsMode, val fromMenu: RunAsMode?) {
    UserOnly(default = RunAsMode.RunAsUser, fromMenu = null),
    UserByDefault(default = RunAsMode.RunAsUser, fromMenu = RunAsMode.RunAsAdministrator),
    AdminByDefault(default = RunAsMode.RunAsAdministrator, fromMenu = RunAsMode.RunAsUser)
  }

  /**
   * A separately launchable entry under the tool, carrying its own executable path, argument list
   * and run-as mode.
   */
  data class ChildTool(
    val title: String,
    val icon: DataUrl?,
    val isEnabled: Boolean,
    val executable: Path,
    val arguments: List<String>,
    val runAsMode: RunAsMode
  )

  /**
   * build is taken as a plain parameter and stored in a property with a private setter, so only
   * this class can reassign it.
   */
  class ToolDescriptionViewState(
    val mode: ContentMode,
    val tooltipText: String,
    val version: String,
    build: BuildNumber,
    val notice: Notice?,
    val whatsNew: WhatsNewInToolViewState?
  ) {
    /**
     * build takes part in equals and hashCode, so reassigning it would change the hash of an
     * instance already stored in a hash-based collection.
     */
    var build = build
      private set

    /**
     * Selects what the description row shows. ActiveStatus and DelayedActiveStatus carry the same
     * state type and differ only by subclass, so handlers must branch on the class itself.
     */
    sealed class ContentMode {
      data object VersionTooltip : ContentMode()
      data class PendingUpdateTooltip(val text: String, val accessibilityText: String) : ContentMode()
      data class ActiveStatus(val state: ToolActiveStatusRowViewState) : ContentMode()
      data class DelayedActiveStatus(val state: ToolActiveStatusRowViewState) : ContentMode()
    }

    override fun toString(): String =
      "ToolDescriptionViewState(mode=$mode, tooltipText=$tooltipText, version=$version, build=$build, notice=$notice, whatsNew=$whatsNew)"

    /**
     * Combines the same six properties that equals compares, multiplying by 31 at each step. A
     * null notice or whatsNew contributes 0.
     */
    override fun hashCode(): Int {
      var result = mode.hashCode()
      result = 31 * result + tooltipText.hashCode()
      result = 31 * result + version.hashCode()
      result = 31 * result + build.hashCode()
      result = 31 * result + (notice?.hashCode() ?: 0)
      result = 31 * result + (whatsNew?.hashCode() ?: 0)
      return result
    }

    /**
     * Compares the same properties, in the same order, that hashCode mixes in. This keeps equal
     * objects producing equal hashes.
     */
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is ToolDescriptionViewState) return false

      if (mode != other.mode) return false
      if (tooltipText != other.tooltipText) return false
      if (version != other.version) return false
      if (build != other.build) return false
      if (notice != other.notice) return false
      if (whatsNew != other.whatsNew) return false

      return true
    }
  }

  /**
   * Identifies which tool, channel and build a what's-new entry belongs to. update is null when no
   * newer build is offered.
   */
  data class WhatsNewInToolViewState(
    val toolId: ApplicationType,
    val toolName: String,
    val channelId: ChannelId,
    val version: String,
    val build: BuildNumber,
    val update: UpdateItem?
  )

  /**
   * Message shown on the description row, with a severity level and separate tooltip text.
   */
  data class Notice(
    val level: Level,
    val message: String,
    val tooltip: String
  ) {
    enum class Level {
      Warning,
      Error
    }
  }

  /**
   * title is a StateFlow, so data-class equality compares the flow objects through their own
   * equals, not the strings they currently hold.
   */
  data class ToolActiveStatusRowViewState(
    val title: StateFlow<String>,
    val isCancellable: Boolean,
    val progress: ActionProgress?,
    val displayProgress: Boolean
  )

  /**
   * status is private and only read through isReadyToApply and buttonTooltip. It still takes part
   * in the generated equals and hashCode.
   */
  data class UpdateItem(val displayName: String, val whatsNew: WhatsNew?, val distributionId: DistributionId, private val status: ChangeOptions.Status) {

    /**
     * Evaluated once when the object is constructed, so it reflects the status passed in at that
     * time.
     */
    val isReadyToApply = status == ChangeOptions.Status.Ok

    /**
     * The when covers both status values without an else. Ok shows the build's display name
     * through notr, while DirectoryIsNotWritable shows a translated explanation instead.
     */
    val buttonTooltip: LocalizableString
      get() = when (status) {
        ChangeOptions.Status.Ok -> notr(displayName)
        ChangeOptions.Status.DirectoryIsNotWritable -> trl("The installation path is not writable. Check the tool settings for details.")
      }

    companion object {
      /**
       * Returns null when the channel's change options hold no update. Otherwise it pairs the
       * update's build with the change options' status.
       */
      fun from(channelState: ChannelState): UpdateItem? = channelState.changeOptions.update
        ?.let { from(it.build, channelState.changeOptions.status) }

      /**
       * The DistributionId is assembled from the tool's application type, the version name and the
       * build id. Two builds that match on all three produce equal ids.
       */
      fun from(toolBuild: ToolBuild, status: ChangeOptions.Status): UpdateItem {
        return UpdateItem(
          displayName = toolBuild.displayName,
          whatsNew = toolBuild.build.whatsNew,
          distributionId = DistributionId(toolBuild.tool.applicationType, toolBuild.version.name, toolBuild.build.id),
          status = status
        )
      }
    }
  }

  /**
   * Branches are checked in order, so the vendor-and-update case wins when both are present. For
   * example, an update with no vendor yields the "{{toolName}} {{version}}: update is available"
   * template. Every branch passes version through accessibleVersion.
   */
  val accessibleContent: LocalizableString
    get() = when {
      updateItem != null && vendor != null -> trl("{{toolName}} {{version}} by {{vendorName}}: update is available", "toolName" to name, "vendorName" to vendor, "version" to accessibleVersion(version))
      updateItem != null -> trl("{{toolName}} {{version}}: update is available", "toolName" to name, "version" to accessibleVersion(version))
      vendor != null -> trl("{{toolName}} {{version}} by {{vendorName}}", "toolName" to name, "vendorName" to vendor, "version" to accessibleVersion(version))
      else -> notr("$name ${accessibleVersion(version)}")
    }

  /**
   * Lists every constructor property in declaration order, including the shutdownAction function
   * object.
   */
  override fun toString(): String =
    "InstalledToolViewState(toolId=$toolId, channelId=$channelId, name=$name, version=$version, build=$build, vendor=$vendor, icon=$icon, canBeUpdated=$canBeUpdated, canUpdateBeSkipped=$canUpdateBeSkipped, updateItem=$updateItem, skippedUpdateItem=$skippedUpdateItem, downgradeItem=$downgradeItem, description=$description, isIdle=$isIdle, isInstalled=$isInstalled, isEnabled=$isEnabled, hasWhatsNew=$hasWhatsNew, hasSetupWizard=$hasSetupWizard, toolStatus=$toolStatus, shutdownAction=$shutdownAction, runAsModes=$runAsModes, runInSplitMode=$runInSplitMode, childTools=$childTools, otherVersionsAreAvailable=$otherVersionsAreAvailable, isUninstallationAllowed=$isUninstallationAllowed, settingsAvailable=$settingsAvailable, canRun=$canRun)"

  // Booleans contribute 1 or 0 to the hash.
  override fun hashCode(): Int {
    // Mixes every constructor property in declaration order, multiplying the running value by 31
    // before each addition. Nullable fields add 0 when they are null.
    var result = toolId.hashCode()
    result = 31 * result + channelId.hashCode()
    result = 31 * result + name.hashCode()
    result = 31 * result + version.hashCode()
    result = 31 * result + build.hashCode()
    result = 31 * result + (vendor?.hashCode() ?: 0)
    result = 31 * result + (icon?.hashCode() ?: 0)
    result = 31 * result + (if (canBeUpdated) 1 else 0)
    result = 31 * result + (if (canUpdateBeSkipped) 1 else 0)
    result = 31 * result + (updateItem?.hashCode() ?: 0)
    result = 31 * result + (skippedUpdateItem?.hashCode() ?: 0)
    result = 31 * result + (downgradeItem?.hashCode() ?: 0)
    result = 31 * result + description.hashCode()
    result = 31 * result + (if (isIdle) 1 else 0)
    result = 31 * result + (if (isInstalled) 1 else 0)
    result = 31 * result + (if (isEnabled) 1 else 0)
    result = 31 * result + (if (hasWhatsNew) 1 else 0)
    result = 31 * result + (if (hasSetupWizard) 1 else 0)
    result = 31 * result + toolStatus.hashCode()
    // Uses the function object's own hashCode, so the hash depends on which lambda instance was
    // supplied.
    result = 31 * result + (shutdownAction?.hashCode() ?: 0)
    result = 31 * result + runAsModes.hashCode()
    result = 31 * result + (runInSplitMode?.hashCode() ?: 0)
    result = 31 * result + childTools.hashCode()
    result = 31 * result + (if (otherVersionsAreAvailable) 1 else 0)
    result = 31 * result + (if (isUninstallationAllowed) 1 else 0)
    result = 31 * result + (if (settingsAvailable) 1 else 0)
    result = 31 * result + (if (canRun) 1 else 0)
    return result
  }

  /**
   * Checks the same properties that hashCode uses, returning false at the first mismatch.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is InstalledToolViewState) return false

    if (toolId != other.toolId) return false
    if (channelId != other.channelId) return false
    if (name != other.name) return false
    if (version != other.version) return false
    if (build != other.build) return false
    if (vendor != other.vendor) return false
    if (icon != other.icon) return false
    if (canBeUpdated != other.canBeUpdated) return false
    if (canUpdateBeSkipped != other.canUpdateBeSkipped) return false
    if (updateItem != other.updateItem) return false
    if (skippedUpdateItem != other.skippedUpdateItem) return false
    if (downgradeItem != other.downgradeItem) return false
    if (description != other.description) return false
    if (isIdle != other.isIdle) return false
    if (isInstalled != other.isInstalled) return false
    if (isEnabled != other.isEnabled) return false
    if (hasWhatsNew != other.hasWhatsNew) return false
    if (hasSetupWizard != other.hasSetupWizard) return false
    if (toolStatus != other.toolStatus) return false
    // Function values are compared with their own equals. Two states holding distinct lambda
    // instances are therefore unequal unless those objects define equality themselves.
    if (shutdownAction != other.shutdownAction) return false
    if (runAsModes != other.runAsModes) return false
    if (runInSplitMode != other.runInSplitMode) return false
    if (childTools != other.childTools) return false
    if (otherVersionsAreAvailable != other.otherVersionsAreAvailable) return false
    if (isUninstallationAllowed != other.isUninstallationAllowed) return false
    if (settingsAvailable != other.settingsAvailable) return false
    if (canRun != other.canRun) return false

    return true
  }
}
