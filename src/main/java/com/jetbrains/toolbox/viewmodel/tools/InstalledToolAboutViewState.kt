/*
 * Holds the data shown in an installed tool's About view: identity, version and build, links,
 * whether other versions exist, and optional what's-new content. Equality and hashing are written
 * by hand over all ten constructor properties, including the private channelId. Two states that
 * differ only in channel are therefore not equal.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.WhatsNew
import com.jetbrains.toolbox.viewmodel.ToolLinkViewState

/**
 * The constructor is internal, so only code in the same module can build instances.
 */
class InstalledToolAboutViewState internal constructor(
  val toolId: ToolId,
  private val channelId: ChannelId,
  val toolName: String,
  val icon: ImageId?,
  val versionName: String,
  val buildNumber: BuildNumber,
  val links: List<ToolLinkViewState>,
  val otherVersionsAreAvailable: Boolean,
  val whatsNewInTool: InstalledToolViewState.WhatsNewInToolViewState?,
  val whatsNew: WhatsNew?,
) {
  /**
   * toString also prints channelId, which callers cannot otherwise read.
   */
  override fun toString(): String {
    return "InstalledToolAboutViewState(" +
        "toolId=$toolId, " +
        "channelId=$channelId, " +
        "toolName=$toolName, " +
        "icon=$icon, " +
        "versionName=$versionName, " +
        "buildNumber=$buildNumber, " +
        "links=$links, " +
        "otherVersionsAreAvailable=$otherVersionsAreAvailable, " +
        "whatsNewInTool=$whatsNewInTool, " +
        "whatsNew=$whatsNew" +
        ")"
  }

  /**
   * Fields are compared in declaration order, and the first mismatch returns false.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is InstalledToolAboutViewState) return false

    if (toolId != other.toolId) return false
    if (channelId != other.channelId) return false
    if (toolName != other.toolName) return false
    if (icon != other.icon) return false
    if (versionName != other.versionName) return false
    if (buildNumber != other.buildNumber) return false
    if (links != other.links) return false
    if (otherVersionsAreAvailable != other.otherVersionsAreAvailable) return false
    if (whatsNewInTool != other.whatsNewInTool) return false
    if (whatsNew != other.whatsNew) return false

    return true
  }

  /**
   * Null icon, whatsNewInTool or whatsNew hash to 0, matching how equals treats two nulls as
   * equal.
   */
  override fun hashCode(): Int {
    var result = toolId.hashCode()
    result = 31 * result + channelId.hashCode()
    result = 31 * result + toolName.hashCode()
    result = 31 * result + (icon?.hashCode() ?: 0)
    result = 31 * result + versionName.hashCode()
    result = 31 * result + buildNumber.hashCode()
    result = 31 * result + links.hashCode()
    result = 31 * result + otherVersionsAreAvailable.hashCode()
    result = 31 * result + (whatsNewInTool?.hashCode() ?: 0)
    result = 31 * result + (whatsNew?.hashCode() ?: 0)
    return result
  }
}
