/*
 * Holds the immutable view state for one tool channel as the tools list shows it. Pending-update,
 * skipped-update and downgrade entries all use UpdateItem, which is built from a ToolBuild or from
 * a ChannelState's pending update. Two computed properties project this state into a What's New
 * view and into an accessibility label whose wording depends on whether an update and a vendor are
 * present.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.common.i18n.LocalizableString
import com.jetbrains.toolbox.common.i18n.notr
import com.jetbrains.toolbox.common.i18n.trl
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.viewmodel.DistributionId
import okio.Path

data class InstalledToolViewState(
  val toolId: ApplicationType,
  val channelId: ChannelId,
  val name: String,
  val version: String,
  val build: BuildNumber,
  val vendor: String?,
  val icon: ImageData?,
  val whatsNew: WhatsNew?,
  val releasedDate: String,
  val updateItem: UpdateItem?,
  val skippedUpdateItem: UpdateItem?,
  val downgradeItem: UpdateItem?,
  val state: ChannelState,
  val hasSetupWizard: Boolean,
  val runAsModes: RunAsModes,
  val childTools: List<ChildTool>,
  val otherVersionsAreAvailable: Boolean
) {

  /**
   * True only when the channel's tool is an InstalledTool instance, whatever the other fields say.
   */
  fun isInstalled() = state.tool is InstalledTool

  /**
   * The default mode applies to a plain launch, and fromMenu is the alternative offered from a
   * menu; UserOnly has null there, so it offers no alternative.
   */
  enum class RunAsModes(val default: RunAsMode, val fromMenu: RunAsMode?) {
    UserOnly(default = RunAsMode.RunAsUser, fromMenu = null),
    UserByDefault(default = RunAsMode.RunAsUser, fromMenu = RunAsMode.RunAsAdministrator),
    AdminByDefault(default = RunAsMode.RunAsAdministrator, fromMenu = RunAsMode.RunAsUser)
  }

  /**
   * The constructor is private, so only code inside ChildTool can call it.
   */
  data class ChildTool private constructor(
    val title: String,
    val icon: DataUrl?,
    val executable: Path,
    val arguments: List<@JvmSuppressWildcards String>
  )

  data class WhatsNewInToolViewState(
    val toolId: ApplicationType,
    val toolName: String,
    val channelId: ChannelId,
    val version: String,
    val build: BuildNumber,
    val whatsNew: WhatsNew?,
    val update: UpdateItem?
  )

  data class UpdateItem(
    val displayName: String,
    val whatsNew: WhatsNew?,
    val distributionId: DistributionId
  ) {
    companion object {
      /**
       * The DistributionId joins the tool's application type, the version name and the build id.
       */
      fun from(toolBuild: ToolBuild) = UpdateItem(
        displayName = toolBuild.displayName,
        whatsNew = toolBuild.build.whatsNew,
        distributionId = DistributionId(
          toolId = toolBuild.tool.applicationType,
          version = toolBuild.version.name,
          buildNumber = toolBuild.build.id
        )
      )

      /**
       * Returns null when the channel has no pending update.
       */
      fun from(channelState: ChannelState): UpdateItem? {
        return channelState.changeOptions.update?.let { toolUpdate ->
          from(toolUpdate.build)
        }
      }
    }
  }

  /**
   * Rebuilt on every read, and its update comes from updateItem only, never from the skipped or
   * downgrade items.
   */
  val whatsNewInToolViewState: WhatsNewInToolViewState
    get() = WhatsNewInToolViewState(
      toolId = toolId,
      toolName = name,
      channelId = channelId,
      version = version,
      build = build,
      whatsNew = whatsNew,
      update = updateItem
    )

  /**
   * Every branch passes the version through accessibleVersion. For example, with updateItem set
   * and vendor null, the second phrasing applies. The last branch uses notr, which keeps the text
   * out of translation.
   */
  val accessibleContent: LocalizableString
    get() =
      if (updateItem != null && vendor != null)
        trl("{{toolName}} {{version}} by {{vendorName}}: update is available", "toolName" to name,
            "vendorName" to vendor, "version" to version.accessibleVersion())
      else if (updateItem != null)
        trl("{{toolName}} {{version}}: update is available", "toolName" to name,
            "version" to version.accessibleVersion())
      else if (vendor != null)
        trl("{{toolName}} {{version}} by {{vendorName}}", "toolName" to name, "vendorName" to vendor,
            "version" to version.accessibleVersion())
      else
        notr("$name ${version.accessibleVersion()}")
}
